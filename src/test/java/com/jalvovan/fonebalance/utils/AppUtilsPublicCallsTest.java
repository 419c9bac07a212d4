/*
 * Exercises the AppUtils helpers that look up a caller by number, open an app's store listing and
 * start share intents, using the test application and a set-up Activity as contexts. A fake
 * contacts provider answers the lookups, and the package manager shadow decides which store or
 * share apps look installed. Outgoing intents are read back from the screen shadow's
 * started-activity queue in start order, so each call needs exactly one read before the next
 * call's result can be checked. Toasts and the logged analytics events cover the missing-app path
 * and the card share.
 */
package com.jalvovan.fonebalance.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalvovan.fonebalance.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** AppUtils' contact lookups, Play Store link and share calls, which the screens call on a tap. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsPublicCallsTest {

    /**
     * Used for the lookups, for reading string resources and for the package manager shadow; the
     * test relies on the screen seeing the same package manager, since apps are registered here
     * but started from the screen.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** the screens pass themselves as the context */
    private final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

    /** The host's contacts: one contact, id 7, "Asha Rao" at 5551234 with a photo. */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test has no
         * instance to hand the bytes to; it must be set before the photo lookup runs.
         */
        static byte[] photo;

        /**
         * Answers two shapes of URI: a path of exactly /contacts/7/photo gets one row holding the
         * photo bytes in every requested column, and any URI whose last segment is the known
         * number gets one row with "7" under _id and the name in every other column. Anything else
         * gets an empty cursor with the asked columns, which is how an unknown number comes back
         * as null. The projection must be non-null because it sizes both the cursor and the row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Checked first, because the photo URI's last segment is "photo" and could never match
            // the number test.
            boolean photoOf7 = uri.getPath().equals("/contacts/7/photo");
            if (photoOf7 || uri.getLastPathSegment().equals("5551234")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Example: a number lookup asking for {_id, display_name} gets the row {"7",
                    // name}; a photo lookup asking for one blob column gets {photo}.
                    row[i] = photoOf7 ? photo : projection[i].equals("_id") ? "7" : "Asha Rao";
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Only query is used by the lookups; onCreate returns true so the provider counts as
         * started, and the other calls return neutral values.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactNameAndPhotoOfANumber() {
        // A real PNG is built so that decoding the stored bytes yields a Bitmap; loadContactPhoto
        // is expected to return null when nothing decodes or nothing is found.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Contacts.photo = png.toByteArray();
        // Registered after the bytes are set, under the contacts authority, so the lookups'
        // content resolver queries reach this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        assertEquals("Asha Rao", AppUtils.getContactName(app, "5551234"));
        assertNotNull(AppUtils.loadContactPhoto(app, "5551234"));
        // 5559999 matches neither branch, so the empty cursor makes both lookups return null
        // rather than throw.
        assertNull(AppUtils.getContactName(app, "5559999"));
        assertNull(AppUtils.loadContactPhoto(app, "5559999"));
    }

    @Test
    public void openPlayStoreUsesTheStoreAppElseTheWebPage() {
        // With activity checking on, startActivity fails for an intent no app resolves, so only
        // the intents registered below can be started.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.x"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // Only the web listing resolves here, so the test expects openPlayStore to fall back to it
        // when the store app's market URI cannot be opened.
        AppUtils.openPlayStore(screen, "com.x");
        assertEquals(web.getData(), shadowOf(screen).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.x"));
        // Once the market URI also resolves, the store app's URI is the one started, so it is
        // preferred over the web page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        AppUtils.openPlayStore(screen, "com.x");
        assertEquals(market.getData(), shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void shareCallsAimAtTheirAppOrSayItIsMissing() {
        String img = "file:///sdcard/card.jpg";
        // No app is installed yet, so each image share is expected to show its own "missing" toast
        // and start nothing.
        AppUtils.shareImageViaFacebook(screen, img, "d");
        assertEquals(app.getString(R.string.sorry_dont_have_facebook), ShadowToast.getTextOfLatestToast());
        AppUtils.shareImageViaWhatsApp(screen, img, "d");
        assertEquals(app.getString(R.string.dont_have_whats_app), ShadowToast.getTextOfLatestToast());
        AppUtils.shareImageViaTwitter(screen, img, "d");
        assertEquals(app.getString(R.string.dont_have_twitter), ShadowToast.getTextOfLatestToast());
        AppUtils.shareImageViaMessenger(screen, img, "d");
        assertEquals(app.getString(R.string.dont_have_fb_messeger), ShadowToast.getTextOfLatestToast());
        // Null confirms that none of the four missing-app calls queued an intent.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Installing a package by name alone is enough for the share calls to treat the app as
        // present.
        for (String pkg : new String[]{"com.facebook.katana", "com.whatsapp", "com.twitter.android", "com.facebook.orca"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        AppUtils.shareImageViaFacebook(screen, img, "d");
        assertShare("com.facebook.katana", "image/jpeg", "d");
        AppUtils.shareImageViaWhatsApp(screen, img, "d");
        assertShare("com.whatsapp", "image/jpeg", "d");
        AppUtils.shareImageViaTwitter(screen, img, "d");
        assertShare("com.twitter.android", "image/jpeg", "d");
        AppUtils.shareImageViaMessenger(screen, img, "d");
        assertShare("com.facebook.orca", "image/jpeg", "d");
        // This variant sets no target package, so the chooser is left to offer every app that
        // takes the image.
        AppUtils.shareImageToWhatsAppAny(screen, img, "d");
        assertShare(null, "image/jpeg", "d");
        // Text shares take no arguments and carry a fixed string resource as EXTRA_TEXT.
        AppUtils.shareTextViaFacebook(screen);
        assertShare("com.facebook.katana", "text/plain", app.getString(R.string.txt_share_with_facebook));
        AppUtils.shareTextViaWhatsApp(screen);
        assertShare("com.whatsapp", "text/plain", app.getString(R.string.txt_share_with_whats_app));

        // The expected text shows the prefix joined straight onto the app link with no separator
        // added.
        AppUtils.shareAppLink(screen, "Try this: ");
        assertEquals("Try this: https://share.example/app", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        AppUtils.shareDefaultText(screen);
        assertEquals(app.getString(R.string.txt_share_as_defualt_2), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Cleared so that index 0 below can only be the event logged by shareFromCard.
        FirebaseAnalytics.clearLoggedEvents();
        AppUtils.shareFromCard(screen);
        assertEquals(app.getString(R.string.txt_share_as_defualt_3), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("share_from_card", FirebaseAnalytics.getLoggedEvents().get(0).name);
    }

    /**
     * Pops the next started activity and expects a chooser wrapping an ACTION_SEND intent; a null
     * pkg means no package was set on it. The stream is checked only for image types, because text
     * shares attach none, and it must equal the image string passed to the share call.
     */
    private void assertShare(String pkg, String type, String text) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(pkg, send.getPackage());
        assertEquals(type, send.getType());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        if (type.startsWith("image")) {
            assertEquals(Uri.parse("file:///sdcard/card.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }
}
