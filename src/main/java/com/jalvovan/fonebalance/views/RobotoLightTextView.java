/*
 * Sets Roboto Light as the typeface from both constructors, loading it from assets through
 * AppUtils.loadTypeface.
 */
package com.jalvovan.fonebalance.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvovan.fonebalance.utils.AppUtils;

/**
 * A TextView set in Roboto Light, loaded from assets/fonts/Roboto-Light.ttf.
 */
public class RobotoLightTextView extends TextView {

    public RobotoLightTextView(Context context) {
        super(context);
        init(context);
    }

    public RobotoLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor's preview the font is not loaded, so the default typeface shows
        // there.
        if (!isInEditMode()) {
            setTypeface(AppUtils.loadTypeface(context, "fonts/Roboto-Light.ttf"));
        }
    }
}
