/*
 * Checks that the stats page builds three tabs, titled from string resources, whose pager adapter
 * serves the data, Wi-Fi and call fragments. Each fragment is handed the very same arguments
 * Bundle as the page itself. Selecting the third tab and idling the paused looper must move the
 * pager to position 2, which shows that tab selection and paging stay linked.
 */
package com.jalvovan.fonebalance.fragments;

import static com.jalvovan.fonebalance.ScreenFixture.*;
import static org.junit.Assert.*;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.TitledTabsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/** The Stats page holds the Data, Wi-Fi and Call tabs. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NewStatsFragmentTest {

    @Test
    public void statsPageShowsDataWifiAndCallTabsSharingItsArguments() {
        Fragment stats = page(startMain(), 0);
        View v = stats.getView();
        TabLayout tabs = v.findViewById(R.id.statstabs);
        ViewPager pager = v.findViewById(R.id.vwPager_sec);
        assertEquals(3, tabs.getTabCount());
        assertEquals(str(R.string.mobile), tabs.getTabAt(0).getText().toString());
        assertEquals(str(R.string.wifi), tabs.getTabAt(1).getText().toString());
        assertEquals(str(R.string.call), tabs.getTabAt(2).getText().toString());

        TitledTabsAdapter adapter = (TitledTabsAdapter) pager.getAdapter();
        Class<?>[] kinds = {DataUsageFragment.class, WifiUsageFragment.class, NewCallFragment.class};
        for (int i = 0; i < 3; i++) {
            assertTrue(kinds[i].isInstance(adapter.getItem(i)));
            // assertSame checks identity, so a copied Bundle with equal contents would fail here.
            assertSame(stats.getArguments(), adapter.getItem(i).getArguments());
        }
        tabs.getTabAt(2).select();
        idle();
        assertEquals(2, pager.getCurrentItem());
    }
}
