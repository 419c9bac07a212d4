// Stand-in for com.github.anastr.speedviewlib.PointerSpeedometer (speedviewlib), which is not
// available to this build: a gauge that marks the speed with a pointer dot on the dial; all other
// behaviour is in the Gauge stand-in.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class PointerSpeedometer extends Gauge {

    public PointerSpeedometer(Context context) {
        super(context);
    }

    public PointerSpeedometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointerSpeedometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void drawIndicator(Canvas canvas, float cx, float cy, float radius, double angle, Paint paint) {
        canvas.drawCircle(cx + (float) (Math.cos(angle) * radius), cy + (float) (Math.sin(angle) * radius),
                paint.getStrokeWidth(), paint);
    }
}
