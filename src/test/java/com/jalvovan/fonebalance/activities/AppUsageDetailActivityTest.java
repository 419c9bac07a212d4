/*
 * Exercises the app usage detail screen end to end under Robolectric with a paused main looper.
 * Usage for five apps is stored, the activity is started with the extras naming one app and today,
 * and the test reads the pager and that app's card. It then taps the card's restrict-background
 * button to check the settings intent and toast. Last, it pushes new logs through the pager
 * adapter and checks that the cards are rebuilt from them. Because the looper is paused, posted
 * work only runs when settle is called, so each step that posts work is followed by it.
 */
package com.jalvovan.fonebalance.activities;

import static com.jalvovan.fonebalance.fragments.DataFixture.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.DataUsagePagerAdapter;
import com.jalvovan.fonebalance.fragments.AppDataUsageFragment;
import com.jalvovan.fonebalance.views.PagerContainer;
import com.melvivia.flosdk.models.DataUsageLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppUsageDetailActivityTest {

    @Test
    public void swipeableCardsOpenOnTheGivenApp() {
        storeUsage(5);
        // declared in the manifest, started by its intent with the extras it reads
        Intent intent = new Intent(app(), AppUsageDetailActivity.class).putExtra("type", 1).putExtra("app_id", MAIL)
                .putExtra("date_mode", 1).putExtra("date_pos", 0).putExtra("start_date", day(0)).putExtra("end_date", day(0));
        // setup takes the activity through create, start and resume before the test lets posted
        // work run.
        AppUsageDetailActivity activity = Robolectric.buildActivity(AppUsageDetailActivity.class, intent).setup().get();
        settle();

        ViewPager pager = ((PagerContainer) activity.findViewById(R.id.pContainer_appDataUsage)).getViewPager();
        assertEquals(4, pager.getAdapter().getCount()); // by mobile use: Video, Mail, then Maps/Chat (News has none)
        // The pager opens on the app given as app_id, which ranks second, so its index is 1.
        assertEquals(1, pager.getCurrentItem());

        View card = null;
        // The card is picked by its fragment's app_id argument, not by its pager position.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppDataUsageFragment && MAIL.equals(f.getArguments().getString("app_id"))) card = f.getView();
        }
        assertEquals("Mail", text(card, R.id.tv_appName));
        assertEquals("5 MB", text(card, R.id.tv_totalDataUsage) + " " + text(card, R.id.tv_totalDataUsageUnit));
        // Used-by-me 2 and background 3 add up to the 5 MB total checked above.
        assertEquals("2", text(card, R.id.tv_usedByMeDataUsage));
        assertEquals("3", text(card, R.id.tv_backGrDataUsage));
        assertEquals(new SimpleDateFormat("d MMM").format(new Date()), text(card, R.id.tv_date));
        ProgressBar bar = (ProgressBar) card.findViewById(R.id.pb_dataUsage);
        // Max and progress are both 5, so this card's bar is full.
        assertEquals(5, bar.getMax());
        assertEquals(5, bar.getProgress());

        card.findViewById(R.id.btn_restBckGrd).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets the app's own package, given as a package: URI.
        assertEquals("package:" + MAIL, settings.getDataString());
        assertEquals(app().getString(R.string.tap_on_data_usage), ShadowToast.getTextOfLatestToast());

        // new logs: the pages shown are rebuilt from them
        ((DataUsagePagerAdapter) pager.getAdapter()).updateLogs(Arrays.asList(new DataUsageLog(MAIL, new Date(), 0, 0, 0, 0, 6 * MB, 2 * MB, 0, 0)));
        // Only two of the new log's amounts are non-zero, 6 MB and 2 MB, and together they make
        // the 8 MB total checked below.
        settle();
        // The loop keeps the last card view it finds, which the asserts below expect to belong to
        // the only app in the new logs.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AppDataUsageFragment) card = f.getView();
        }
        assertEquals("Mail", text(card, R.id.tv_appName));
        assertEquals("8 MB", text(card, R.id.tv_totalDataUsage) + " " + text(card, R.id.tv_totalDataUsageUnit));
    }
}
