// Stand-in for com.github.mikephil.charting.components.ComponentBase (MPAndroidChart), which is
// not available to this build: what axes, legend and limit lines share (shown or not, text colour,
// text size in dp).
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {

    private boolean enabled = true;

    private int textColor = Color.BLACK;

    private float textSize = 10f;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextSize(float size) {
        // Stored as given. The library clamps the size to 6 to 24 dp and stores it in pixels.
        this.textSize = size;
    }

    public float getTextSize() {
        return textSize;
    }
}
