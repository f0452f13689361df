// A small stand-in for MPAndroidChart's PieData, which can't be had here.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The labels of a pie (one per x-index) with its data set.
 */
public class PieData {

    private final List<String> xVals;
    private final PieDataSet dataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        this.xVals = xVals == null ? new ArrayList<String>() : xVals;
        this.dataSet = dataSet;
    }

    public List<String> getXVals() {
        return xVals;
    }

    public PieDataSet getDataSet() {
        return dataSet;
    }
}
