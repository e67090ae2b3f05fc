/*
 * Stand-in for the MPAndroidChart library (v3 API), which no registry here serves: only the
 * members that ChartFragment calls. A plain renderer: it keeps the data and draws plain lines.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }
}
