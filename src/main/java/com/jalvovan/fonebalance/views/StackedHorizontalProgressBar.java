/*
 * Both constructors end in the three-argument ProgressBar constructor, with
 * progressBarStyleHorizontal as the default style attribute.
 */
package com.jalvovan.fonebalance.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal bar filled to progress out of max (setMax, setProgress), without needing a style
 * in the layout.
 */
public class StackedHorizontalProgressBar extends ProgressBar {

    public StackedHorizontalProgressBar(Context context) {
        this(context, null);
    }

    public StackedHorizontalProgressBar(Context context, AttributeSet attrs) {
        // A style set in the layout still takes precedence over this default.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
