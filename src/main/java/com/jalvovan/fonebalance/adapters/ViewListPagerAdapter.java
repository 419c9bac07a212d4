/*
 * Pages through views built elsewhere, attaching and detaching the same view objects as the pager
 * moves rather than creating new ones.
 */
package com.jalvovan.fonebalance.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Adapter to containing preformed views as list
 */
public class ViewListPagerAdapter extends PagerAdapter {

    private ArrayList<View> views = new ArrayList<>();

    @Override
    public int getItemPosition(Object object) {
        // After notifyDataSetChanged, a view that moved is placed at its new index and a view no
        // longer in the list is dropped.
        int index = views.indexOf(object);
        if (index == -1)
            return PagerAdapter.POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup view, int position) {
        view.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    /**
     * Inserts before the view currently at that position and shifts later ones along; position may
     * range from 0 to the current count. The pager only sees the change after
     * notifyDataSetChanged.
     */
    public int addView(View v, int position) {
        views.add(position, v);
        return position;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public int getCount(){
        return views.size();
    }
}
