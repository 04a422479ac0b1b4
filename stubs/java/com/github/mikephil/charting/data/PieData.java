// Stand-in for MPAndroidChart's com.github.mikephil.charting.data.PieData (MPAndroidChart is not
// served on Maven Central): one data set of slices.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;

import java.util.Collections;

public class PieData extends ChartData<IPieDataSet> {
    public PieData(IPieDataSet dataSet) {
        super(Collections.singletonList(dataSet));
    }

    public IPieDataSet getDataSet() {
        return getDataSets().get(0);
    }
}
