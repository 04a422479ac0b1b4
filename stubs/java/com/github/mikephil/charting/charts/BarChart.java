// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.BarChart (MPAndroidChart is not
// served on Maven Central). Draws each entry as a bar (0.85 x-units wide, in its data set's colour)
// from 0 up to its value, the left axis' labels and grid lines over about five steps, the right
// axis when enabled, and the x axis' labels under (or over) whole x positions. setFitBars(true)
// widens the x range by half a bar at each end so the outer bars show whole.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

/**
 * Draws bars, axes and labels straight from the data on every draw; unlike MPAndroidChart's
 * BarChart, it draws no legend and has no pinch zoom, drag or tap highlighting.
 */
public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean fitBars;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = 0f;
        float maxY = 0f;
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry entry : set.getEntries()) {
                minX = Math.min(minX, entry.getX());
                maxX = Math.max(maxX, entry.getX());
                minY = Math.min(minY, entry.getY());
                maxY = Math.max(maxY, entry.getY());
            }
        }
        if (minX > maxX) {
            return;
        }
        float half = data.getBarWidth() / 2f;
        float fromX = fitBars ? minX - half : minX;
        float toX = fitBars ? maxX + half : maxX;
        if (toX == fromX) {
            toX = fromX + 1f;
        }
        float step = niceStep((maxY - minY) / 5f);
        float bottomY = (float) (Math.floor(minY / step) * step);
        float topY = (float) (Math.ceil(maxY * 1.1f / step) * step);
        if (topY <= bottomY) {
            topY = bottomY + step;
        }

        RectF area = contentArea();
        Paint leftText = textPaint(axisLeft);
        Paint rightText = textPaint(axisRight);
        Paint xText = textPaint(xAxis);
        if (showsLabels(axisLeft)) {
            area.left += widestLabel(axisLeft, leftText, bottomY, topY, step) + dp(4);
        }
        if (showsLabels(axisRight)) {
            area.right -= widestLabel(axisRight, rightText, bottomY, topY, step) + dp(4);
        }
        // TOP_INSIDE is laid out like TOP, with the labels above the content; MPAndroidChart draws
        // TOP_INSIDE labels inside the content area instead.
        boolean xOnTop = xAxis.getPosition() == XAxis.XAxisPosition.TOP
                || xAxis.getPosition() == XAxis.XAxisPosition.TOP_INSIDE;
        float xLabelHeight = showsLabels(xAxis) ? xText.getFontSpacing() + dp(4) : 0f;
        if (xOnTop) {
            area.top += xLabelHeight;
        } else {
            area.bottom -= xLabelHeight;
        }
        if (area.width() <= 0 || area.height() <= 0) {
            return;
        }

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(Color.GRAY);
        line.setStrokeWidth(dp(1));
        for (float value = bottomY; value <= topY + step / 2; value += step) {
            float y = yPixel(value, bottomY, topY, area);
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(area.left, y, area.right, y, line);
            }
            if (showsLabels(axisLeft)) {
                leftText.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.label(value), area.left - dp(4), y + leftText.getTextSize() / 3, leftText);
            }
            if (showsLabels(axisRight)) {
                rightText.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.label(value), area.right + dp(4), y + rightText.getTextSize() / 3, rightText);
            }
        }
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(area.left, area.top, area.left, area.bottom, line);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(area.right, area.top, area.right, area.bottom, line);
        }
        if (xAxis.isEnabled() && xAxis.isDrawAxisLineEnabled()) {
            float y = xOnTop ? area.top : area.bottom;
            canvas.drawLine(area.left, y, area.right, y, line);
        }

        // A label and a grid line go at every whole x in the range; MPAndroidChart instead spaces
        // x labels by the axis' label count and granularity, so a wide range here can crowd its
        // labels.
        for (float x = (float) Math.ceil(fromX); x <= toX; x++) {
            float px = xPixel(x, fromX, toX, area);
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(px, area.top, px, area.bottom, line);
            }
            if (showsLabels(xAxis)) {
                xText.setTextAlign(Paint.Align.CENTER);
                float y = xOnTop ? area.top - dp(4) : area.bottom + dp(4) + xText.getTextSize();
                canvas.drawText(xAxis.label(x), px, y, xText);
            }
        }

        Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint valueText = textPaint(data.getValueTextSize(), data.getValueTextColor(), data.getValueTypeface());
        valueText.setTextAlign(Paint.Align.CENTER);
        float zero = yPixel(0f, bottomY, topY, area);
        for (IBarDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry entry = set.getEntries().get(i);
                bar.setColor(set.getColor(i));
                float left = xPixel(entry.getX() - half, fromX, toX, area);
                float right = xPixel(entry.getX() + half, fromX, toX, area);
                float top = yPixel(entry.getY(), bottomY, topY, area);
                canvas.drawRect(left, Math.min(top, zero), right, Math.max(top, zero), bar);
                if (set.isDrawValuesEnabled()) {
                    ValueFormatter formatter = data.getValueFormatter();
                    String text = formatter != null ? formatter.getBarLabel(entry) : axisLeft.label(entry.getY());
                    canvas.drawText(text, (left + right) / 2, Math.min(top, zero) - dp(4), valueText);
                }
            }
        }
    }

    private static boolean showsLabels(com.github.mikephil.charting.components.AxisBase axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled();
    }

    private float widestLabel(YAxis axis, Paint paint, float bottom, float top, float step) {
        float widest = 0f;
        for (float value = bottom; value <= top + step / 2; value += step) {
            widest = Math.max(widest, paint.measureText(axis.label(value)));
        }
        return widest;
    }

    private static float xPixel(float x, float fromX, float toX, RectF area) {
        return area.left + (x - fromX) / (toX - fromX) * area.width();
    }

    private static float yPixel(float y, float bottomY, float topY, RectF area) {
        return area.bottom - (y - bottomY) / (topY - bottomY) * area.height();
    }

    /** 1, 2 or 5 times a power of ten, at least the raw step. */
    private static float niceStep(float raw) {
        if (raw <= 0f) {
            return 1f;
        }
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double fraction = raw / magnitude;
        double nice = fraction <= 1 ? 1 : fraction <= 2 ? 2 : fraction <= 5 ? 5 : 10;
        return (float) (nice * magnitude);
    }
}
