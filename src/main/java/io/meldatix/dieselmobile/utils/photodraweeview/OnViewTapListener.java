package io.meldatix.dieselmobile.utils.photodraweeview;

import android.view.View;

/**
 * Single tap on a PhotoDraweeView; x and y are in the view's coordinates.
 */
public interface OnViewTapListener {
    void onViewTap(View view, float x, float y);
}
