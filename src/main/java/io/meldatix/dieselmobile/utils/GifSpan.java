/*
 * Shows an animated GIF inline in text as a span that draws one frame at a time. The constructor
 * shows the first frame and starts gifRunnable on a Handler tied to the creating thread's looper.
 * Each run advances the GIF decoder, wraps the next frame in a new drawable through updateDrawable
 * and reposts itself after that frame's delay. getSize and draw then measure and paint whichever
 * drawable is current.
 */
package io.meldatix.dieselmobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.style.ReplacementSpan;
import android.util.TypedValue;
import android.widget.TextView;

import com.bumptech.glide.load.resource.gif.GifDrawable;

public class GifSpan extends ReplacementSpan {

    private GifDrawable gifDrawable;
    private Drawable mDrawable;
    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * span, so frames advance on that thread.
     */
    private Handler gifHandler = new Handler();
    private TextView textView;

    public GifSpan(TextView textView, GifDrawable gifDrawable) {
        this.gifDrawable = gifDrawable;
        this.textView = textView;
        updateDrawable(this.textView.getContext(), gifDrawable.getFirstFrame());
        gifHandler.removeCallbacks(gifRunnable);
        gifHandler.post(gifRunnable);
    }

    private void updateDrawable(Context context, Bitmap bitmap) {
        this.mDrawable = new BitmapDrawable(context.getResources(), bitmap);
        // Frame size in pixels is treated as dp, so a 100-pixel frame on a density 2.0 screen gets
        // 200-pixel bounds.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mDrawable.getMinimumWidth(), context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mDrawable.getMinimumHeight(), context.getResources().getDisplayMetrics());
        mDrawable.setBounds(0, 0, width, height);
        if(textView != null) textView.setHint("");
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = mDrawable.getBounds();
        if (fm != null) {
            // An ascent of minus the image height with zero descent makes the line just tall
            // enough: a 200-pixel frame sets the ascent to -200.
            fm.ascent = -rect.bottom;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();
        int fontMetricsHeight;
        // Lifts the frame by its height plus the font descent, so with bottom 250, height 200 and
        // descent 10 the top is drawn at 40 and the bottom at 240.
        fontMetricsHeight = mDrawable.getBounds().bottom + paint.getFontMetricsInt().descent;
        canvas.translate(x, bottom - fontMetricsHeight);
        mDrawable.draw(canvas);
        canvas.restore();

    }

    private Runnable gifRunnable = new Runnable() {
        @Override
        public void run() {
            if(textView != null) {
                gifDrawable.getDecoder().advance();
                updateDrawable(textView.getContext(), gifDrawable.getDecoder().getNextFrame());
                // Reposting with the decoder's next delay keeps the GIF's timing; the chain ends
                // when textView is null or stopAnimating removes the pending run.
                gifHandler.postDelayed(this, gifDrawable.getDecoder().getNextDelay());
            }
        }
    };

    public void stopAnimating() {
        gifDrawable.stop();
        gifHandler.removeCallbacks(gifRunnable);
    }

    public void startAnimating() {
        // Removing before posting keeps a single self-reposting chain, so repeated starts do not
        // speed up the animation.
        gifHandler.removeCallbacks(gifRunnable);
        gifHandler.post(gifRunnable);
    }
}
