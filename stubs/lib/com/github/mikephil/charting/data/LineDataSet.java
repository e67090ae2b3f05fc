/*
 * Stand-in for the MPAndroidChart library (v3 API), which no registry here serves: only the
 * members that ChartFragment calls. A plain renderer: it keeps the data and draws plain lines.
 */
package com.github.mikephil.charting.data;

import android.graphics.DashPathEffect;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/** Keeps the points and the line colour; the other styling calls are accepted and not drawn. */
public class LineDataSet implements ILineDataSet {
    private List<Entry> values;
    private final String label;
    /**
     * Black by default, whereas MPAndroidChart starts a set light blue.
     */
    private int color = 0xFF000000;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public void setValues(List<Entry> values) {
        this.values = values;
    }

    @Override
    public List<Entry> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
    }

    public void setCircleColor(int color) {
    }

    public void setValueTextColor(int color) {
    }

    public void setLineWidth(float width) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setValueTextSize(float size) {
    }

    public void setFillAlpha(int alpha) {
    }

    public void setFormLineWidth(float width) {
    }

    public void setFormLineDashEffect(DashPathEffect effect) {
    }

    public void setFormSize(float size) {
    }
}
