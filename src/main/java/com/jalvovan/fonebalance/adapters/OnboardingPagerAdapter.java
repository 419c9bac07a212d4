/*
 * Pages through four fixed onboarding layouts, inflating a fresh view whenever the pager asks for
 * a page and removing it again when that page is dropped.
 */
package com.jalvovan.fonebalance.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvovan.fonebalance.R;

/**
 * Page adapter to show Onboarding views
 */
public class OnboardingPagerAdapter extends PagerAdapter {

    private int[] layoutIds = {R.layout.onboarding_1, R.layout.onboarding_2, R.layout.onboarding_3, R.layout.onboarding_4};
    private Context context;

    LayoutInflater inflater;

    public OnboardingPagerAdapter(Context context){
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return layoutIds.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The layout is inflated without attaching so it can be added explicitly. The view itself
        // is returned as the page key, which isViewFromObject matches by identity.
        ViewGroup layout = (ViewGroup)inflater.inflate(layoutIds[position], container, false);
        container.addView(layout);

        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Because the key is the view, removing it undoes exactly what instantiateItem added.
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
