/*
 * Shows the favourite forums stored locally in Realm. getForums queries every RealmForumModel row
 * synchronously and either shows them in the list or shows an empty-state message whose clickable
 * part opens the favourites help page.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.FavoriteForumsInterface;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.models.RealmForumModel;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.utils.StringUtils;
import io.realm.Realm;
import io.realm.RealmResults;

public class FavoriteForumsPresenter {
    /**
     * Opened when the presenter is created; Realm instances are tied to their thread, so getForums
     * must run on the thread that created the presenter.
     */
    Realm realm = Realm.getDefaultInstance();
    private FavoriteForumsInterface viewInterface;
    private Context context;

    public FavoriteForumsPresenter(Context context, FavoriteForumsInterface viewInterface) {
        this.viewInterface = viewInterface;
        this.context = context;
    }

    public void getForums() {
        viewInterface.hideErrorMessage();
        viewInterface.setRecyclerViewVisible(false);
        viewInterface.setSwipeToRefreshEnabled(true);
        viewInterface.setSwipeToRefreshRefreshing(false);
        viewInterface.setProgressBarVisible(true);

        // findAll runs synchronously, so the progress bar shown just above is hidden again within
        // the same call.
        final RealmResults<RealmForumModel> forums = realm.where(RealmForumModel.class).findAll();
        viewInterface.setProgressBarVisible(false);
        viewInterface.setSwipeToRefreshEnabled(true);
        // With no rows, the view gets a message whose holder text is clickable and opens
        // Constants.helpFavoritesUrl with ACTION_VIEW.
        if (!forums.isEmpty()) {
            viewInterface.setRecyclerViewVisible(true);
            viewInterface.showForums(forums);
        } else
            viewInterface.showErrorMessage(StringUtils.clickSpannable(context,
                    context.getString(R.string.empty_forum_favorites),
                    context.getString(R.string.empty_forum_favorites_holder), new SimpleCallback() {
                        @Override
                        public void onCall() {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.helpFavoritesUrl)));
                        }
                    }));
    }
}
