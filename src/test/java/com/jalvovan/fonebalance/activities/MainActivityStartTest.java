/*
 * Starts MainActivity on a fresh install with an empty database and checks that the expected
 * fragments are all live and resumed and that the tabs switch the pager's pages. The single test
 * runs setup, idles the main looper, gathers the resumed fragments, including the children of
 * NewStatsFragment, and then selects each tab in turn.
 */
package com.jalvovan.fonebalance.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.fragments.DataUsageFragment;
import com.jalvovan.fonebalance.fragments.NewCallFragment;
import com.jalvovan.fonebalance.fragments.NewStatsFragment;
import com.jalvovan.fonebalance.fragments.ProfileFragment;
import com.jalvovan.fonebalance.fragments.SpeedTestFragment;
import com.jalvovan.fonebalance.fragments.WifiUsageFragment;
import com.jalvovan.fonebalance.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The whole-app start: MainActivity on a fresh install with an empty database. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void opensWithItsThreePagesAndSixLiveFragmentsAndTabsSwitchPages() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup, including fragment
        // transactions committed asynchronously.
        shadowOf(Looper.getMainLooper()).idle();

        List<Class<?>> live = new ArrayList<>();
        // Every fragment the activity's manager holds must be resumed; child fragments are
        // gathered only from NewStatsFragment.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            assertTrue(f.isResumed());
            live.add(f.getClass());
            if (f instanceof NewStatsFragment) {
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    assertTrue(child.isResumed());
                    live.add(child.getClass());
                }
            }
        }
        // containsAll lets the manager hold extra fragments; the collected list is the failure
        // message.
        assertTrue(live.toString(), live.containsAll(java.util.Arrays.asList(NewStatsFragment.class,
                SpeedTestFragment.class, ProfileFragment.class, DataUsageFragment.class, WifiUsageFragment.class,
                NewCallFragment.class)));

        CustomViewPager pager = activity.findViewById(R.id.vwPager_main);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // There are three pages, and each tab selects the page with the same index.
        assertEquals(3, pager.getAdapter().getCount());
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());
    }
}
