// Stand-in for com.github.anastr.speedviewlib.Gauge (speedviewlib), which is not available to this
// build: the base of the app's gauges. A plain view that keeps its speed (held between 0 and the
// max speed, 100, as the library does by default) and draws an arc, a needle and the speed with
// its unit (the layout attribute sv_unit, else the library's default "Km/h"). speedTo() moves at
// once instead of animating; "tremble" is only kept as a flag.
package com.github.anastr.speedviewlib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public abstract class Gauge extends View {

    /**
     * The minimum and maximum speed are fixed in this stub, which has no setter for them; the
     * library lets them be changed.
     */
    private final float minSpeed = 0f;

    private final float maxSpeed = 100f;

    private float speed = 0f;

    private String unit = "Km/h";

    private boolean withTremble = true;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF oval = new RectF();

    public Gauge(Context context) {
        this(context, null);
    }

    public Gauge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Gauge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Gauge, defStyleAttr, 0);
        String unit = a.getString(R.styleable.Gauge_sv_unit);
        if (unit != null) {
            this.unit = unit;
        }
        a.recycle();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.rgb(0, 188, 212));
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setColor(Color.rgb(255, 64, 129));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSpeedAt(float speed) {
        this.speed = Math.max(minSpeed, Math.min(maxSpeed, speed));
        invalidate();
    }

    public void speedTo(float speed) {
        speedTo(speed, 2000);
    }

    public void speedTo(float speed, long moveDuration) {
        setSpeedAt(speed);
    }

    public float getSpeed() {
        return speed;
    }

    public float getMaxSpeed() {
        return maxSpeed;
    }

    public void setUnit(String unit) {
        this.unit = unit;
        invalidate();
    }

    public String getUnit() {
        return unit;
    }

    public void setWithTremble(boolean withTremble) {
        this.withTremble = withTremble;
    }

    public boolean isWithTremble() {
        return withTremble;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        float stroke = size / 15f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = size / 2f - stroke;
        arcPaint.setStrokeWidth(stroke);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // the dial runs clockwise from 135 degrees over 270 degrees
        canvas.drawArc(oval, 135f, 270f, false, arcPaint);
        double angle = Math.toRadians(135f + 270f * (speed - minSpeed) / (maxSpeed - minSpeed));
        needlePaint.setStrokeWidth(stroke / 2f);
        drawIndicator(canvas, cx, cy, radius, angle, needlePaint);
        textPaint.setTextSize(size / 10f);
        canvas.drawText(String.format(Locale.US, "%.1f %s", speed, unit), cx, cy + radius * 0.7f, textPaint);
    }

    /** Draws the speed mark at the given angle; a needle unless a gauge draws otherwise. */
    void drawIndicator(Canvas canvas, float cx, float cy, float radius, double angle, Paint paint) {
        canvas.drawLine(cx, cy, cx + (float) (Math.cos(angle) * radius * 0.85f),
                cy + (float) (Math.sin(angle) * radius * 0.85f), paint);
    }
}
