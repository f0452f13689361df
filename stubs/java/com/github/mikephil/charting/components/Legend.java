// A small stand-in for MPAndroidChart's Legend, which can't be had here.
package com.github.mikephil.charting.components;

/**
 * Whether a chart shows its legend: a row of the labels in their slice colours under the pie.
 */
public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
