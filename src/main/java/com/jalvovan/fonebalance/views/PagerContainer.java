/*
 * Wraps a ViewPager in a FrameLayout that lets pages draw beyond the pager's bounds and forwards
 * the container's own unhandled touches to the pager. onFinishInflate finds the pager and
 * registers the container as its page listener, so the pager is known only when the container is
 * inflated from a layout.
 */
package com.jalvovan.fonebalance.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a ViewPager narrower than itself so that the neighbouring pages show at the sides. The
 * pager is its first child. Touches anywhere in the container reach the pager, and the container
 * redraws while the pages scroll so the side pages follow.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // The side pages lie outside the pager's bounds.
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child that is a ViewPager is taken, whatever its position, and the search
        // stops there.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ViewPager) {
                viewPager = (ViewPager) child;
                viewPager.setClipChildren(false);
                viewPager.addOnPageChangeListener(this);
                break;
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If no pager was found, touches get FrameLayout's default handling.
        if (viewPager == null) {
            return super.onTouchEvent(event);
        }
        // Moves the touch from container coordinates into the pager's, so a swipe on a side page
        // scrolls the pager.
        MotionEvent pagerEvent = MotionEvent.obtain(event);
        // With the pager at left 40, a touch at x 10 in the container becomes x -30 for the pager.
        // The copy from obtain leaves the original event unchanged and is recycled after use.
        pagerEvent.offsetLocation(-viewPager.getLeft(), -viewPager.getTop());
        boolean handled = viewPager.dispatchTouchEvent(pagerEvent);
        pagerEvent.recycle();
        return handled;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
