/*
 * Draws a filled rounded rectangle behind the text, with a circle of clipRadius cut out at its
 * start edge and centred vertically, and then lets the text view draw its text on top. The
 * constructor reads the radii and colour from styled attributes and widens the start padding.
 * onMeasure caches the measured size, and onDraw uses it to size the shape.
 */
package io.meldatix.dieselmobile.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import io.meldatix.dieselmobile.R;

public class UsernameTextView extends AppCompatTextView {

    private int backgroundColor;
    private int width;
    private int height;
    private float cornerRadius;
    private float clipRadius;
    private RectF rectF = new RectF();
    private Paint paint = new Paint();
    private Path path = new Path();

    public UsernameTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme()
                .obtainStyledAttributes(attrs, R.styleable.UsernameTextView, 0, 0);

        try {
            // Indices into R.styleable.UsernameTextView
            cornerRadius = a.getDimension(R.styleable.UsernameTextView_usernameCornerRadius, 0);
            clipRadius = a.getDimension(R.styleable.UsernameTextView_usernameClipRadius, 0);
            backgroundColor = a.getColor(R.styleable.UsernameTextView_usernameBgColor, 0);
        } finally {
            a.recycle();
        }
        // The extra start padding is the notch's diameter, so text starts past the cut-out circle;
        // for example, a clipRadius of 8 adds 16 to the start padding.
        setPaddingRelative((int) (getPaddingStart() + clipRadius * 2), getPaddingTop(),
                getPaddingEnd(), getPaddingBottom());
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The circle is centred at (clipRadius, height / 2), so its left edge touches the view's
        // left edge.
        path.reset();
        path.addCircle(clipRadius, height / 2, clipRadius, Path.Direction.CW);
        // DIFFERENCE removes the circle from everything drawn afterwards, both the background
        // rectangle and the text drawn by super.onDraw.
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        // The rectangle begins at clipRadius / 2, so the circle cuts a bite out of its left side
        // rather than sitting wholly outside it.
        rectF.set(clipRadius / 2, 0, width, height);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        super.onDraw(canvas);
    }
}
