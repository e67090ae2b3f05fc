/*
 * Stand-in for the MPAndroidChart library (v3 API), which no registry here serves: only the
 * members that ChartFragment calls. A plain renderer: it keeps the data and draws plain lines.
 */
package com.github.mikephil.charting.components;

public class AxisBase {
    private boolean enabled = true;
    private int textColor;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Starts at 0 here, whereas MPAndroidChart starts it black.
     */
    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
