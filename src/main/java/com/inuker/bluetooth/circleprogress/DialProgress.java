/*
 * Draws the dial as 51 ticks, one every 5.4 degrees clockwise from 135 to 405 degrees. Each tick
 * is 8 dp long and reaches inward from the edge of the square.
 */
package com.inuker.bluetooth.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * The dial's scale: 51 ticks along the same 270 degree sweep, those up to a value above 0 coloured.
 */
public class DialProgress extends CircleProgress {
    private static final int TICKS = 50;

    public DialProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF oval = bounds(0);
        float cx = oval.centerX(), cy = oval.centerY(), r = oval.width() / 2;
        float len = 8 * density;
        paint.setStrokeWidth(2 * density);
        for (int i = 0; i <= TICKS; i++) {
            // Tick i stands for i * 2 percent, so value 25 colours ticks 0 to 12. Value 0 colours
            // none, even though tick 0 would pass the second test on its own.
            paint.setColor(getValue() > 0 && i * 100f / TICKS <= getValue() ? 0xFFD0383E : 0xFFB0B0B0);
            double a = Math.toRadians(START + SWEEP * i / TICKS);
            float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
            canvas.drawLine(cx + cos * (r - len), cy + sin * (r - len), cx + cos * r, cy + sin * r, paint);
        }
    }
}
