/*
 * Serves fragments to a ViewPager in the order addTab received them, and supplies each one's title
 * as its page title so a tab strip can label the pages.
 */
package com.jalvovan.fonebalance.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TitledTabsAdapter extends FragmentPagerAdapter {

    private final ArrayList<TitledTab> tabs = new ArrayList<>();

    public TitledTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        return tabs.get(i).getFragment();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }

    /**
     * Does not notify the pager, so tabs should be added before the adapter is attached, or
     * notifyDataSetChanged called afterwards.
     */
    public void addTab(TitledTab tab){
        tabs.add(tab);
    }

    public static class TitledTab{
        private Fragment fragment;
        private String title;


        public TitledTab(Fragment fragment, String title){
            this.fragment = fragment;
            this.title = title;
        }
        public String getTitle() {
            return title;
        }

        public Fragment getFragment() {
            return fragment;
        }
    }
}
