/*
 * Runs a paged topic search and loads each page into BasePaginationPresenter as ForumAdapterItem
 * rows. onLoadPage sets up the loading state for a fresh list and builds a SearchRequest from the
 * fixed query and section id. It then calls ApiClient.searchTopics. On success the topics are
 * wrapped, the highlight words are published, and the page goes to onPageLoaded. Failures go to
 * onPageError, either directly or through ErrorUtils.checkResponse.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.BasePaginationAdapter;
import io.meldatix.dieselmobile.adapters.items.ForumAdapterItem;
import io.meldatix.dieselmobile.interfaces.ResultInterface;
import io.meldatix.dieselmobile.models.TopicModel;
import io.meldatix.dieselmobile.models.requests.SearchRequest;
import io.meldatix.dieselmobile.models.responses.TopicsSearchResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Unlike the post search there is no searchType: the only filter is the section id, and the
 * endpoint is always searchTopics.
 */
public class SearchTopicsResultPresenter extends BasePaginationPresenter<ForumAdapterItem> {
    private Context context;
    private ResultInterface resultInterface;
    private int id;
    private String query;

    public SearchTopicsResultPresenter(Context context, int id, String query, RecyclerView recyclerView, LinearLayoutManager layoutManager, BasePaginationAdapter<ForumAdapterItem> adapter, ResultInterface resultInterface, SwipyRefreshLayout swipyRefreshLayout) {
        super(recyclerView, layoutManager, adapter, resultInterface, swipyRefreshLayout);
        this.context = context;
        this.id = id;
        this.query = query;
        this.resultInterface = resultInterface;
        // Message the base class shows once no more topics remain.
        setEndListMessage(context.getString(R.string.no_other_topics));
    }

    @Override
    public void onLoadPage(final int page, final int position, final int append) {
        // The base class step runs first, before the request is built and sent.
        super.onLoadPage(page, position, append);
        // Declared final but built fresh on every call, so each page request is independent.
        final SearchRequest request = new SearchRequest();
        Log.d("t", "//query=" + query);
        // Only a full reload (append 0) disables swipe, shows the progress bar and clears the
        // error; appended pages keep the current screen.
        if (append == 0) {
            resultInterface.setSwipeToRefreshEnabled(false);
            resultInterface.setProgressBarVisible(true);
            resultInterface.hideErrorMessage();
        }
        if (id >= 0) { // a negative id searches all sections
            request.forum_ids = Collections.singletonList(id);
        }
        // Same window arithmetic as the post search: 1-based page, offset by items already shown.
        // With 20 per page, page 1 and position 0 give position 0 and count 20.
        request.position = (page - 1) * DataStorage.shared.itemsOnPageCount + position;
        request.count = DataStorage.shared.itemsOnPageCount - position;
        request.query = query;
        ApiClient.instance.searchTopics(request, new Callback<TopicsSearchResponse>() {
            @Override
            public void onResponse(Call<TopicsSearchResponse> call, Response<TopicsSearchResponse> response) {
                // Indicators are reset before the success check, so they end up hidden on both
                // outcomes.
                resultInterface.setSwipeToRefreshRefreshing(false);
                resultInterface.setProgressBarVisible(false);

                if (response.isSuccessful() && response.body().success) {
                    // A null topic list is replaced in the response body with an empty list, so
                    // the loop below runs and an empty page is reported.
                    if (response.body().topics == null) {
                        response.body().topics = new ArrayList<>();
                    }
                    final List<ForumAdapterItem> newList = new ArrayList<>();
                    for (TopicModel model : response.body().topics) {
                        // Each TopicModel is wrapped in a ForumAdapterItem, because the adapter
                        // works on that type rather than on raw topics.
                        newList.add(new ForumAdapterItem(model));
                    }
                    resultInterface.setHighlightWords(response.body().highlightwords);
                    // The highlight words replace the query stored in DataStorage, just as in the
                    // post search.
                    DataStorage.get().query = response.body().highlightwords;
                    onPageLoaded(page, append, newList);
                } else {
                    // Only the tokenIsValid branch reports the error for this page; the
                    // invalid-token branch takes no action here.
                    ErrorUtils.checkResponse(context, false, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            SearchTopicsResultPresenter.this.onPageError(page, append, message);
                        }

                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<TopicsSearchResponse> call, Throwable t) {
                // A transport failure is turned into a message by ErrorUtils and passed to the
                // base class with the same page and append values.
                onPageError(page, append, ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Delegates unchanged to the base class.
     */
    @Override
    public void onPageError(final int page, final int append, final String message, final String errorText) {
        super.onPageError(page, append, message, errorText);
    }
}
