/*
 * setProgress stores a clamped percentage and invalidates; onDraw rebuilds the ring from the
 * padded size each time. The stroke width and colour are set once in the constructor and shared by
 * both paints, so the track and the arc line up.
 */
package io.meldatix.dieselmobile.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Round upload progress: a faint full ring with an arc over it that grows clockwise from the top,
 * 0 to 100 percent. The arc takes the theme's accent colour.
 */
public class CircleProgressBar extends View {

    private int progress = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3dp stroke, converted to pixels for the current display.
        float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                context.getResources().getDisplayMetrics());
        int color = Color.WHITE;
        TypedValue value = new TypedValue();
        // The accent is used only when it resolves to a plain colour int; any other value type
        // keeps white.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            color = value.data;
        }

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(color);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(color);
        // The alpha is set after setColor, which also sets alpha, so the track stays at 64 of 255,
        // a faint copy of the arc colour.
        trackPaint.setAlpha(64);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // E.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, 100));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The ring is the largest circle that fits, with the stroke kept inside the view.
        float radius = (Math.min(width, height) - progressPaint.getStrokeWidth()) / 2;
        // A view too small for the stroke gets nothing drawn; e.g. 40x40 px with an 8 px stroke
        // gives radius 16.
        if (radius <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + width / 2;
        float centerY = getPaddingTop() + height / 2;
        oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        canvas.drawOval(oval, trackPaint);
        if (progress > 0) {
            // -90 degrees is the top; the sweep is positive, so clockwise, e.g. 25 percent sweeps
            // 90 degrees.
            canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
        }
    }
}
