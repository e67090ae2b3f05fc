/*
 * Stand-in for the WaveView library (com.gelitenight.waveview), which no registry here serves:
 * only the members and animated properties the app uses. A plain view: it fills its shape up to
 * the water level in its colours, with no wave drawn.
 */
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {
    public enum ShapeType { CIRCLE, SQUARE }

    private final Paint behind = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint front = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ShapeType shapeType = ShapeType.CIRCLE;
    private boolean showWave;
    private float waterLevelRatio = 0.5f;
    private float waveShiftRatio;
    private float amplitudeRatio = 0.05f;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        behind.setColor(0x2890CAF9);
        front.setColor(0x3C90CAF9);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        behind.setColor(behindWaveColor);
        front.setColor(frontWaveColor);
        invalidate();
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        this.waterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        this.amplitudeRatio = amplitudeRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!showWave) {
            return;
        }
        int save = canvas.save();
        float w = getWidth();
        float h = getHeight();
        if (shapeType == ShapeType.CIRCLE) {
            android.graphics.Path clip = new android.graphics.Path();
            clip.addCircle(w / 2, h / 2, Math.min(w, h) / 2, android.graphics.Path.Direction.CW);
            canvas.clipPath(clip);
        }
        float level = h * (1 - waterLevelRatio);
        // Here waveShiftRatio only moves the two fills up and down against each other; at 0.5 the
        // lift is 0 and they coincide. In the library it shifts the wave sideways across the
        // width.
        float lift = h * amplitudeRatio * (waveShiftRatio - 0.5f);
        canvas.drawRect(0, level - lift, w, h, behind);
        canvas.drawRect(0, level + lift, w, h, front);
        canvas.restoreToCount(save);
    }
}
