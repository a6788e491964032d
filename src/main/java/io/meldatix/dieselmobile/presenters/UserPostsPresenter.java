/*
 * Loads one user's posts page by page for a paginated list and opens a chosen post inside its
 * topic. onLoadPage runs the base presenter's bookkeeping, shows the loading state on a fresh
 * load, requests a slice of posts, parses each post's content and hands the items to onPageLoaded
 * or the message to onPageError. findPostPosition asks the server which page of its topic a post
 * is on and starts TopicActivity at that page.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.BasePaginationAdapter;
import io.meldatix.dieselmobile.interfaces.BasePaginationInterface;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.requests.FindPostPageRequest;
import io.meldatix.dieselmobile.models.requests.UserActivityPageRequest;
import io.meldatix.dieselmobile.models.responses.FindPostPageResponse;
import io.meldatix.dieselmobile.models.responses.PostsSearchResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;
import io.meldatix.dieselmobile.views.TopicActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserPostsPresenter extends BasePaginationPresenter<PostModel> {
    private Context context;
    private String username;
    private BasePaginationInterface basePaginationInterface;

    public UserPostsPresenter(Context context, String username, RecyclerView recyclerView, LinearLayoutManager layoutManager, BasePaginationAdapter<PostModel> adapter, BasePaginationInterface basePaginationInterface, SwipyRefreshLayout swipeToRefreshView) {
        super(recyclerView, layoutManager, adapter, basePaginationInterface, swipeToRefreshView);
        this.context = context;
        this.username = username;
        this.basePaginationInterface = basePaginationInterface;
        // The base presenter shows this text when the list has no more posts.
        setEndListMessage(context.getString(R.string.no_other_posts));
    }

    @Override
    public void onLoadPage(final int page, int offset, final int append) {
        super.onLoadPage(page, offset, append);
        // When append is 0 the full loading state is shown: swipe refresh off, progress bar on,
        // old error hidden.
        if (append == 0) {
            basePaginationInterface.setSwipeToRefreshEnabled(false);
            basePaginationInterface.setProgressBarVisible(true);
            basePaginationInterface.hideErrorMessage();
        }
        // Start index and count: with 20 items per page, page 3 and offset 2 give start (3 - 1) *
        // 20 + 2 = 42 and count 20.
        UserActivityPageRequest request = new UserActivityPageRequest(username, (page - 1) * DataStorage.shared.itemsOnPageCount + offset, DataStorage.shared.itemsOnPageCount);
        ApiClient.instance.getUserPosts(request, new Callback<PostsSearchResponse>() {
            @Override
            public void onResponse(Call<PostsSearchResponse> call, Response<PostsSearchResponse> response) {
                // Both indicators are cleared for every response before it is checked.
                basePaginationInterface.setSwipeToRefreshRefreshing(false);
                basePaginationInterface.setProgressBarVisible(false);
                if(response.isSuccessful()) {
                    if(response.body().success) {
                        List<PostModel> items = new ArrayList<>();
                        if(response.body().posts != null) {
                            for(PostModel post: response.body().posts) {
                                // Each post's content is replaced by its parsed form before the
                                // adapter sees it.
                                post.post_content = PostModel.parsePostContent(post.post_content);
                                items.add(post);
                                Log.d("highlightwords=", response.body().highlightwords);
                            }
                        }
                        // When posts is null an empty list is still reported as the loaded page.
                        onPageLoaded(page, append, items);
                    } else onPageError(page, append, response.body().message);
                } else {
                    // An invalid token does nothing here, so the indicators stay cleared and no
                    // page error is raised.
                    ErrorUtils.checkResponse(context, DataStorage.authorIsMe(username), this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            onPageError(page, append, message);
                        }

                        @Override
                        public void tokenIsInvalid() { }
                    });
                }
            }

            @Override
            public void onFailure(Call<PostsSearchResponse> call, Throwable t) {
                // Network failures go through the same page error path as server errors.
                onPageError(page, append, ErrorUtils.getMessage(context, t));
            }
        });
    }

    @Override
    public void onPageError(int page, int append, String message, String errorText) {
        super.onPageError(page, append, message, errorText);
    }

    /**
     * forumId, topicTitle and topicRepliesCount are only passed on to TopicActivity; the server
     * supplies the topic id and page.
     */
    public void findPostPosition(final int forumId, int postId,final String topicTitle, final int topicRepliesCount){
        ApiClient.instance.findPostPage(postId, new FindPostPageRequest(DataStorage.shared.itemsOnPageCount), new Callback<FindPostPageResponse>() {
            @Override
            public void onResponse(Call<FindPostPageResponse> call, Response<FindPostPageResponse> response) {
                // Example: page 4 with 20 items per page gives (4 - 1) * 20 + 1 = 61.
                if(response.isSuccessful() && response.body().success){
                    // TopicActivity takes the number of a post, so the page's first post is passed.
                    context.startActivity(TopicActivity.newTopicInstance(context, forumId, response.body().topic_id, topicTitle, topicRepliesCount, (response.body().page - 1) * DataStorage.shared.itemsOnPageCount + 1));
                }else {
                    // Failures show only a short toast and open nothing.
                    Toast.makeText(context, ErrorUtils.getMessage(context, response), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<FindPostPageResponse> call, Throwable t) {
                Toast.makeText(context, ErrorUtils.getMessage(context, t), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
