/*
 * Adds nothing to CustomPageIndicator; its two constructors pass straight through, so it can be
 * created in code or inflated from a layout.
 */
package com.jalvovan.fonebalance.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The onboarding slider's row of circles: one per page, the current one highlighted. It is the
 * same indicator as CustomPageIndicator.
 */
public class CircleIndicator extends CustomPageIndicator {

    public CircleIndicator(Context context) {
        super(context);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
