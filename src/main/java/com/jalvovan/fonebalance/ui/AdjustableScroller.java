/*
 * Makes every scroll run for one settable duration, 1000 ms by default, regardless of what the
 * caller passes.
 */
package com.jalvovan.fonebalance.ui;

import android.content.Context;
import android.widget.Scroller;

public class AdjustableScroller extends Scroller {

    private int duration = 1000;

    public AdjustableScroller(Context context) {
        super(context);
    }

    /**
     * Takes effect from the next startScroll call. A scroll already in progress keeps the duration
     * it began with.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        // Scrolls started without a duration also use the configured one instead of the Scroller
        // default.
        super.startScroll(startX, startY, dx, dy, duration);
    }

    // The requested duration is ignored in favour of the configured one.
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}
