/*
 * Tests the contact cards pager, which shows one card per contact with call totals for a period
 * and is opened directly by intent with a number, a date mode and a range. The first test prepares
 * what sharing needs: a storage permission, a media store provider that accepts file paths, and a
 * SIM country. It then checks one card's texts, share bar and date, plus the invite and chat-share
 * intents and the image registered in the media store. The other tests replace the contacts
 * through the adapter and check a monthly card's bar. Cards are always located through the
 * mobile_number argument of their fragment.
 */
package com.jalvovan.fonebalance.activities;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.CallUsagePagerAdapter;
import com.jalvovan.fonebalance.usage.MobileUsageManager;
import com.jalvovan.fonebalance.usage.CallLogFixture;
import com.jalvovan.fonebalance.views.PagerContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.jalvovan.fonebalance.usage.CallLogFixture.dayEnd;
import static com.jalvovan.fonebalance.usage.CallLogFixture.dayStart;
import static com.jalvovan.fonebalance.usage.CallLogFixture.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact cards pager: nothing in the app starts it, so it is opened by its intent with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ContactsUsageDetailActivityTest {

    /**
     * Set by open and read by card.
     */
    private ContactsUsageDetailActivity activity;

    /**
     * The extras are the activity's only input here; settle follows so the cards are built before
     * the tests read them.
     */
    private void open(String number, int dateMode, Date start, Date end) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsUsageDetailActivity.class)
                .putExtra("mobile_number", number).putExtra("date_mode", dateMode)
                .putExtra("start_date", start).putExtra("end_date", end);
        activity = Robolectric.buildActivity(ContactsUsageDetailActivity.class, intent).setup().get();
        settle();
    }

    /** The card of that number. */
    private View card(String number) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (number.equals(f.getArguments().getString("mobile_number"))) return f.getView();
        }
        // A missing card fails the test with the number in the message, instead of leaving a null
        // view to fail further on.
        throw new AssertionError("no card for " + number);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void cardsOpenOnTheGivenNumberWithNamesTotalsShareBarDateInviteAndShare() {
        CallLogFixture.installAllowed().standardLog();
        // The share path writes an image file, so the storage permission is granted first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // LegacyMediaStore is registered under the media store's authority, so the image insert by
        // file path succeeds and its values can be inspected through media.inserted.
        LegacyMediaStore media = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        // The SIM country sets the calling code placed before the number in the chat id below:
        // "in" gives 91.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("in");
        open("9876543210", 1, dayStart(0), dayEnd(0));
        ViewPager pager = ((PagerContainer) activity.findViewById(R.id.pContainer_callUsage)).getViewPager();
        assertEquals(4, pager.getAdapter().getCount()); // Alice, Bob, Carol, Dave by total
        // The pager opens on the given number, whose contact ranks second by total, hence index 1.
        assertEquals(1, pager.getCurrentItem());

        View bob = card("9876543210");
        assertEquals("Bob", text(bob, R.id.tv_name));
        // The tag shows the first letter of the name.
        assertEquals("B", text(bob, R.id.tv_tag));
        assertEquals("00:04:00 00:00:00 00:04:00", text(bob, R.id.tv_totalCallDuration) + " "
                + text(bob, R.id.tv_outgoingDuration) + " " + text(bob, R.id.tv_incomingDuration));
        ProgressBar share = bob.findViewById(R.id.pb_callUsage);
        // The bar compares the contact with the whole period: 4 minutes is 240 seconds out of the
        // day's 1320, the 22 minutes of all four contacts.
        assertEquals(240 + " of " + 1320, share.getProgress() + " of " + share.getMax());
        assertEquals(new SimpleDateFormat("d MMM").format(dayStart(0)), text(bob, R.id.tv_date));
        // Another contact's card shows the tag image, and a number with no contact name shows the
        // number itself as its name.
        assertEquals(View.VISIBLE, card("5551230001").findViewById(R.id.iv_tag).getVisibility());
        assertEquals("5550009999", text(card("5550009999"), R.id.tv_name));

        bob.findViewById(R.id.btn_invite).performClick();
        Intent invite = shadowOf(activity).getNextStartedActivity();
        // The invite text is the default share string followed by the app link.
        assertEquals(activity.getString(R.string.txt_share_as_defualt) + "https://share.example/app",
                invite.getStringExtra(Intent.EXTRA_TEXT));
        bob.findViewById(R.id.btn_share).performClick();
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        // The chat share names its target package and a jid built from calling code 91 followed by
        // the ten-digit number.
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals("919876543210@s.whatsapp.net", whatsApp.getStringExtra("jid"));
        assertEquals(activity.getString(R.string.how_much_we_talk), whatsApp.getStringExtra(Intent.EXTRA_TEXT));
        // The recorded insert carries the image's file path under the DATA column.
        String image = media.inserted.getAsString(MediaStore.MediaColumns.DATA);
        // the image goes out as the content URI the media store gave it
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1),
                whatsApp.getParcelableExtra(Intent.EXTRA_STREAM));
        // The file at that path must exist and hold content, so the card image was really written
        // before it was shared.
        assertTrue(new File(image).length() > 0);
    }

    /**
     * The media store of a device that lets an app targeting API 28 with WRITE_EXTERNAL_STORAGE
     * register a file by its path (Robolectric's own refuses _data, as for apps of API 29 on).
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Holds the values of the latest insert; each insert replaces the previous ones.
         */
        ContentValues inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert gets id 1, which is why the test expects the stream URI to be the
            // external images URI with id 1.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider be set up; the remaining methods return null or 0,
            // and only insert is read by the test.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void newContactsReplaceTheCardsAlreadyShown() {
        CallLogFixture.installAllowed().standardLog();
        open("9876543210", 1, dayStart(0), dayEnd(0));
        ViewPager pager = ((PagerContainer) activity.findViewById(R.id.pContainer_callUsage)).getViewPager();
        ((CallUsagePagerAdapter) pager.getAdapter()).updateContacts(new MobileUsageManager(activity)
                .getCallTotals(new Integer[]{1, 2}, dayStart(1), dayEnd(1))); // Eve and Alice
        // The adapter gets yesterday's totals while the activity still shows today; settle lets
        // the replaced cards rebuild.
        settle();
        // The cards now show yesterday's 30 and 20 minutes, not today's values for those numbers.
        assertEquals("00:30:00", text(card("5557778888"), R.id.tv_totalCallDuration));
        assertEquals("00:20:00", text(card("5551230001"), R.id.tv_totalCallDuration));
    }

    @Test
    public void monthlyCardsCompareWithTheMonthsTotal() {
        CallLogFixture fixture = CallLogFixture.installAllowed().standardLog();
        Date monthStart = com.jalvovan.fonebalance.utils.AppUtils.getMonthStart(new Date());
        // Opened with date mode 3 over the month so far, from the month start to the end of today.
        open("9876543210", 3, monthStart, dayEnd(0));
        View bob = card("9876543210");
        // A monthly card labels its date with the month and year.
        assertEquals(new SimpleDateFormat("MMM yyyy").format(monthStart), text(bob, R.id.tv_date));
        // The bar's maximum is the seconds of all calls from the month start to the end of today,
        // as the fixture counts them.
        assertEquals(fixture.seconds(monthStart, dayEnd(0), null), ((ProgressBar) bob.findViewById(R.id.pb_callUsage)).getMax());
    }
}
