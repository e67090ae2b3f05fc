/*
 * Stand-in for the MPAndroidChart library (v3 API), which no registry here serves: only the
 * members that ChartFragment calls. A plain renderer: it keeps the data and draws plain lines.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private float yMax;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** Recomputes the largest value, which scales the drawing. */
    public void notifyDataChanged() {
        // Floored at 0, whereas MPAndroidChart reports the true maximum, even a negative one.
        yMax = 0;
        for (ILineDataSet set : dataSets) {
            for (Entry e : set.getValues()) {
                yMax = Math.max(yMax, e.getY());
            }
        }
    }

    public float getYMax() {
        return yMax;
    }

    public void setDrawValues(boolean enabled) {
    }
}
