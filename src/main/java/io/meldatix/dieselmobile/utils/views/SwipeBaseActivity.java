/*
 * Wraps each inflated layout in a FrameLayout over a black backdrop view, and fades that backdrop
 * as a SwipeBackLayout reports drag progress, so whatever lies beneath shows through.
 * setContentView must run before onViewPositionChanged, because it creates the background field.
 */
package io.meldatix.dieselmobile.utils.views;

import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import io.meldatix.dieselmobile.views.BaseActivity;

public class SwipeBaseActivity extends BaseActivity implements SwipeBackLayout.SwipeBackListener {

    FrameLayout container;
    View background;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        container = new FrameLayout(this);

        background = new View(this);
        background.setBackgroundColor(ContextCompat.getColor(this, android.R.color.black));
        container.addView(background);

        // Inflating against the container with attachToRoot false keeps the layout's own params;
        // adding it second draws it above the backdrop.
        View v = LayoutInflater.from(this).inflate(layoutResID, container, false);
        container.addView(v);

        super.setContentView(container);
    }

    /**
     * Only a non-null layout gets this activity as its listener; the remove method clears it by
     * passing null.
     */
    public void addOnSwipeBackListener(SwipeBackLayout layout) {
        if (layout != null) {
            layout.setOnSwipeBackListener(this);
        }
    }

    public void removeOnSwipeBackListener(SwipeBackLayout layout) {
        if (layout != null) {
            layout.setOnSwipeBackListener(null);
        }
    }

    @Override
    public void onViewPositionChanged(float fractionAnchor, float fractionScreen) {
        // Alpha falls as the swipe grows: fractionScreen 0 keeps the backdrop opaque, while 0.25
        // gives alpha 0.75.
        background.setAlpha(1f - fractionScreen);
    }
}
