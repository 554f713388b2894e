package com.inuker.bluetooth.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A 270 degree arc, open at the bottom, filled from the lower left in proportion to a value of
 * 0 to 100 (the same sweep as the needle).
 */
public class CircleProgress extends View {
    protected static final float START = 135f;
    protected static final float SWEEP = 270f;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float density;
    private float value;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setValue(float value) {
        this.value = Math.max(0f, Math.min(100f, value));
        invalidate();
    }

    public float getValue() {
        return value;
    }

    /** The square inside the padding, inset by half a stroke. */
    protected RectF bounds(float stroke) {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + stroke / 2, top = getPaddingTop() + stroke / 2;
        return new RectF(left, top, left + size - stroke, top + size - stroke);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = 10 * density;
        RectF oval = bounds(stroke);
        paint.setStrokeWidth(stroke);
        paint.setColor(0xFFE0E0E0);
        canvas.drawArc(oval, START, SWEEP, false, paint);
        paint.setColor(0xFF3CB371);
        canvas.drawArc(oval, START, SWEEP * value / 100f, false, paint);
    }
}
