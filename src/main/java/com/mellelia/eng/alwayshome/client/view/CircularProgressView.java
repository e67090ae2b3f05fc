/*
 * Draws one arc. The three public calls set its sweep, and an infinite animator advances its start
 * angle while it spins. Each call cancels any running animator first, so at most one drives
 * mStartAngle, and each call requests a redraw.
 */
package com.mellelia.eng.alwayshome.client.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that spins a quarter arc while connecting (start), shows the whole ring once connected
 * (complete) and nothing once disconnected (stop).
 */
public class CircularProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private ValueAnimator mSpin;
    private float mStartAngle;
    private float mSweep = 0;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // 8 dp converted to pixels, so the ring looks the same thickness on every screen density.
        mPaint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
        mPaint.setColor(0xFF1E88E5);
    }

    public void start() {
        stopSpin();
        mSweep = 90;
        // One full turn per second: 0 to 360 degrees over 1000 ms, repeated forever.
        mSpin = ValueAnimator.ofFloat(0, 360);
        mSpin.setDuration(1000);
        mSpin.setRepeatCount(ValueAnimator.INFINITE);
        mSpin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mStartAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mSpin.start();
    }

    public void complete() {
        stopSpin();
        mSweep = 360;
        invalidate();
    }

    public void stop() {
        stopSpin();
        mSweep = 0;
        invalidate();
    }

    private void stopSpin() {
        if (mSpin != null) {
            mSpin.cancel();
            // Dropping the reference makes repeated stop and complete calls harmless; the last
            // angle stays, which does not matter for a full or empty ring.
            mSpin = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insets by half the stroke so the stroke's outer edge stays inside the view; at density 2
        // the stroke is 16 px and the inset is 8 px.
        float inset = mPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Subtracting 90 moves angle zero from three o'clock to twelve o'clock.
        canvas.drawArc(mBounds, mStartAngle - 90, mSweep, false, mPaint);
    }
}
