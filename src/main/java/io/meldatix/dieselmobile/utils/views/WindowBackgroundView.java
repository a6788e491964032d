/*
 * A full-size view that takes over the window's decor background and sits as the decor view's
 * first child, behind all other content. Its background can then be changed through the usual view
 * setters. The setters route through one version-aware method.
 */
package io.meldatix.dieselmobile.utils.views;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class WindowBackgroundView extends View {

    /**
     * Copies the window's decor background and adds itself as the bottom-most child of the decor view
     * @param window
     */
    public WindowBackgroundView(Window window) {
        super(window.getContext());
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // It reuses the decor's current drawable object rather than a copy of it.
        setBackground(window.getDecorView().getBackground());
        ((ViewGroup)window.getDecorView()).addView(this, 0);
    }

    @Override
    public void setBackground(Drawable background) {
        // View.setBackground exists only from Jelly Bean on, so older releases fall back to the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.setBackground(background);
        } else {
            super.setBackgroundDrawable(background);
        }
    }

    /**
     * Instead of actually setting view's background set it from a given color
     */
    @Override
    public void setBackgroundColor(@ColorInt int color) {
        setBackground(new ColorDrawable(color));
    }
}
