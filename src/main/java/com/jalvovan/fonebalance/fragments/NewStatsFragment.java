/*
 * Shows data, Wi-Fi and call statistics as three swipeable pages under a tab strip. onViewCreated
 * builds the pager first, because setupTabs links the tab layout to it and then relabels the tabs
 * that this linking created. The tab listener is attached last. Each page fragment receives this
 * fragment's arguments, so whatever the host passes in reaches all three pages.
 */
package com.jalvovan.fonebalance.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalvovan.fonebalance.R;
import com.jalvovan.fonebalance.adapters.TitledTabsAdapter;
import com.jalvovan.fonebalance.utils.AppUtils;
import com.jalvovan.fonebalance.views.CustomViewPager;

public class NewStatsFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    private Context context;

    private TabLayout tabLayout;
    private CustomViewPager viewPager;

    private void setupViewPager(View rootView) {
        // Each page gets the arguments passed to this fragment, which are null if none were set.
        Bundle fragmentArguments = getArguments();
        viewPager = (CustomViewPager) rootView.findViewById(R.id.vwPager_sec);
        viewPager.setPagingEnabled(true);
        // The child fragment manager ties the pages' lifecycle to this fragment rather than to the
        // activity.
        TitledTabsAdapter adapter = new TitledTabsAdapter(getChildFragmentManager());

        Fragment dataUsageFragment = new DataUsageFragment();
        Fragment wifiUsageFragment = new WifiUsageFragment();
        Fragment callUsageFragment = new NewCallFragment();
        dataUsageFragment.setArguments(fragmentArguments);
        wifiUsageFragment.setArguments(fragmentArguments);
        callUsageFragment.setArguments(fragmentArguments);

        // The order of addTab fixes page positions 0, 1 and 2, which setupTabs relies on when it
        // calls getTabAt.
        adapter.addTab(new TitledTabsAdapter.TitledTab(dataUsageFragment, "DATA"));
        adapter.addTab(new TitledTabsAdapter.TitledTab(wifiUsageFragment, "WIFI"));
        adapter.addTab(new TitledTabsAdapter.TitledTab(callUsageFragment, "CALL"));

        viewPager.setAdapter(adapter);

        // With three pages, a limit of 3 keeps every page alive while swiping, so none is rebuilt
        // when revisited.
        viewPager.setOffscreenPageLimit(3);
    }

    private void setupExtras(View rootView) {
    }

    private void setupTabs(View rootView) {

        tabLayout = (TabLayout) rootView.findViewById(R.id.statstabs);
        // setupWithViewPager creates one tab per adapter page using the adapter's titles; the
        // getTabAt calls below replace those titles with localized strings, so this call must come
        // first, and getTabAt returns null for a position past the page count.
        tabLayout.setupWithViewPager(viewPager);

        View customTabOne = LayoutInflater.from(getActivity()).inflate(R.layout.custom_bottom_tab, null, false);
        ImageView imageTabOne = (ImageView) customTabOne.findViewById(R.id.tabsIcon);
        imageTabOne.setImageResource(R.drawable.ic_tabs_data_selected);
        tabLayout.getTabAt(0).setText(context.getResources().getString(R.string.mobile));

        View customTabTwo = LayoutInflater.from(getActivity()).inflate(R.layout.custom_bottom_tab, null, false);
        ImageView imageTabTwo = (ImageView) customTabTwo.findViewById(R.id.tabsIcon);
        imageTabTwo.setImageResource(R.drawable.ic_tabs_wifi_unselected);
        tabLayout.getTabAt(1).setText(context.getResources().getString(R.string.wifi));

        View customTabThird = LayoutInflater.from(getActivity()).inflate(R.layout.custom_bottom_tab, null, false);
        ImageView imageTabThird = (ImageView) customTabThird.findViewById(R.id.tabsIcon);
        imageTabThird.setImageResource(R.drawable.ic_tabs_call_unselected);
        tabLayout.getTabAt(2).setText(context.getResources().getString(R.string.call));
    }

    private void bindTabListener(View rootView) {
        tabLayout.addOnTabSelectedListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_stats, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {

        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        setupExtras(rootView);
        setupViewPager(rootView);
        setupTabs(rootView);
        bindTabListener(rootView);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager can call this before the view exists, which is why the check below tests
        // getView().
        super.setUserVisibleHint(isVisibleToUser);

        // Logs the screen view only when the page becomes visible and getView() is non-null.
        if (getView() != null && isVisibleToUser) {
            AppUtils.logFirebaseEvent(context, "screen_view", "screen_view_NewStatsFragment");
        }
    }

}
