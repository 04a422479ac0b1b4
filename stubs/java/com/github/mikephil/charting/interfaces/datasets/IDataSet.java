// Stand-in for MPAndroidChart's com.github.mikephil.charting.interfaces.datasets.IDataSet
// (MPAndroidChart is not served on Maven Central): a labelled list of entries with colours.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {
    List<T> getEntries();

    String getLabel();

    List<Integer> getColors();

    int getColor(int index);

    boolean isDrawValuesEnabled();
}
