// A small stand-in for MPAndroidChart's Entry, which can't be had here.
package com.github.mikephil.charting.data;

/**
 * One value of a chart, at the x-index that picks its label and colour.
 */
public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
