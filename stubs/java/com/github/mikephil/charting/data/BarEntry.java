// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.BarEntry (MPAndroidChart is not
// served on Maven Central): one bar of height y at position x.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
