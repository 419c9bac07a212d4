/*
 * Sets Roboto Medium as the button's typeface from both constructors, loading it from assets
 * through AppUtils.loadTypeface.
 */
package com.jalvovan.fonebalance.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.jalvovan.fonebalance.utils.AppUtils;

/**
 * A Button set in Roboto Medium, loaded from assets/fonts/Roboto-Medium.ttf.
 */
public class RobotoMediumButton extends Button {

    public RobotoMediumButton(Context context) {
        super(context);
        init(context);
    }

    public RobotoMediumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor's preview the font is not loaded, so the default typeface shows
        // there.
        if (!isInEditMode()) {
            setTypeface(AppUtils.loadTypeface(context, "fonts/Roboto-Medium.ttf"));
        }
    }
}
