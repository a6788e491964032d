/*
 * Asks for earlier or later pages as a RecyclerView with a LinearLayoutManager nears either end.
 * firstPage and lastPage bound the pages already loaded, and the caller must call
 * previousPageLoaded or nextPageLoaded after each load so those bounds move.
 */
package io.meldatix.dieselmobile.utils;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public class PageScrollListener extends RecyclerView.OnScrollListener {

    public int firstPage = 1;
    public int lastPage = 1;

    private LinearLayoutManager linearLayoutManager;
    private Callback callback;

    /**
     * Number of items from either end at which a load is requested.
     */
    private int visibleThreshold = 5;

    public interface Callback {
        void loadPrevious();

        void loadNext();
    }

    public PageScrollListener(int firstPage, LinearLayoutManager linearLayoutManager, Callback callback) {
        this.firstPage = firstPage;
        this.lastPage = firstPage;
        this.linearLayoutManager = linearLayoutManager;
        this.callback = callback;
    }

    public void previousPageLoaded() {
        firstPage--;
    }

    public void nextPageLoaded() {
        lastPage++;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        int visibleItems = recyclerView.getChildCount();
        int totalItemsCount = linearLayoutManager.getItemCount();
        int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();

        // Acts only when items exist and the scroll moves toward an end along the layout's
        // orientation; a zero delta does nothing.
        if(visibleItems > 0 && totalItemsCount > 0) {
            if ((linearLayoutManager.getOrientation() == RecyclerView.VERTICAL && dy < 0) || (linearLayoutManager.getOrientation() == RecyclerView.HORIZONTAL && dx < 0)) {
                // Earlier pages are requested only while one can exist, that is while firstPage is
                // above 1.
                if (firstVisibleItem < visibleThreshold && (firstPage > 1)) {
                    Log.d("scroll", "firstPage: " + firstPage);
                    callback.loadPrevious();
                }
            } else if ((linearLayoutManager.getOrientation() == RecyclerView.VERTICAL && dy > 0) || (linearLayoutManager.getOrientation() == RecyclerView.HORIZONTAL && dx > 0)) {
                // Example: with 40 items, 10 visible and the first visible at 25, 30 is at most
                // 30, so loadNext fires. There is no upper page limit, and every qualifying scroll
                // event calls again until the list grows.
                if ((totalItemsCount - visibleItems) <= (firstVisibleItem + visibleThreshold)) {
                    Log.d("scroll", "lastPage: " + lastPage);
                    callback.loadNext();
                }
            }
        }
    }
}
