/*
 * An Activity shown as a dialog that lays out seven fixed app shortcuts, each an icon with a
 * label, in pages of three-column grids inside a ViewPager, with one dot per page below it.
 * onCreate calls initView, which makes the pager, calls getView to fill listView and split it into
 * pages, calls initCirclePoint to add the dots, and only then sets the adapter and the page
 * listener. The page listener highlights the dot of the selected page. The cancel button logs a
 * "Shortcut"/"close" analytics event and finishes; touches outside do not close it.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.firebase.analytics.BaseAnalytics;
import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.client.main.adapter.StartAppPageAdapter;
import com.mellelia.eng.alwayshome.client.main.adapter.ViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class StartappDialog extends Activity
{
    // 分享列表集合
    private List<Map<String, Object>> listView = new ArrayList<Map<String, Object>>();

    /**
     * Created in code rather than taken from the layout, and added into mLinViewPager.
     */
    private ViewPager adViewPager;

    private StartAppPageAdapter adapter;

    // 装点点的ImageView数组
    private ImageView[] imageViews;

    /**
     * Holds the last dot made by initCirclePoint; the dots themselves are read through imageViews.
     */
    private ImageView imageView;

    /**
     * Container that receives one dot per page.
     */
    private LinearLayout mLinViewGroup;

    private LinearLayout mLinViewPager;

    // 开始位置
    private int next = 0;

    // 当前页
    private AtomicInteger atomicInteger = new AtomicInteger(0);

    // GridView作为一个View对象添加到ViewPager集合中
    private List<View> gridViewlist = new ArrayList<View>();

    private View cancelBtn;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features have to be requested
        // before content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_startapp);
        isMore = false;
        initView();

        cancelBtn = findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                BaseAnalytics.selectContent("Shortcut", "close");
                finish();
            }
        });
        setFinishOnTouchOutside(false);
    }

    public void initView()
    {
        mLinViewPager = (LinearLayout) findViewById(R.id.view_pager_content);
        mLinViewGroup = (LinearLayout) findViewById(R.id.viewGroup);
        adViewPager = new ViewPager(this);
        mLinViewPager.addView(adViewPager);
        // getView must run before initCirclePoint, because the dot count is taken from
        // gridViewlist, which getGridView fills.
        getView();
        initCirclePoint();
        // adapter is assigned only at the end of getGridView, so it can be set only after getView
        // has run.
        adViewPager.setAdapter(adapter);
        adViewPager.setOnPageChangeListener(new AdPageChangeListener());
    }

    /*************************** 初始化点开始 ***************************/

    // 初始化点
    private void initCirclePoint()
    {
        // One dot per page; the seven shortcuts make two pages, so two dots.
        imageViews = new ImageView[gridViewlist.size()];
        for (int i = 0; i < gridViewlist.size(); i++)
        {
            imageView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Spacing of 10 pixels on the left and right of each dot.
            params.setMargins(10, 0, 10, 0);
            imageView.setLayoutParams(params);
            imageViews[i] = imageView;
            // The first dot starts highlighted because the pager opens on page 0.
            if (i == 0)
            {
                // 默认为第一个
                imageViews[i].setBackgroundResource(R.drawable.shape_dot_display);
            }
            else
            {
                imageViews[i].setBackgroundResource(R.drawable.shape_dot_default);
            }
            mLinViewGroup.addView(imageViews[i]);
        }
    }

    /*************************** 初始化点结束 ***************************/

    public void getView()
    {
        // 分享图片
        int[] image_array = { R.drawable.facebook, R.drawable.ssdk_oks_classic_twitter,
                R.drawable.chrome, R.drawable.youtube, R.drawable.gmail, R.drawable.google_play,
                R.drawable.ssdk_oks_classic_googleplus };

        // 分享图文说明
        String[] imageText_array = { "Facebook", "Twitter", "Chrome", "YouTube", "Gmail",
                "Play store", "GooglePlus" };

        Map<String, Object> map_view = null;
        // Each shortcut becomes a map with the keys "image" (drawable id) and "text" (label); the
        // two arrays are read with the same index, so they must stay the same length.
        for (int i = 0; i < image_array.length; i++)
        {
            map_view = new HashMap<String, Object>();
            map_view.put("image", image_array[i]);
            map_view.put("text", imageText_array[i]);
            listView.add(map_view);
        }
        getGridView();
    }

    public boolean isMore;

    /**
     * 将数据放入ViewPager加载的View中
     */
    private void getGridView()
    {
        // The pages are rebuilt from scratch, but next is not reset here, so paging starts
        // wherever it last stopped.
        gridViewlist.clear();
        boolean isRepeat = true;
        while (isRepeat)
        {
            // 每页6个
            int nextNumber = next + 6;
            // A full page of six is cut while more than six items remain after next. Example with
            // seven items: next is 0 and nextNumber is 6, which is below 7, so items 0 to 5 form
            // page one and next becomes 6.
            if (listView.size() != 0 && nextNumber < listView.size())
            {
                GridView gridView = new GridView(this);
                gridView.setNumColumns(3);
                List<Map<String, Object>> viewlist = new ArrayList<Map<String, Object>>();
                for (int k = next; k < nextNumber; k++)
                {
                    viewlist.add(listView.get(k));
                }
                ViewAdapter myAdapter = new ViewAdapter(this, viewlist);
                gridView.setAdapter(myAdapter);
                next = nextNumber;
                gridViewlist.add(gridView);
            }
            else
            {
                // The remainder, up to six items, forms the last page and ends the loop. In the
                // example, nextNumber is 12 and 12 - 7 = 5, so item 6 alone forms page two. With
                // exactly six items the first pass lands here and one page holds all six; with an
                // empty list one empty page is made.
                if (nextNumber - listView.size() <= 6)
                {
                    List<Map<String, Object>> viewlist = new ArrayList<Map<String, Object>>();
                    for (int k = next; k < listView.size(); k++)
                    {
                        viewlist.add(listView.get(k));
                    }
                    GridView gridView = new GridView(this);
                    gridView.setNumColumns(3);
                    // binding list view and grid view
                    ViewAdapter myAdapter = new ViewAdapter(this, viewlist);
                    gridView.setAdapter(myAdapter);
                    next = listView.size() - 1;
                    gridViewlist.add(gridView);
                    isRepeat = false;
                }
                else
                {
                    // Reached only when next already lies past the end of listView; no page is
                    // added then.
                    isRepeat = false;
                }
            }
        }
        // The pager adapter wraps the page views collected above.
        adapter = new StartAppPageAdapter(gridViewlist);
    }

    /**
     * ViewPager页面切换监听
     */
    private final class AdPageChangeListener implements ViewPager.OnPageChangeListener
    {

        @Override
        public void onPageScrollStateChanged(int arg0)
        {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2)
        {
        }

        @Override
        public void onPageSelected(int position)
        {
            System.out.println("onPageSelected");
            // Records the index of the current page.
            atomicInteger.getAndSet(position);
            // The selected page's dot gets the highlighted background and every other dot the
            // default one.
            for (int i = 0; i < imageViews.length; i++)
            {
                imageViews[position].setBackgroundResource(R.drawable.shape_dot_display);
                if (position != i)
                {
                    imageViews[i].setBackgroundResource(R.drawable.shape_dot_default);
                }
            }
        }

    }

}
