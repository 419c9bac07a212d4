/*
 * Tests the About and Contact screens by collecting every clickable view, clicking them in turn
 * and checking the intent each one starts. rows walks the content view depth first and drops the
 * toolbar's back view, so a list index is the row's position on screen.
 */
package com.jalvovan.fonebalance.activities;

import static com.jalvovan.fonebalance.ScreenFixture.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** About (version, store links, privacy, terms) and Contact (e-mail to support). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AboutAndContactTest {

    /** The rows bound by android:onClick, in layout order (the toolbar's back view left out). */
    private static List<View> rows(Activity a) {
        List<View> out = new ArrayList<>();
        collect(a.findViewById(android.R.id.content), out);
        // remove takes the back view out by identity; if the layout has none, the list is
        // unchanged.
        out.remove(a.findViewById(R.id.vw_back));
        return out;
    }

    private static void collect(View v, List<View> out) {
        // A parent with a listener is added before its children, so nested clickable views keep
        // layout order.
        if (v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void aboutShowsTheVersionAndOpensStoreAndLegalPages() {
        AboutUsActivity a = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        // The expected label is the version string resource followed by the version name 1.0.
        assertEquals(str(R.string.version) + "1.0", ((TextView) a.findViewById(R.id.tv_appVersion)).getText().toString());
        List<View> rows = rows(a);
        assertEquals(4, rows.size());
        String store = "market://details?id=" + a.getPackageName();
        // The first two rows both open this package's store page; the last two open the privacy
        // and terms pages.
        String[] urls = {store, store, "https://legal.example/home", "https://legal.example/termsandconditions"};
        for (int i = 0; i < 4; i++) {
            rows.get(i).performClick();
            // Each click must start one activity, which is read here before the next click.
            Intent opened = nextStarted(a);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(urls[i], opened.getDataString());
        }
    }

    @Test
    public void contactSendsAnEmailToSupport() {
        ContactUsActivity c = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // The first clickable row is the support e-mail, expected as ACTION_SEND with the address
        // in EXTRA_EMAIL.
        rows(c).get(0).performClick();
        Intent mail = nextStarted(c);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
