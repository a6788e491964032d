/*
 * Zooming is one Matrix that onDraw applies to the canvas before the drawee draws, with scale
 * holding the current factor between 1 and 4. Pinches and double taps go through zoomTo and drags
 * shift the matrix; both then call keepInBounds, so the zoomed view area keeps covering the view.
 * The canScroll overrides read the same matrix, which tells the parents whether the photo still
 * has room to move.
 */
package io.meldatix.dieselmobile.utils.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Full-screen photo that fits the view and can be zoomed by pinching or double-tapping and moved
 * while zoomed. While the photo can still move in a direction, the view reports that it can
 * scroll that way, so the pager and the swipe-back layout around it leave the drag to it.
 */
public class PhotoDraweeView extends SimpleDraweeView {

    /**
     * Factors are relative to the fitted photo: 1 is unzoomed, a double tap goes to 2.5 and
     * pinching stops at 4.
     */
    private static final float MIN_SCALE = 1f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;
    private static final float MAX_SCALE = 4f;

    private final Matrix zoomMatrix = new Matrix();
    private final RectF zoomRect = new RectF();
    private float scale = MIN_SCALE;
    private OnViewTapListener onViewTapListener;
    private ScaleGestureDetector scaleGestureDetector;
    private GestureDetector gestureDetector;

    public PhotoDraweeView(Context context) {
        super(context);
        init(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // At scale 1 the whole photo fits inside the view; the matrix zooms on top of that fitted
        // image.
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);

        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is the change since the last event, so it multiplies the
                // current scale; e.g. 2 with 1.1 asks for 2.2.
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // This fires only after the double-tap timeout, so a double tap zooms without also
            // reaching the listener.
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(PhotoDraweeView.this, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zooms in at the tapped point, or back out when already zoomed.
                zoomTo(scale > MIN_SCALE ? MIN_SCALE : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // An unzoomed photo does not take the drag.
                if (scale <= MIN_SCALE) {
                    return false;
                }
                // The distances are the old position minus the new one, so they are negated to
                // make the photo follow the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                keepInBounds();
                invalidate();
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        onViewTapListener = listener;
    }

    /**
     * Loads the photo, replacing the previous one and its zoom.
     */
    public void setPhotoUri(Uri uri) {
        zoomMatrix.reset();
        scale = MIN_SCALE;
        invalidate();
        setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(getController())
                .build());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base view still sees each event, but its result is ignored; returning true keeps the
        // whole gesture coming to this view.
        super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger starts a pinch, which the parents must not take as a page swipe or
            // a swipe back.
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (scale <= MIN_SCALE) {
            return false;
        }
        mapZoomRect();
        // A negative direction asks about the left edge, true while content sticks out past it;
        // the half-pixel margin stops float error left after keepInBounds from reporting room.
        return direction < 0 ? zoomRect.left < -0.5f : zoomRect.right > getWidth() + 0.5f;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (scale <= MIN_SCALE) {
            return false;
        }
        mapZoomRect();
        return direction < 0 ? zoomRect.top < -0.5f : zoomRect.bottom > getHeight() + 0.5f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view rect that keepInBounds compares against has changed, so the offset is clamped
        // again.
        keepInBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        // E.g. scale 2 with a pinch asking for 6: clamped to 4, factor 2, so the matrix doubles
        // around the focus point.
        newScale = Math.max(MIN_SCALE, Math.min(newScale, MAX_SCALE));
        float factor = newScale / scale;
        scale = newScale;
        zoomMatrix.postScale(factor, factor, focusX, focusY);
        // Back at 1 the matrix is reset, dropping leftover translation and float drift so the
        // photo sits fitted again.
        if (scale <= MIN_SCALE) {
            zoomMatrix.reset();
        }
        keepInBounds();
        invalidate();
    }

    /**
     * Moves the zoomed content back so it always covers the whole view.
     */
    private void keepInBounds() {
        mapZoomRect();
        float dx = 0;
        float dy = 0;
        // Since scale is at least 1, the mapped rect is never smaller than the view; e.g. a view
        // 1000 wide at scale 2 with left at 100 gets dx of -100.
        if (zoomRect.left > 0) {
            dx = -zoomRect.left;
        } else if (zoomRect.right < getWidth()) {
            dx = getWidth() - zoomRect.right;
        }
        if (zoomRect.top > 0) {
            dy = -zoomRect.top;
        } else if (zoomRect.bottom < getHeight()) {
            dy = getHeight() - zoomRect.bottom;
        }
        zoomMatrix.postTranslate(dx, dy);
    }

    private void mapZoomRect() {
        // This maps the view's own bounds, not the photo's, so the limits include any empty bars
        // around a fitted photo.
        zoomRect.set(0, 0, getWidth(), getHeight());
        zoomMatrix.mapRect(zoomRect);
    }
}
