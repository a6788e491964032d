/*
 * Paints the area revealed when a RecyclerView row is swiped left: a red fill, a white-tinted
 * delete icon at the right edge and a white delete label. The drawables and margin are created on
 * the first draw that has a valid position, then reused through the initiated flag. Each draw ends
 * by letting the base class move the row by dX.
 */
package io.meldatix.dieselmobile.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import io.meldatix.dieselmobile.R;

/**
 * Helper class for drawing the swipe-to-delete background on list items.
 */

public class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    Context context;

    Resources resources;
    Drawable xMark;
    int xMarkMargin;
    boolean initiated;

    Drawable background;


    public SwipeToDeleteCallback(Context context, Resources resources) {
        // No drag directions and only left swipes are enabled.
        super(0, ItemTouchHelper.LEFT);
        this.context = context;
        this.resources = resources;
    }

    public SwipeToDeleteCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    private void init() {
        background = new ColorDrawable(Color.RED);
        xMark = ContextCompat.getDrawable(context, R.drawable.ic_delete_swipe);
        // SRC_ATOP tints the icon's opaque pixels white while keeping its shape.
        xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        xMarkMargin = (int) resources.getDimension(R.dimen.ic_clear_margin);
        initiated = true;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Rows are never reordered, which matches the absence of drag directions.
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;

        // skip view holders that have already been swiped away
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        if (!initiated) {
            init();
        }

        // draw red background
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);

        // draw x mark
        int itemHeight = itemView.getBottom() - itemView.getTop();
        int intrinsicWidth = xMark.getIntrinsicWidth();
        int intrinsicHeight = xMark.getIntrinsicWidth();

        int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
        int xMarkRight = itemView.getRight() - xMarkMargin;
        // Centres the icon vertically: a 200 px row with a 48 px icon puts its top 76 px below the
        // row's top.
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int xMarkBottom = xMarkTop + intrinsicHeight;
        xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

        xMark.draw(c);

        int textSize = (int) resources.getDimension(R.dimen.swipe_text_size);
        Paint textPaint  = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The label's centre sits three text sizes left of the icon. Its baseline is a fixed
        // dimension below the item's top.
        c.drawText(recyclerView.getContext().getString(R.string.delete), xMarkLeft - textSize * 3, itemView.getTop() + resources.getDimension(R.dimen.swipe_center), textPaint);

        // The base implementation translates the row by dX and dY, so the fill, icon and label
        // show in the strip the row uncovers.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

    }
}
