/*
 * Runs a paged post search against the API and feeds each page of results into the shared
 * pagination machinery of BasePaginationPresenter. For every page the base class asks for,
 * onLoadPage builds a SearchRequest whose filter and endpoint depend on searchType, then sends it
 * through ApiClient. The response callback hides the loading indicators, cleans each post's
 * content, publishes the highlight words, and hands the list to onPageLoaded. Failures reach the
 * base class through onPageError, either directly or via ErrorUtils.checkResponse. The constructor
 * fixes every search parameter, so one instance always repeats the same search.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.BasePaginationAdapter;
import io.meldatix.dieselmobile.interfaces.ResultInterface;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.SearchField;
import io.meldatix.dieselmobile.models.requests.SearchRequest;
import io.meldatix.dieselmobile.models.responses.PostsSearchResponse;
import io.meldatix.dieselmobile.models.responses.TopicsFieldsSearchResponse;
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
 * Holds the search parameters for the whole life of the presenter, and a separate reference to the
 * ResultInterface it also passes to the base class. searchType 1 filters by section, 0 and 2 by
 * topic, and 3 by custom fields. Any other value sends the request with only the query and no
 * filter.
 */
public class SearchPostsResultPresenter extends BasePaginationPresenter<PostModel> {
    private Context context;
    private ResultInterface resultInterface;
    private int searchType;
    private int id;
    private String query;
    private ArrayList<SearchField> fields;

    public SearchPostsResultPresenter(Context context, int searchType, int id, String query, RecyclerView recyclerView, LinearLayoutManager layoutManager, BasePaginationAdapter<PostModel> adapter, ResultInterface resultInterface, SwipyRefreshLayout swipyRefreshLayout, ArrayList<SearchField> fields) {
        super(recyclerView, layoutManager, adapter, resultInterface, swipyRefreshLayout);
        this.context = context;
        this.searchType = searchType;
        this.id = id;
        this.query = query;
        this.fields = fields;
        this.resultInterface = resultInterface;
        // Text the base class shows once the list has no more posts to load.
        setEndListMessage(context.getString(R.string.no_other_posts));
    }

    @Override
    public void onLoadPage(final int page, final int position, final int append) {
        // The base class runs its own step before any request is built, so the network call always
        // comes after it.
        super.onLoadPage(page, position, append);
        // Only append 0 takes over the screen with the progress bar; other append modes keep
        // the current list and swipe state.
        if (append == 0) {
            resultInterface.setSwipeToRefreshEnabled(false);
            resultInterface.setProgressBarVisible(true);
            resultInterface.hideErrorMessage();
        }
        // A fresh request is built for every page, so nothing carries over from one call to the
        // next.
        SearchRequest request = new SearchRequest();
        if (searchType == 1) { //section
            request.forum_ids = Collections.singletonList(id);
        } else if (searchType == 2 || searchType == 0) { // by topic
            request.topic_id = id;
        } else if (searchType == 3) { // search by field
            request.custom_fields = fields;
        }
        // Page is 1-based and position counts the items shown on this page, so the window starts
        // past them and shrinks to match. With 20 items per page, page 3 and position 5 give
        // position 45 and count 15.
        request.position = (page - 1) * DataStorage.shared.itemsOnPageCount + position;
        request.count = DataStorage.shared.itemsOnPageCount - position;
        request.query = query;
        Log.d(getClass().getSimpleName(), "position-" + request.position + "-count-" + request.count + "-" + request.toString());
        if (searchType == 3) { // search by field
            // Field search uses its own endpoint and response type, but its callback handles the
            // result the same way as the plain post search below.
            ApiClient.instance.searchTopicFields(id, request, new Callback<TopicsFieldsSearchResponse>() {
                @Override
                public void onResponse(Call<TopicsFieldsSearchResponse> call, Response<TopicsFieldsSearchResponse> response) {
                    // Indicators are turned off before the result is checked, so both the success
                    // path and the error path leave them hidden.
                    resultInterface.setSwipeToRefreshRefreshing(false);
                    resultInterface.setProgressBarVisible(false);

                    // A page counts as loaded only when the HTTP call succeeded and the body's own
                    // success flag is true; anything else goes to ErrorUtils.
                    if (response.isSuccessful() && response.body().success) {
                        List<PostModel> newList = new ArrayList<>();
                        // A null post list becomes an empty page, and onPageLoaded is still called
                        // with it.
                        if (response.body().posts != null) {
                            for (PostModel post : response.body().posts) {
                                // Each post's content is replaced in place with the parsed form
                                // before the adapter receives it.
                                post.post_content = PostModel.parsePostContent(post.post_content);
                                newList.add(post);
                            }
                        }
                        resultInterface.setHighlightWords(response.body().highlightwords);
                        // The highlight words also overwrite the query kept in DataStorage, so the
                        // last page to load decides the stored value.
                        DataStorage.get().query = response.body().highlightwords;
                        onPageLoaded(page, append, newList);
                    } else {
                        // ErrorUtils decides what the failed response means; only its tokenIsValid
                        // branch reports the page error, and tokenIsInvalid does nothing here.
                        ErrorUtils.checkResponse(context, false, this, call, response, new ErrorUtils.CheckResponseCallback() {
                            @Override
                            public void tokenIsValid(String message) {
                                SearchPostsResultPresenter.this.onPageError(page, append, message);
                            }

                            @Override
                            public void tokenIsInvalid() {
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<TopicsFieldsSearchResponse> call, Throwable t) {
                    // Network or conversion failures turn the throwable into a readable message
                    // and go straight to the base class's page error handling.
                    onPageError(page, append, ErrorUtils.getMessage(context, t));
                }
            });
        } else {
            // Section, topic and unfiltered searches all use searchPosts; the filter set earlier
            // on the request is what tells them apart.
            ApiClient.instance.searchPosts(request, new Callback<PostsSearchResponse>() {
                @Override
                public void onResponse(Call<PostsSearchResponse> call, Response<PostsSearchResponse> response) {
                    resultInterface.setSwipeToRefreshRefreshing(false);
                    resultInterface.setProgressBarVisible(false);

                    if (response.isSuccessful() && response.body().success) {
                        List<PostModel> newList = new ArrayList<>();
                        if (response.body().posts != null) {
                            for (PostModel post : response.body().posts) {
                                post.post_content = PostModel.parsePostContent(post.post_content);
                                newList.add(post);
                            }
                        }
                        resultInterface.setHighlightWords(response.body().highlightwords);
                        DataStorage.get().query = response.body().highlightwords;
                        onPageLoaded(page, append, newList);
                    } else {
                        ErrorUtils.checkResponse(context, false, this, call, response, new ErrorUtils.CheckResponseCallback() {
                            @Override
                            public void tokenIsValid(String message) {
                                SearchPostsResultPresenter.this.onPageError(page, append, message);
                            }

                            @Override
                            public void tokenIsInvalid() {
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<PostsSearchResponse> call, Throwable t) {
                    onPageError(page, append, ErrorUtils.getMessage(context, t));
                }
            });
        }
    }

    /**
     * Delegates unchanged to the base class.
     */
    @Override
    public void onPageError(final int page, final int append, final String message, final String errorText) {
        super.onPageError(page, append, message, errorText);
    }
}
