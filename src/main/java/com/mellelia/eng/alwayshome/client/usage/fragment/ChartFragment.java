/*
 * Draws a line chart of download and upload usage for the current day, week or month. getInstance
 * stores the period code in the arguments, and onActivityCreated reads it into type before calling
 * init. init loads that period's buckets through DataManager and passes both arrays to setData. On
 * first use setData builds and styles two data sets and the axes; on later calls it only swaps in
 * new values. The x-axis formatter reads type while drawing, so weekly charts get day names and
 * the other periods get plain numbers.
 */
package com.mellelia.eng.alwayshome.client.usage.fragment;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.view.BaseFragment;
import com.mellelia.eng.alwayshome.client.model.usage.UsageData;
import com.mellelia.eng.alwayshome.client.usage.DataManager;

import java.util.ArrayList;

/**
 * 图表
 */

public class ChartFragment extends BaseFragment {

    /**
     * Period codes stored under the "type" argument; DAILY is also what type holds when the
     * fragment has no arguments, since the field defaults to 0.
     */
    public static final int DAILY  = 0;
    public static final int WEEKLY = 1;
    public static final int MONTHLY = 2;

    /**
     * Labels for weekly x values 1 through 7, looked up at index value - 1, so x = 1 shows "Sun"
     * and x = 7 shows "Sat".
     */
    public String weekX[] = {"Sun","Mon","Tue","Wed","Thur","Fri","Sat"};

    private LineChart mChart;
    private View mView;
    private int type;

    public static ChartFragment getInstance(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        ChartFragment fragment = new ChartFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again if this fragment instance builds its view a
        // second time, so init finds the same chart.
        if (mView == null) {
            mView = inflater.inflate(R.layout.layout_chart, container, false);
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // type must be set before init, because both init's switch and the axis formatter read it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getInt("type");
        }
        init();
    }

    private void init() {
        mChart = ((LineChart) mView.findViewById(R.id.chart));
        switch (type) {
            case DAILY:
                // Each case allocates the arrays at the period's bucket count (24 hours, 7 days,
                // 31 days) and hands them to getFormData inside the UsageData. They are plotted
                // only when getFormData returns true; otherwise the chart gets no data.
                DataManager dm = new DataManager();
                UsageData items = new UsageData();
                String dName = dm.getSystemTime("yyyy-MM-dd");
                items.download = new float[24];
                items.upload = new float[24];
                if (dm.getFormData(items, dName)) {
                    setData(items.download, items.upload);
                }
                break;
            case WEEKLY:
                DataManager wdm = new DataManager();
                UsageData witems = new UsageData();
                // The key is the week-based year plus week-of-year, e.g. "2024-7" for the seventh week, so the
                // week number is not zero-padded.
                String wName = wdm.getSystemTime("YYYY-w");
                witems.download = new float[7];
                witems.upload = new float[7];
                if (wdm.getFormData(witems, wName)) {
                    setData(witems.download, witems.upload);
                }
                break;

            case MONTHLY:
                DataManager mdm = new DataManager();
                UsageData mitems = new UsageData();
                String mName = mdm.getSystemTime("yyyy-MM");
                // The monthly arrays are always 31 long, whatever the month's length.
                mitems.download = new float[31];
                mitems.upload = new float[31];
                if (mdm.getFormData(mitems, mName)) {
                    setData(mitems.download, mitems.upload);
                }
                break;
        }
    }

    private void setData(float[] download, float[] upload) {
        ArrayList<Entry> yVals = new ArrayList<>();
        // Slot i - 1 becomes x = i, so a daily array of 24 gives points at x = 1..24, and the
        // weekly formatter's value - 1 maps back to the array index.
        for (int i = 1; i < download.length + 1; i++) {
            yVals.add(new Entry(i, download[i - 1]));
        }

        ArrayList<Entry> yVals1 = new ArrayList<>();
        for (int i = 1; i < upload.length + 1; i++) {
            yVals1.add(new Entry(i, upload[i - 1]));
        }

        // If the chart already has data, both sets get the new values; styling and axis settings
        // are kept as they are.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            // Index 0 is taken as download and index 1 as upload, matching the order the sets are
            // added below.
            LineDataSet set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            ((LineDataSet) mChart.getData().getDataSetByIndex(1)).setValues(yVals1);
            // notifyDataChanged recalculates the data's minimum and maximum, and
            // notifyDataSetChanged makes the chart recompute its axes from them.
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            LineDataSet set1;
            set1 = new LineDataSet(yVals, "Dwnload(" + "Mbytes" + ")");
            // The highlight line is dashed 10 on and 5 off with phase 0; the legend form below
            // uses the same pattern.
            set1.enableDashedHighlightLine(10f, 5f, 0f);
            set1.setColor(Color.GREEN);
            set1.setCircleColor(Color.GREEN);
            set1.setValueTextColor(Color.LTGRAY);
            set1.setLineWidth(1f);
            set1.setCircleRadius(3f);
            set1.setDrawCircleHole(false);
            set1.setValueTextSize(9f);
            set1.setFillAlpha(200);
            set1.setFormLineWidth(1f);
            set1.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set1.setFormSize(15.f);

            LineDataSet set2;
            // The upload set repeats the download styling, but in red instead of green.
            set2 = new LineDataSet(yVals1, "Upload(" + "Mbytes" + ")");
            set2.enableDashedHighlightLine(10f, 5f, 0f);
            set2.setColor(Color.RED);
            set2.setCircleColor(Color.RED);
            set2.setValueTextColor(Color.LTGRAY);
            set2.setLineWidth(1f);
            set2.setCircleRadius(3f);
            set2.setDrawCircleHole(false);
            set2.setValueTextSize(9f);
            set2.setFillAlpha(200);
            set2.setFormLineWidth(1f);
            set2.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0f));
            set2.setFormSize(15.f);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1);
            dataSets.add(set2);

            LineData data = new LineData(dataSets);
            data.setDrawValues(false);

            XAxis xAxis = mChart.getXAxis();
            xAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    String format = "";
                    if (type == WEEKLY) {
                        // Only whole x values get a day name; fractional positions the axis may
                        // choose get an empty label. For example, 3.0 gives weekX[2], "Tue", while
                        // 3.5 gives "".
                        if(value-(int)(value)==0) {
                            format = weekX[(int) (value-1)];
                        }
                    }else {
                        // Daily and monthly labels are the value cut to an int, so 12.0 shows as
                        // "12".
                        format = (int) value + "";
                    }
                    return format;
                }
            });
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setTextColor(Color.WHITE);
            xAxis.setDrawAxisLine(false);
            xAxis.setDrawGridLines(false);
            YAxis rightAxis = mChart.getAxis(YAxis.AxisDependency.RIGHT);
            rightAxis.setEnabled(false);
            YAxis leftAxis = mChart.getAxis(YAxis.AxisDependency.LEFT);
            leftAxis.setTextColor(Color.WHITE);
            mChart.setDescription(null);
            mChart.getLegend().setTextColor(Color.WHITE);
            // Dragging and zooming are off, so the whole period stays in view.
            mChart.setDragEnabled(false);
            mChart.setScaleEnabled(false);
            mChart.setData(data);
            mChart.invalidate();
        }
    }
}
