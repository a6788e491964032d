/*
 * Backs a ViewPager of zoomable photos, with one page per Uri in imagePaths. Each created page
 * gets a ViewHolder that is stored in holders at the same index as its view among the container's
 * children, and getItemPosition and destroyItem look holders up by that child index. Adding or
 * removing a Uri edits the list, sets needUpdate and calls notifyDataSetChanged. A runnable posted
 * 500 ms later, and pushed back by each finishUpdate, then reloads every live page's photo from
 * the list by its stored position. Each page's SwipeBackLayout is registered with the activity
 * while the page exists, and taps go to the optional CallBack with the page's position.
 */
package io.meldatix.dieselmobile.adapters;

import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.utils.photodraweeview.OnViewTapListener;
import io.meldatix.dieselmobile.utils.photodraweeview.PhotoDraweeView;
import io.meldatix.dieselmobile.utils.views.SwipeBackLayout;
import io.meldatix.dieselmobile.utils.views.SwipeBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PicturePagerAdapter extends PagerAdapter {
    private CallBack callBack;
    private ViewPager pager;
    private SwipeBaseActivity activity;
    private List<Uri> imagePaths;
    /**
     * Kept in the same order as the pager's child views, so a child index also indexes this list.
     * instantiateItem and destroyItem keep the two in step.
     */
    private List<ViewHolder> holders;
    /**
     * Set by addItem and removeItem and cleared by the runnable, so the delayed refresh reloads
     * photos only after the list has changed.
     */
    private boolean needUpdate;
    private Handler updateHandler = new Handler();
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (needUpdate) {
                needUpdate = false;
                // Each holder reloads the Uri now at its stored position, so pages that stayed in
                // place show the shifted list contents without being rebuilt.
                for (ViewHolder holder : holders) {
                    holder.updateDrawee();
                }
            }
        }
    };


    public PicturePagerAdapter(SwipeBaseActivity activity, ViewPager pager, List<Uri> imagePaths) {
        this.activity = activity;
        this.pager = pager;
        this.imagePaths = imagePaths;
        holders = new ArrayList<>();
        needUpdate = false;
    }

    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        Log.d("PicturePagerAdapter", "finishUpdate needUpdate(" + needUpdate + ")");

        // Removing before posting keeps a single pending refresh. A burst of pager updates delays
        // it until 500 ms after the last one.
        updateHandler.removeCallbacks(updateRunnable);
        updateHandler.postDelayed(updateRunnable, 500);
    }

    public void addItem(Uri url, int position) {
        Log.d("PicturePagerAdapter", "addItem pc(" +  pager.getChildCount() + ")");
        // Inserts at position and shifts later Uris up by one. position must lie between 0 and the
        // list size or the list throws.
        imagePaths.add(position, url);
        needUpdate = true;
        notifyDataSetChanged();

        updateHandler.removeCallbacks(updateRunnable);
        updateHandler.postDelayed(updateRunnable, 500);
        Log.d("PicturePagerAdapter", "addItem pc(" +  pager.getChildCount() + ")");
    }


    public void removeItem(Uri url) {
        Log.d("PicturePagerAdapter", "addItem pc(" +  pager.getChildCount() + ")");
        // Removes only the first entry equal to url. If none matches, the list is unchanged but a
        // refresh is still scheduled.
        imagePaths.remove(url);
        needUpdate = true;
        notifyDataSetChanged();

        updateHandler.removeCallbacks(updateRunnable);
        updateHandler.postDelayed(updateRunnable, 500);
        Log.d("PicturePagerAdapter", "addItem pc(" +  pager.getChildCount() + ")");
    }

    @Override
    public int getCount() {
        return imagePaths.size();
    }

    /**
     * Pages keep their place and reload by position; only a page whose position is now past the
     * end of the list is dropped, so the pager destroys it instead of reloading it.
     */
    @Override
    public int getItemPosition(Object object) {
        // The page view is mapped to its holder through its child index in the pager, which relies
        // on holders matching the child order.
        return holders.get(pager.indexOfChild((View) object)).itemPosition < getCount() ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d("PicturePagerAdapter", "instantiateItem");
        Log.d("PicturePagerAdapter", "createView imagePath(" + imagePaths.get(position) + ") position(" + position + ")");

        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_photo_drawee, container, false);

        // Registered here and unregistered in destroyItem, so the activity holds listeners only
        // for pages that currently exist.
        activity.addOnSwipeBackListener((SwipeBackLayout) view.findViewById(R.id.swipeBackLayout));

        ViewHolder holder = new ViewHolder(view, position);

        container.addView(view);
        // The view is added first so that its child index is known. The holder is then inserted at
        // that same index to keep holders aligned with the children.
        holders.add(container.indexOfChild(view), holder);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d("PicturePagerAdapter", "destroyItem position(" + position + ")");

        activity.removeOnSwipeBackListener((SwipeBackLayout) ((View) object).findViewById(R.id.swipeBackLayout));
        // The holder is removed by child index before the view itself is removed, while that index
        // still refers to this view.
        holders.remove(container.indexOfChild((View) object));

        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public interface CallBack {
        void onItemTap(int position);
    }

    private class ViewHolder {
        PhotoDraweeView photoDraweeView;
        /**
         * Fixed at creation. It is the position used both for tap callbacks and for every reload
         * in updateDrawee.
         */
        int itemPosition;

        public ViewHolder(View view, int pos) {
            photoDraweeView = view.findViewById(R.id.photoDraweeView);
            itemPosition = pos;

            photoDraweeView.setOnViewTapListener(new OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    if (callBack != null) {
                        callBack.onItemTap(itemPosition);
                    }
                }
            });
            // Loads the photo at once. Later list changes reach the page only through the delayed
            // refresh.
            updateDrawee();
        }

        void updateDrawee() {
            // Reads the list at call time, so the same page shows a different Uri once items
            // before it were added or removed.
            photoDraweeView.setPhotoUri(imagePaths.get(itemPosition));
        }
    }
}
