/*
 * Drives AppListActivity over usage stored by DataFixture. Each test opens the list for one day on
 * a network type and filter, waits until the skeleton loader is hidden, and reads each row's name,
 * usage and share. The tests then step the date, toggle the background filter, switch to a week,
 * and open an app's detail before going back. A second test checks that two quick taps on the
 * previous-date arrow move only one day.
 */
package com.jalvovan.fonebalance.activities;

import static com.jalvovan.fonebalance.fragments.DataFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppListActivityTest {

    @Before
    public void realSpinners() {
        // spinners select as on a device (one onItemSelected, from layout), not by Robolectric's direct call
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void clearSpinners() {
        // The property is cleared after each test so later tests in the JVM get Robolectric's
        // default selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private AppListActivity activity;

    private AppListActivity open(int type, int filter) {
        // The period runs from day(0) up to one millisecond before day(-1), so it covers a single
        // day in date mode 1.
        Intent intent = new Intent(app(), AppListActivity.class).putExtra("type", type).putExtra("date_mode", 1)
                .putExtra("date_pos", 0).putExtra("start_date", day(0)).putExtra("end_date", new Date(day(-1).getTime() - 1))
                .putExtra("min_date", day(4)).putExtra("max_date", new Date()).putExtra("current_list_filter", filter);
        activity = Robolectric.buildActivity(AppListActivity.class, intent).setup().get();
        // The skeleton loader is expected to hide once the loaded rows are shown, so its GONE
        // state marks the end of the first load.
        settle(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.skeletonLoaderView).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    /** "name usage (share)" of each row. */
    private String rows() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_topDataUsageApps);
        // Laying the list out on a 1000 by 3000 area makes the RecyclerView create child views for
        // the rows that fit; an unlaid list has no children to read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            sb.append(text(row, R.id.tv_appName)).append(' ').append(text(row, R.id.tv_appDataUsage)).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_appDataUsageInPercent)).getHint()).append(i + 1 < list.getChildCount() ? ", " : "");
        }
        return sb.toString();
    }

    /** Clicks the view (0: none) and waits for the list and, if given, the date label. */
    private void click(int id, final String date) {
        // An id of 0 clicks nothing. It is for a change made some other way, such as the spinner
        // selection below, that starts its own reload.
        if (id != 0) activity.findViewById(id).performClick();
        settle(new Callable<Boolean>() {
            public Boolean call() {
                // When a date is given, the wait also requires the label to show it, so a list
                // left over from the old period is not read.
                return activity.findViewById(R.id.skeletonLoaderView).getVisibility() == View.GONE
                        && (date == null || text(activity.getWindow().getDecorView(), R.id.tv_date).equals(date));
            }
        });
    }

    @Test
    public void listsAppsOfThePeriodByNetworkWithFiltersStepsAndDetail() {
        storeUsage(5);
        open(1, 1);
        SimpleDateFormat dm = new SimpleDateFormat("d MMM");
        assertTrue(rows(), rows().startsWith("Video 11 MB (61%), Mail 5 MB (27%), "));
        assertTrue(rows(), rows().endsWith("1 MB (5%)") && rows().split(", ").length == 4); // News has no mobile use

        // One step back should show day(1) as "d MMM", and the wait holds until the label changes
        // to it.
        click(R.id.iBtn_prevDate, dm.format(day(1)));
        assertTrue(rows(), rows().startsWith("Video 21 MB (75%)"));

        click(R.id.fabBackground, null);
        // The background filter shows the filter bar and narrows the list to background use: 3 MB
        // and 1 MB of 4 MB give 75% and 25%.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterBar).getVisibility());
        assertEquals(activity.getString(R.string.background), text(activity.getWindow().getDecorView(), R.id.filterText));
        assertEquals("Mail 3 MB (75%), Video 1 MB (25%)", rows());
        click(R.id.clearFilter, null);
        assertEquals(View.GONE, activity.findViewById(R.id.filterBar).getVisibility());
        assertTrue(rows(), rows().startsWith("Video 21 MB (75%)"));

        ((AdapterView<?>) activity.findViewById(R.id.sp_dateMode)).setSelection(1);
        // Selecting the second date mode should show the week from CalendarUtils.startOfWeek to
        // six days later, with the two dates on separate lines of the label.
        Date weekStart = com.melvivia.flosdk.util.CalendarUtils.startOfWeek(new Date());
        click(0, dm.format(weekStart) + "\n" + dm.format(com.melvivia.flosdk.util.CalendarUtils.addDays(weekStart, 6)));
        assertTrue(rows(), rows().startsWith("Video "));

        ((RecyclerView) activity.findViewById(R.id.rv_topDataUsageApps)).getChildAt(0).performClick();
        // Clicking the first row opens that app's detail; after the week selection the intent is
        // expected to carry date_mode 2 and the type 1 given at open.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewAppUsageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(VIDEO, detail.getStringExtra("app_id"));
        assertEquals(2, detail.getIntExtra("date_mode", 0));
        assertEquals(1, detail.getIntExtra("type", 0));

        activity.findViewById(R.id.vw_back).performClick();
        // Back is expected to finish the list.
        assertTrue(activity.isFinishing());

        // Wi-Fi, opened on the "used by me" filter
        open(2, 3);
        // On Wi-Fi, 20 MB and 5 MB make 25 MB, which gives the expected 80% and 20%.
        assertEquals("Video 20 MB (80%), News 5 MB (20%)", rows());
        assertEquals(activity.getString(R.string.used_by_me), text(activity.getWindow().getDecorView(), R.id.filterText));
    }

    @Test
    public void aSecondArrowTapWhileThePeriodLoadsIsIgnored() {
        storeUsage(5);
        open(1, 1);
        SimpleDateFormat dm = new SimpleDateFormat("d MMM");
        activity.findViewById(R.id.iBtn_prevDate).performClick();
        // The second tap comes before the first load has finished. The test expects it to be
        // dropped, so once every worker is done the label shows day(1), one step back, not two.
        activity.findViewById(R.id.iBtn_prevDate).performClick();
        com.jalvovan.fonebalance.usage.CallLogFixture.settle(); // every worker done, its result shown
        assertEquals(dm.format(day(1)), text(activity.getWindow().getDecorView(), R.id.tv_date));
        assertTrue(rows(), rows().startsWith("Video 21 MB (75%)"));
        // Stepping forward again returns to day(0) and its original first row.
        click(R.id.iBtn_nextDate, dm.format(day(0)));
        assertTrue(rows(), rows().startsWith("Video 11 MB (61%)"));
    }
}
