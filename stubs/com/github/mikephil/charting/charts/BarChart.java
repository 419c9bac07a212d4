// Stand-in for com.github.mikephil.charting.charts.BarChart (MPAndroidChart v3.0.0-beta1 API),
// which is not available to this build. A plain view that keeps what it is given (data, x axis,
// left and right y axes with their limit lines and formatters, legend, description, touch
// settings, highlight) and draws plain (stacked) bars, the values its data sets' formatter gives,
// the limit lines and the enabled axes' labels. It shows at most the visible x range (see
// setVisibleXRange / moveViewToX) and scrolls by dragging. A tap on a bar highlights it and calls
// OnChartValueSelectedListener.onValueSelected(Entry, Highlight); a tap on the highlighted bar
// clears the highlight and calls onNothingSelected(), as the library does.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {

    private BarData data;

    private final XAxis xAxis = new XAxis();

    private final YAxis axisLeft = new YAxis();

    /**
     * This axis's range is worked out, but this stub never draws the right axis or its limit
     * lines. The library draws the right axis when it is enabled, which is its default.
     */
    private final YAxis axisRight = new YAxis();

    /**
     * The legend is kept only so callers can configure it: this stub never draws one, while the
     * library draws a legend by default.
     */
    private final Legend legend = new Legend();

    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    /**
     * The description is stored but never drawn here; the library draws the description text on
     * the chart.
     */
    private String description = "Description";

    private OnChartValueSelectedListener selectionListener;

    private Highlight[] highlighted;

    private boolean touchEnabled = true;

    private boolean dragEnabled = true;

    /**
     * The scale and pinch-zoom settings are stored only: this stub has no zoom gestures, while the
     * library zooms by pinch and by double tap by default.
     */
    private boolean scaleEnabled = true;

    private boolean pinchZoom;

    private boolean highlightPerTapEnabled = true;

    /**
     * This setting is stored only: this stub never highlights during a drag, which the library can
     * do with this setting on.
     */
    private boolean highlightPerDragEnabled = true;

    /**
     * This setting is stored only. A tap here highlights the whole entry, colouring every stack
     * segment with the highlight colour, whereas the library with this setting off highlights only
     * the touched segment of a stacked bar.
     */
    private boolean highlightFullBarEnabled;

    private boolean drawValueAboveBar = true;

    private boolean drawBarShadow;

    private boolean drawGridBackground = true;

    /** Visible x range bounds set by setVisibleXRange; NaN when unset. */
    private float visibleXRangeMin = Float.NaN;

    private float visibleXRangeMax = Float.NaN;

    /** Requested left edge of the view in x units; NaN for the start of the axis. */
    private float viewLeftX = Float.NaN;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // content area of the last layout, in pixels
    private float contentLeft, contentTop, contentRight, contentBottom;

    private float downX, lastX;

    private boolean dragging;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ---- data ----

    public void setData(BarData data) {
        this.data = data;
        this.highlighted = null;
        notifyDataSetChanged();
    }

    public BarData getData() {
        return data;
    }

    /** Works out the axes' ranges again after the data changed. */
    public void notifyDataSetChanged() {
        if (data != null) {
            data.notifyDataChanged();
            xAxis.calculate(data.getXMin(), data.getXMax());
            axisLeft.calculate(data.getYMin(), data.getYMax());
            axisRight.calculate(data.getYMin(), data.getYMax());
        }
        invalidate();
    }

    // ---- components ----

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public float getXChartMax() {
        return xAxis.getAxisMaximum();
    }

    // ---- settings ----

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        this.highlightPerTapEnabled = enabled;
    }

    public boolean isHighlightPerTapEnabled() {
        return highlightPerTapEnabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        this.highlightFullBarEnabled = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    public boolean isDrawValueAboveBarEnabled() {
        return drawValueAboveBar;
    }

    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.selectionListener = listener;
    }

    // ---- viewport ----

    /** The view shows at least minXRange and at most maxXRange x units (never more than the axis holds). */
    public void setVisibleXRange(float minXRange, float maxXRange) {
        this.visibleXRangeMin = minXRange;
        this.visibleXRangeMax = maxXRange;
        invalidate();
    }

    /** Moves the view's left edge to xValue (as far as the axis range allows). */
    public void moveViewToX(float xValue) {
        this.viewLeftX = xValue;
        invalidate();
    }

    private float visibleRange() {
        float total = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        if (total <= 0f) {
            return 1f;
        }
        float range = total;
        if (!Float.isNaN(visibleXRangeMax) && visibleXRangeMax > 0f) {
            range = Math.min(range, visibleXRangeMax);
        }
        if (!Float.isNaN(visibleXRangeMin)) {
            range = Math.max(range, Math.min(total, visibleXRangeMin));
        }
        return range;
    }

    public float getLowestVisibleX() {
        float min = xAxis.getAxisMinimum();
        float maxLeft = xAxis.getAxisMaximum() - visibleRange();
        float left = Float.isNaN(viewLeftX) ? min : viewLeftX;
        return Math.max(min, Math.min(maxLeft, left));
    }

    public float getHighestVisibleX() {
        return getLowestVisibleX() + visibleRange();
    }

    // ---- highlight ----

    /** Highlights the entry at x in the data set dataSetIndex; nothing when there is none. */
    public void highlightValue(float x, int dataSetIndex, boolean callListener) {
        if (data == null || dataSetIndex < 0 || dataSetIndex >= data.getDataSetCount()) {
            highlightValue(null, callListener);
        } else {
            highlightValue(new Highlight(x, Float.NaN, dataSetIndex), callListener);
        }
    }

    public void highlightValue(Highlight high, boolean callListener) {
        Entry e = null;
        if (high != null) {
            e = entryFor(high.getX(), high.getDataSetIndex());
            high = e == null ? null : new Highlight(e.getX(), e.getY(), high.getDataSetIndex());
        }
        highlighted = high == null ? null : new Highlight[]{high};
        if (callListener && selectionListener != null) {
            if (high == null) {
                selectionListener.onNothingSelected();
            } else {
                selectionListener.onValueSelected(e, high);
            }
        }
        invalidate();
    }

    /** The highlighted values, or null when nothing is highlighted. */
    public Highlight[] getHighlighted() {
        return highlighted;
    }

    private Entry entryFor(float x, int dataSetIndex) {
        BarDataSet set = data == null ? null : data.getDataSetByIndex(dataSetIndex);
        if (set == null) {
            return null;
        }
        Entry closest = null;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (closest == null || Math.abs(e.getX() - x) < Math.abs(closest.getX() - x)) {
                closest = e;
            }
        }
        return closest;
    }

    private boolean isHighlighted(int dataSetIndex, Entry e) {
        return highlighted != null && highlighted[0].getDataSetIndex() == dataSetIndex
                && highlighted[0].getX() == e.getX();
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                lastX = x;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragEnabled && (dragging || Math.abs(x - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    dragging = true;
                    float width = contentRight - contentLeft;
                    if (width > 0f) {
                        viewLeftX = getLowestVisibleX() - (x - lastX) / width * visibleRange();
                        viewLeftX = getLowestVisibleX(); // kept inside the axis range
                        invalidate();
                    }
                }
                lastX = x;
                return true;
            // A drag stops when the finger lifts here; the library, with its default drag
            // deceleration, keeps scrolling after a fling.
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    if (highlightPerTapEnabled) {
                        tap(x);
                    }
                    performClick();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /** Highlights the bar closest to the tapped x, or clears the highlight on a second tap. */
    private void tap(float px) {
        float width = contentRight - contentLeft;
        if (width <= 0f) {
            return;
        }
        float xValue = getLowestVisibleX() + (px - contentLeft) / width * visibleRange();
        Highlight closest = null;
        float best = Float.MAX_VALUE;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float d = Math.abs(e.getX() - xValue);
                if (d < best) {
                    best = d;
                    closest = new Highlight(e.getX(), e.getY(), s);
                }
            }
        }
        if (closest == null || (highlighted != null && closest.equalTo(highlighted[0]))) {
            highlightValue(null, true);
        } else {
            highlightValue(closest, true);
        }
    }

    // ---- drawing ----

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewPortHandler.setChartDimens(getWidth(), getHeight());
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (data == null || data.getEntryCount() == 0) {
            textPaint.setColor(Color.rgb(247, 189, 51));
            textPaint.setTextSize(dp(12f));
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        xAxis.calculate(data.getXMin(), data.getXMax());
        axisLeft.calculate(data.getYMin(), data.getYMax());

        contentLeft = dp(axisLeft.isEnabled() ? 40f : 8f);
        contentRight = getWidth() - dp(8f);
        contentTop = dp(8f);
        contentBottom = getHeight() - dp(xAxis.isEnabled() ? xAxis.getTextSize() + 8f : 8f);
        if (contentRight <= contentLeft || contentBottom <= contentTop) {
            return;
        }
        float lowX = getLowestVisibleX();
        float range = visibleRange();
        float yMin = axisLeft.getAxisMinimum();
        float yRange = Math.max(axisLeft.getAxisMaximum() - yMin, Float.MIN_NORMAL);
        float width = contentRight - contentLeft;
        float height = contentBottom - contentTop;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(contentLeft, contentTop, contentRight, contentBottom, paint);
        }

        // bars and their values
        canvas.save();
        canvas.clipRect(contentLeft, contentTop, contentRight, contentBottom);
        float half = data.getBarWidth() / 2f;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            BarDataSet set = data.getDataSetByIndex(s);
            ValueFormatter formatter = set.getValueFormatter();
            textPaint.setTextSize(dp(set.getValueTextSize()));
            textPaint.setColor(Color.DKGRAY);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float left = contentLeft + (e.getX() - half - lowX) / range * width;
                float right = contentLeft + (e.getX() + half - lowX) / range * width;
                if (right < contentLeft || left > contentRight) {
                    continue;
                }
                boolean high = isHighlighted(s, e);
                float[] vals = e.getYVals() != null ? e.getYVals() : new float[]{e.getY()};
                if (drawBarShadow) {
                    paint.setColor(Color.rgb(215, 215, 215));
                    canvas.drawRect(left, contentTop, right, contentBottom, paint);
                }
                float base = 0f;
                for (int k = 0; k < vals.length; k++) {
                    float top = base + vals[k];
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(high ? set.getHighLightColor() : set.getColor(k));
                    float yBottom = contentBottom - (base - yMin) / yRange * height;
                    float yTop = contentBottom - (top - yMin) / yRange * height;
                    canvas.drawRect(left, Math.min(yTop, yBottom), right, Math.max(yTop, yBottom), paint);
                    if (set.isDrawValuesEnabled()) {
                        String text = formatter != null
                                ? formatter.getFormattedValue(vals[k], e, s, viewPortHandler)
                                : String.valueOf(vals[k]);
                        if (text != null && !text.isEmpty()) {
                            float ty = drawValueAboveBar ? yTop - dp(3f) : yTop + textPaint.getTextSize();
                            canvas.drawText(text, (left + right) / 2f, ty, textPaint);
                        }
                    }
                    base = top;
                }
            }
        }
        canvas.restore();

        // limit lines of both y axes (drawn whether or not the axis is enabled)
        drawLimitLines(canvas, axisLeft, yMin, yRange, height);

        // x axis
        if (xAxis.isEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(dp(1f));
            paint.setPathEffect(null);
            if (xAxis.isDrawAxisLineEnabled()) {
                canvas.drawLine(contentLeft, contentBottom, contentRight, contentBottom, paint);
            }
            textPaint.setColor(xAxis.getTextColor());
            textPaint.setTextSize(dp(xAxis.getTextSize()));
            float step = xAxis.getGranularity() > 0f ? xAxis.getGranularity() : 1f;
            for (float x = (float) Math.ceil(lowX / step) * step; x <= lowX + range; x += step) {
                float px = contentLeft + (x - lowX) / range * width;
                if (xAxis.isDrawGridLinesEnabled()) {
                    canvas.drawLine(px, contentTop, px, contentBottom, paint);
                }
                canvas.drawText(xAxis.getFormattedLabel(x), px, contentBottom + textPaint.getTextSize(), textPaint);
            }
        }

        // left axis
        if (axisLeft.isEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(dp(1f));
            if (axisLeft.isDrawAxisLineEnabled()) {
                canvas.drawLine(contentLeft, contentTop, contentLeft, contentBottom, paint);
            }
            textPaint.setColor(axisLeft.getTextColor());
            textPaint.setTextSize(dp(axisLeft.getTextSize()));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // Labels are spaced evenly over the data range here, while the library rounds its
            // label steps to readable intervals.
            int count = axisLeft.getLabelCount();
            for (int i = 0; i < count; i++) {
                float value = yMin + yRange * i / (count - 1);
                float py = contentBottom - (value - yMin) / yRange * height;
                if (axisLeft.isDrawGridLinesEnabled()) {
                    canvas.drawLine(contentLeft, py, contentRight, py, paint);
                }
                canvas.drawText(axisLeft.getFormattedLabel(value), contentLeft - dp(4f), py, textPaint);
            }
        }
    }

    private void drawLimitLines(Canvas canvas, YAxis axis, float yMin, float yRange, float height) {
        Path path = new Path();
        for (LimitLine line : axis.getLimitLines()) {
            float py = contentBottom - (line.getLimit() - yMin) / yRange * height;
            if (py < contentTop || py > contentBottom) {
                continue;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(line.getLineColor());
            paint.setStrokeWidth(dp(line.getLineWidth()));
            paint.setPathEffect(line.getDashPathEffect());
            path.reset();
            path.moveTo(contentLeft, py);
            path.lineTo(contentRight, py);
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            if (line.getLabel() != null && !line.getLabel().isEmpty()) {
                textPaint.setColor(line.getTextColor());
                textPaint.setTextSize(dp(line.getTextSize()));
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(line.getLabel(), contentRight, py - dp(2f), textPaint);
                textPaint.setTextAlign(Paint.Align.CENTER);
            }
        }
    }
}
