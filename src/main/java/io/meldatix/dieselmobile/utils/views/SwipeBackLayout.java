package io.meldatix.dieselmobile.utils.views;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Lets the user drag the content up or down to close the screen. Released past a quarter of the
 * height, or flung, the content slides off and the activity finishes; otherwise it slides back.
 * The listener hears every position change: fractionAnchor reaches 1 at the closing threshold,
 * fractionScreen at a full screen height. Drags stay with the content while it can scroll
 * vertically itself, such as a zoomed photo, and while more than one finger is down.
 */
public class SwipeBackLayout extends FrameLayout {

    public interface SwipeBackListener {
        void onViewPositionChanged(float fractionAnchor, float fractionScreen);
    }

    private static final float FINISH_ANCHOR = 0.25f;
    private static final float FLING_VELOCITY_DP = 1000f;

    private ViewDragHelper dragHelper;
    private SwipeBackListener swipeBackListener;
    private float flingVelocity;
    private boolean closing = false;
    private boolean finished = false;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
        flingVelocity = FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density;
    }

    /**
     * null removes the listener.
     */
    public void setOnSwipeBackListener(SwipeBackListener listener) {
        swipeBackListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (closing || ev.getPointerCount() > 1 || canScrollVertically(this)) {
            dragHelper.cancel();
            return false;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (closing) {
            return true;
        }
        dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Whether any view inside the group can still scroll up or down.
     */
    private static boolean canScrollVertically(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (child.canScrollVertically(-1) || child.canScrollVertically(1)) {
                return true;
            }
            if (child instanceof ViewGroup && canScrollVertically((ViewGroup) child)) {
                return true;
            }
        }
        return false;
    }

    private void finishActivity() {
        if (finished) {
            return;
        }
        finished = true;
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.finish();
            // The content has already left the screen, so no closing animation is played.
            activity.overridePendingTransition(0, 0);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return !closing;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getHeight();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            return Math.max(getPaddingTop() - getHeight(), Math.min(top, getPaddingTop() + getHeight()));
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            if (swipeBackListener == null || getHeight() == 0) {
                return;
            }
            float distance = Math.abs(top - getPaddingTop());
            float fractionAnchor = Math.min(1f, distance / (getHeight() * FINISH_ANCHOR));
            float fractionScreen = Math.min(1f, distance / getHeight());
            swipeBackListener.onViewPositionChanged(fractionAnchor, fractionScreen);
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int offset = releasedChild.getTop() - getPaddingTop();
            // A fling counts only in the direction the content was already dragged.
            boolean flung = Math.abs(yvel) > flingVelocity && offset != 0 && (yvel > 0) == (offset > 0);
            int finalTop = getPaddingTop();
            if (Math.abs(offset) > getHeight() * FINISH_ANCHOR || flung) {
                closing = true;
                finalTop = offset > 0 ? getPaddingTop() + getHeight() : getPaddingTop() - getHeight();
            }
            if (dragHelper.settleCapturedViewAt(releasedChild.getLeft(), finalTop)) {
                ViewCompat.postInvalidateOnAnimation(SwipeBackLayout.this);
            }
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE && closing) {
                finishActivity();
            }
        }
    }
}
