/*
 * Stand-in for the MPAndroidChart library (v3 API), which no registry here serves: only the
 * members that ChartFragment calls. A plain renderer: it keeps the data and draws plain lines.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class XAxis extends AxisBase {
    public enum XAxisPosition { TOP, BOTTOM }

    private IAxisValueFormatter formatter;

    /**
     * Kept but never called, since no axis labels are drawn.
     */
    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.formatter = formatter;
    }

    public void setPosition(XAxisPosition position) {
    }

    public void setDrawAxisLine(boolean enabled) {
    }

    public void setDrawGridLines(boolean enabled) {
    }
}
