/*
 * EditText that draws a black stroke line along its bottom pixel row after the normal text
 * drawing.
 */
package com.mellelia.eng.alwayshome.client.user.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 带有底线的EditText 
 * 
 *
 */
public class LineEditText extends EditText {  
    private Paint mPaint;  
  
    public LineEditText(Context context, AttributeSet attrs) {  
        super(context, attrs);  
  
        mPaint = new Paint();  
        mPaint.setStyle(Paint.Style.STROKE);
        // 底线颜色, 需要设置Paint对象 
        mPaint.setColor(Color.BLACK);  
    }  
  
    @Override  
    public void onDraw(Canvas canvas) {  
        super.onDraw(canvas);
        // Drawn after super so the line sits over the text and background; y of height minus 1 is
        // the last visible row.
        canvas.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1, mPaint);
    }  
}
