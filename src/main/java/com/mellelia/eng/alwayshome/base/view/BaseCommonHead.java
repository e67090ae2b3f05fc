/*
 * Header bar whose controls are child views found by id, so the layout must already hold left_btn,
 * title and, for the two-listener init, right_btn before any method runs. The init overloads set
 * up the left button, either to close the host Activity or to run listeners the caller passes in.
 * setTitle and setTitleColor share one title TextView, found the first time either is called.
 */
package com.mellelia.eng.alwayshome.base.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;

public class BaseCommonHead extends RelativeLayout {


    /**
     * Filled by whichever of setTitle or setTitleColor runs first, so the id lookup happens once.
     */
    private TextView mTitleTv;


    public BaseCommonHead(Context context) {
        super(context);
    }

    public BaseCommonHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public BaseCommonHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * A left tap closes the screen only when the view's context is an Activity; otherwise the tap
     * does nothing.
     */
    public void init() {
        View view = findViewById(R.id.left_btn);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });

    }

    /**
     * left_btn must be an ImageView for this overload, or the cast throws.
     */
    public void init(OnClickListener clickListener, int resId) {
        ImageView view = (ImageView) findViewById(R.id.left_btn);
        view.setOnClickListener(clickListener);
        view.setImageResource(resId);
    }

    public void init(OnClickListener clickListener, OnClickListener rightClickListener) {
        View view = findViewById(R.id.left_btn);
        view.setOnClickListener(clickListener);

        view = findViewById(R.id.right_btn);
        // Made visible here because this overload is the only one that uses the right button.
        view.setVisibility(VISIBLE);
        view.setOnClickListener(rightClickListener);
    }

    public void setTitle(String title) {
        if (mTitleTv == null) {
            mTitleTv = (TextView) findViewById(R.id.title);
        }
        mTitleTv.setText(title);
    }

    public void setTitleColor(int color) {
        if (mTitleTv == null) {
            mTitleTv = (TextView) findViewById(R.id.title);
        }
        mTitleTv.setTextColor(color);
    }

    public void setLeftBtnImage(int resid) {
        ImageView view = (ImageView) findViewById(R.id.left_btn);
        view.setImageResource(resid);
    }

}
