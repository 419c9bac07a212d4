package com.jalvovan.fonebalance.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.b.p;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.TitledTabsAdapter;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.views.CustomViewPager;

/**
 * Pager of data, wifi and call tabs. All three child fragments receive this fragment's own
 * arguments bundle.
 */
public class NewStatsFragment extends p implements TabLayout.b_2 {

    private Context context;

    private TabLayout tabLayout;
    private CustomViewPager viewPager;

    private void setupViewPager(View rootView) {
        Bundle fragmentArguments = i();
        viewPager = (CustomViewPager) rootView.findViewById(R.id.vwPager_sec);
        viewPager.setPagingEnabled(true);
        TitledTabsAdapter adapter = new TitledTabsAdapter(n());

        p dataUsageFragment = new DataUsageFragment();
        p wifiUsageFragment = new WifiUsageFragment();
        p callUsageFragment = new NewCallFragment();
        dataUsageFragment.g(fragmentArguments);
        wifiUsageFragment.g(fragmentArguments);
        callUsageFragment.g(fragmentArguments);

        adapter.addTab(new TitledTabsAdapter.TitledTab(dataUsageFragment, "DATA"));
        adapter.addTab(new TitledTabsAdapter.TitledTab(wifiUsageFragment, "WIFI"));
        adapter.addTab(new TitledTabsAdapter.TitledTab(callUsageFragment, "CALL"));

        viewPager.setAdapter(adapter);

        // With exactly three pages, a limit of 3 keeps every page alive, so switching tabs does
        // not rebuild them.
        viewPager.setOffscreenPageLimit(3);
    }

    private void setupExtras(View rootView) {
    }

    /**
     * Must run after setupViewPager. setupWithViewPager needs the pager, and tabs 0 to 2 exist
     * only once the adapter holds its three tabs.
     */
    private void setupTabs(View rootView) {

        tabLayout = (TabLayout) rootView.findViewById(R.id.statstabs);
        tabLayout.setupWithViewPager(viewPager);

        View customTabOne = LayoutInflater.from(k()).inflate(R.layout.custom_bottom_tab, null, false);
        ImageView imageTabOne = (ImageView) customTabOne.findViewById(R.id.tabsIcon);
        imageTabOne.setImageResource(R.drawable.ic_tabs_data_selected);
        tabLayout.a(0).a(context.getResources().getString(R.string.mobile));

        View customTabTwo = LayoutInflater.from(k()).inflate(R.layout.custom_bottom_tab, null, false);
        ImageView imageTabTwo = (ImageView) customTabTwo.findViewById(R.id.tabsIcon);
        imageTabTwo.setImageResource(R.drawable.ic_tabs_wifi_unselected);
        tabLayout.a(1).a(context.getResources().getString(R.string.wifi));

        View customTabThird = LayoutInflater.from(k()).inflate(R.layout.custom_bottom_tab, null, false);
        ImageView imageTabThird = (ImageView) customTabThird.findViewById(R.id.tabsIcon);
        imageTabThird.setImageResource(R.drawable.ic_tabs_call_unselected);
        tabLayout.a(2).a(context.getResources().getString(R.string.call));
    }

    private void bindTabListener(View rootView) {
        tabLayout.a(this);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_stats, container, false);
    }

    @Override
    public void a(Context context) {
        super.a(context);
        this.context = context;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        Bundle bundle = i();
        if (bundle != null) {

        }
    }

    @Override
    public void a(TabLayout.e tab) {
    }

    /**
     * Order matters: pager, then tabs, then the listener, since each step uses fields set by the
     * one before.
     */
    @Override
    public void a(View rootView, Bundle savedInstanceState) {
        super.a(rootView, savedInstanceState);

        setupExtras(rootView);
        setupViewPager(rootView);
        setupTabs(rootView);
        bindTabListener(rootView);
    }

    @Override
    public void b(TabLayout.e tab) {
    }

    @Override
    public void c(TabLayout.e tab) {
    }

    @Override
    public void f(boolean isVisibleToUser) {
        super.f(isVisibleToUser);

        // Logs the screen view only when the page becomes visible and t() is non-null.
        if (t() != null && isVisibleToUser) {
            AppUtils.logFirebaseEvent(context, "screen_view", "screen_view_NewStatsFragment");
        }
    }

}
