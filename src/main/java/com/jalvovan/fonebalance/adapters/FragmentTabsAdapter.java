/*
 * Holds an ordered list of fragments for a ViewPager, each wrapped in a FragmentTab together with
 * a title, and serves them by index in the order addFragment received them.
 */
package com.jalvovan.fonebalance.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class FragmentTabsAdapter extends FragmentPagerAdapter {
    public static class FragmentTab{
        private Fragment fragment;
        private String title;

        public FragmentTab(Fragment fragment, String title){
            this.fragment = fragment;
            this.title = title;
        }

        public Fragment getFragment() {
            return fragment;
        }
    }

    private final ArrayList<FragmentTab> fragments = new ArrayList<>();

    public FragmentTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i).getFragment();
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Does not notify the pager, so tabs should be added before the adapter is attached, or be
     * followed by notifyDataSetChanged.
     */
    public void addFragment(FragmentTab tab){
        fragments.add(tab);
    }
}
