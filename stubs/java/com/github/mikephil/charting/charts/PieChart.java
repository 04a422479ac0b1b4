// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart (MPAndroidChart is not
// served on Maven Central). Draws one slice per entry, in proportion to its value, clockwise from
// the top in the data set's colours with the set's slice space between them, leaves room for the
// selection shift, draws the hole (half the radius, in the hole colour) with the centre text in it,
// and writes each slice's value (through the data's formatter, as a percentage when percent values
// are on) with its label under it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

/**
 * Draws the slices, the hole, the slice values and labels, and the centre text from the data on
 * every draw; unlike MPAndroidChart's PieChart, it draws no legend and cannot be rotated or have a
 * slice highlighted by touch.
 */
public class PieChart extends Chart<PieData> {
    private static final float HOLE_RADIUS_PERCENT = 50f;
    private static final float ROTATION_ANGLE = 270f;

    private boolean usePercentValues;
    private int holeColor = Color.WHITE;
    private CharSequence centerText = "";
    private Typeface entryLabelTypeface;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    public void setEntryLabelTypeface(Typeface typeface) {
        entryLabelTypeface = typeface;
    }

    @Override
    protected void drawData(Canvas canvas) {
        IPieDataSet set = data.getDataSet();
        RectF area = contentArea();
        // Room for the shift is kept, yet no slice is ever drawn pulled out, as nothing here
        // highlights one.
        float shift = dp(set.getSelectionShift());
        float radius = Math.min(area.width(), area.height()) / 2f - shift;
        if (radius <= 0) {
            return;
        }
        float cx = area.centerX();
        float cy = area.centerY();
        RectF circle = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);

        float total = 0f;
        for (PieEntry entry : set.getEntries()) {
            total += Math.abs(entry.getValue());
        }
        float gap = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);
        float holeRadius = radius * HOLE_RADIUS_PERCENT / 100f;
        Paint slice = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint valueText = textPaint(data.getValueTextSize(), data.getValueTextColor(), data.getValueTypeface());
        valueText.setTextAlign(Paint.Align.CENTER);
        Paint labelText = textPaint(13f, Color.WHITE, entryLabelTypeface);
        labelText.setTextAlign(Paint.Align.CENTER);

        float angle = ROTATION_ANGLE;
        for (int i = 0; total > 0 && i < set.getEntries().size(); i++) {
            PieEntry entry = set.getEntries().get(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f;
            if (sweep > 0) {
                slice.setColor(set.getColor(i));
                float drawn = sweep > gap ? sweep - gap : sweep;
                canvas.drawArc(circle, angle + (sweep - drawn) / 2, drawn, true, slice);
            }
            angle += sweep;
        }
        // Only the hole is filled; by default MPAndroidChart also draws a half-transparent ring
        // around it, out to 55% of the radius.
        if (holeRadius > 0) {
            slice.setColor(holeColor);
            canvas.drawCircle(cx, cy, holeRadius, slice);
        }

        angle = ROTATION_ANGLE;
        float labelRadius = (radius + holeRadius) / 2f;
        for (int i = 0; total > 0 && i < set.getEntries().size(); i++) {
            PieEntry entry = set.getEntries().get(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f;
            double middle = Math.toRadians(angle + sweep / 2);
            float x = cx + (float) (labelRadius * Math.cos(middle));
            float y = cy + (float) (labelRadius * Math.sin(middle));
            angle += sweep;
            if (sweep == 0) {
                continue;
            }
            if (set.isDrawValuesEnabled()) {
                float value = usePercentValues ? Math.abs(entry.getValue()) / total * 100f : entry.getValue();
                ValueFormatter formatter = data.getValueFormatter();
                String text = formatter != null ? formatter.getPieLabel(value, entry) : String.valueOf(value);
                canvas.drawText(text, x, y, valueText);
            }
            if (entry.getLabel() != null) {
                canvas.drawText(entry.getLabel(), x, y + labelText.getFontSpacing(), labelText);
            }
        }

        if (centerText.length() > 0 && holeRadius > 0) {
            TextPaint centerPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            centerPaint.setTextSize(dp(12f));
            centerPaint.setColor(Color.BLACK);
            int width = (int) (holeRadius * 2 * 0.9f);
            StaticLayout layout = StaticLayout.Builder.obtain(centerText, 0, centerText.length(), centerPaint, width)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .build();
            canvas.save();
            canvas.translate(cx - width / 2f, cy - layout.getHeight() / 2f);
            layout.draw(canvas);
            canvas.restore();
        }
    }
}
