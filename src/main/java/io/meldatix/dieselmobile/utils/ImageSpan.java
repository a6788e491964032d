/*
 * Inline image span that sizes a bitmap as if its pixel dimensions were dp and aligns it on the
 * text baseline.
 */
package io.meldatix.dieselmobile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.util.TypedValue;

public class ImageSpan extends android.text.style.ImageSpan {

    private Drawable mDrawable;


    public ImageSpan(Context context, Bitmap bm) {
        super(context,bm,DynamicDrawableSpan.ALIGN_BASELINE);
        this.mDrawable = new BitmapDrawable(context.getResources(), bm);
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mDrawable.getIntrinsicWidth(), context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                mDrawable.getIntrinsicHeight(), context.getResources().getDisplayMetrics());
        // Negative sizes are clamped to 0, so a drawable that reports -1 for an unknown size gets
        // empty bounds rather than negative ones.
        mDrawable.setBounds(0, 0, width > 0 ? width : 0, height > 0 ? height : 0);
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }
}
