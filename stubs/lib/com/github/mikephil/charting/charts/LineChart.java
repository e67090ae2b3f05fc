/*
 * Stand-in for the MPAndroidChart library (v3 API), which no registry here serves: only the
 * members that ChartFragment calls. A plain renderer: it keeps the data and draws plain lines.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Keeps the LineData it is given and draws each data set as straight segments in that set's
 * colour, with no axes, legend, labels or touch handling.
 */
public class LineChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final YAxis leftAxis = new YAxis();
    private final YAxis rightAxis = new YAxis();
    private final Legend legend = new Legend();
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(3);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? leftAxis : rightAxis;
    }

    public void setDescription(Description description) {
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float top = data.getYMax() > 0 ? data.getYMax() : 1;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            List<Entry> points = set.getValues();
            paint.setColor(set.getColor());
            // Points are spaced evenly by their index, and each Entry's x value is ignored, unlike
            // MPAndroidChart, which places each point by its x value.
            float step = getWidth() / (float) Math.max(1, points.size());
            for (int i = 1; i < points.size(); i++) {
                canvas.drawLine((i - 1) * step, getHeight() * (1 - points.get(i - 1).getY() / top),
                        i * step, getHeight() * (1 - points.get(i).getY() / top), paint);
            }
        }
    }
}
