/*
 * Loads one user's topics page by page from the API and hands them to the shared pagination base
 * class as forum list items. onLoadPage turns the page number into an item offset and sends the
 * request. A load with append 0 first locks swipe-to-refresh, shows the progress bar and clears
 * any old error. On success each TopicModel becomes a ForumAdapterItem and the list goes to
 * onPageLoaded. A server-reported failure or a network error goes to onPageError. The list,
 * adapter and swipe layout go to the base class, so this class only adds the request and the item
 * mapping.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.BasePaginationAdapter;
import io.meldatix.dieselmobile.adapters.items.ForumAdapterItem;
import io.meldatix.dieselmobile.interfaces.BasePaginationInterface;
import io.meldatix.dieselmobile.models.TopicModel;
import io.meldatix.dieselmobile.models.requests.UserActivityPageRequest;
import io.meldatix.dieselmobile.models.responses.TopicsSearchResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserTopicsPresenter extends BasePaginationPresenter<ForumAdapterItem> {

    private Context context;
    private String username;
    /**
     * Kept here as well as passed to super so the request callbacks can switch the progress bar
     * and swipe state directly.
     */
    private BasePaginationInterface basePaginationInterface;

    public UserTopicsPresenter(Context context, String username, RecyclerView recyclerView, LinearLayoutManager linearLayoutManager,
                               BasePaginationAdapter<ForumAdapterItem> adapter, BasePaginationInterface basePaginationInterface, SwipyRefreshLayout topicsSwipeLayout) {
        super(recyclerView, linearLayoutManager, adapter, basePaginationInterface, topicsSwipeLayout);
        this.context = context;
        this.username = username;
        this.basePaginationInterface = basePaginationInterface;
        // Passes the localized end-of-list text to the base class before any page is loaded.
        setEndListMessage(context.getString(R.string.no_other_topics));
    }

    @Override
    public void onLoadPage(final int page, int offset, final int append) {
        super.onLoadPage(page, offset, append);
        // Only a non-appending load (append is 0) locks swipe-to-refresh, shows the progress bar
        // and clears an earlier error; appended pages skip all three.
        if (append == 0) {
            basePaginationInterface.setSwipeToRefreshEnabled(false);
            basePaginationInterface.setProgressBarVisible(true);
            basePaginationInterface.hideErrorMessage();
        }
        // Pages start at 1. With itemsOnPageCount 20, page 3 and offset 2, the request starts at
        // (3-1)*20+2 = 42 and asks for 20 items, while page 1 starts at the offset itself.
        UserActivityPageRequest request = new UserActivityPageRequest(username,
                (page - 1) * DataStorage.shared.itemsOnPageCount + offset,
                DataStorage.shared.itemsOnPageCount);
        ApiClient.instance.getUserTopics(request, new Callback<TopicsSearchResponse>() {
            @Override
            public void onResponse(Call<TopicsSearchResponse> call, Response<TopicsSearchResponse> response) {
                // Both indicators are stopped before the outcome is checked, so they end on
                // success and on error alike.
                basePaginationInterface.setSwipeToRefreshRefreshing(false);
                basePaginationInterface.setProgressBarVisible(false);

                if (response.isSuccessful()) {
                    if (response.body().success) {
                        // A missing topics list is treated as empty, so the loop and the isEmpty
                        // check below run without a null list.
                        if (response.body().topics == null) response.body().topics = new ArrayList<>();
                        List<ForumAdapterItem> items = new ArrayList<>();
                        for (TopicModel topicModel : response.body().topics) {
                            items.add(new ForumAdapterItem(topicModel));
                        }
                        // The easterAd item goes to the top only when the username is the current
                        // user's, this is page 1, the page holds at least one topic and the ad
                        // text is non-empty; an empty first page stays empty.
                        if (DataStorage.authorIsMe(username) && page == 1 && !items.isEmpty() &&
                                DataStorage.get().easterAd != null && !DataStorage.get().easterAd.isEmpty()) {
                            items.add(0,new ForumAdapterItem(DataStorage.get().easterAd));
                        }

                        onPageLoaded(page, append, items);
                    } else onPageError(page, append, response.body().message);

                } else {
                    // For an HTTP error, ErrorUtils decides whether the token is still valid; only
                    // in that case is the message shown as a page error, and the invalid-token
                    // branch does nothing here.
                    ErrorUtils.CheckResponseCallback callback = new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String error) {
                            onPageError(page, append, error);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    };
                    // The flag passed is whether DataStorage.authorIsMe holds for this username,
                    // the same test used for the ad above.
                    ErrorUtils.checkResponse(context, DataStorage.authorIsMe(username), this, call, response, callback);
                }
            }

            @Override
            public void onFailure(Call<TopicsSearchResponse> call, Throwable t) {
                // Network and conversion failures are turned into a displayable message by
                // ErrorUtils.
                onPageError(page, append, ErrorUtils.getMessage(context, t));
            }
        });

    }

    @Override
    public void onPageError(int page, int append, String error, String errorText) {
        super.onPageError(page, append, error, errorText);
    }
}
