/*
 * Presenter for one forum topic screen. It loads the topic's posts page by page through the
 * pagination base class and runs the topic's write actions against ApiClient: commenting, deleting
 * the topic or a comment, and subscribing. Results go back to the screen through TopicInterface.
 * Each request is kept in its own Call field so onDestroy can cancel it. The page callback stores
 * the title, writes the comment permission into DataStorage.shared and fills the firstPost cache.
 * getFirstPost either serves that cache or fetches a one-post slice. A response counts as a
 * success only when it is HTTP-successful and its body's success flag is set.
 */
package io.meldatix.dieselmobile.presenters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import io.meldatix.dieselmobile.BuildConfig;
import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.BasePaginationAdapter;
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.interfaces.TopicInterface;
import io.meldatix.dieselmobile.models.CommentModel;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.requests.GetTopicRequest;
import io.meldatix.dieselmobile.models.responses.BaseErrorResponse;
import io.meldatix.dieselmobile.models.responses.CommentResponse;
import io.meldatix.dieselmobile.models.responses.SubscriptionResponse;
import io.meldatix.dieselmobile.models.responses.TopicResponse;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;
import io.meldatix.dieselmobile.views.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fixed to one topic through topicId; every request below is made for that topic.
 */
public class TopicPresenter extends BasePaginationPresenter<PostModel> {

    private Context context;
    private int forumId;
    private int topicId;
    /**
     * Title from the latest successful page response; stays null until one arrives, and share then
     * sends only the link.
     */
    private String title;
    /**
     * Cache of the topic's first post. It is written by onLoadPage on a page-1/position-0 load, or
     * by getFirstPost. It stays null while no successful response with at least one post has
     * arrived.
     */
    private PostModel firstPost;
    /**
     * Each page load overwrites this field, so onDestroy can cancel only the most recent page
     * request.
     */
    private Call<TopicResponse> topicCall;
    /**
     * Holds only the latest first-post request; repeated getFirstPost calls on an empty cache each
     * start a new request.
     */
    private Call<TopicResponse> firstPostCall;
    private Call<CommentResponse> deleteTopicCall;
    private Call<CommentResponse> sendCommentCall;
    private Call<CommentResponse> deleteCommentCall;
    private Call<SubscriptionResponse> subscriptionCall;
    private Call<BaseErrorResponse> subscribeCall;
    private Call<BaseErrorResponse> unsubscribeCall;
    private BasePaginationAdapter<PostModel> adapter;
    private TopicInterface viewInterface;

    /**
     * Swipe-to-refresh starts disabled and is first enabled when a page response arrives.
     */
    public TopicPresenter(Context context, int forumId, int topicId, RecyclerView recyclerView, LinearLayoutManager layoutManager,
                          final BasePaginationAdapter<PostModel> adapter, TopicInterface viewInterface, SwipyRefreshLayout refreshLayout) {
        super(recyclerView, layoutManager, adapter, viewInterface, refreshLayout);
        this.context = context;
        this.forumId = forumId;
        this.topicId = topicId;
        this.adapter = adapter;
        this.viewInterface = viewInterface;
        setEndListMessage(context.getString(R.string.no_other_posts));
        viewInterface.setSwipeToRefreshEnabled(false);
    }

    /**
     * pageMode 0 is the mode that shows the full-screen progress bar, hides the error view and
     * switches the comment bar by permission; other modes skip those steps.
     */
    public void onLoadPage(final int page, final int position, final int pageMode) {
        super.onLoadPage(page, position, pageMode);

        if (pageMode == 0) {
            viewInterface.setSwipeToRefreshEnabled(false);
            viewInterface.setProgressBarVisible(true);
            viewInterface.hideErrorMessage();
        }

        // Offset counts items from the topic start. With itemsOnPageCount 20, page 3 and position
        // 5, the offset is 2*20+5 = 45.
        int offset = (page - 1) * DataStorage.shared.itemsOnPageCount + position; // для пейджинации
        // The count asks only for the rest of the page. In the same example it is 20-5 = 15, so
        // items 45 to 59 are fetched. A position larger than itemsOnPageCount would make the count
        // negative.
        GetTopicRequest request = new GetTopicRequest(offset, DataStorage.shared.itemsOnPageCount - position);

        topicCall = ApiClient.instance.getTopic(topicId, request, new Callback<TopicResponse>() {
            @Override
            public void onResponse(@NonNull Call<TopicResponse> call, @NonNull Response<TopicResponse> response) {
                // These reset for every response, successful or not, so the refresh gesture works
                // again after the first answer.
                viewInterface.setSwipeToRefreshRefreshing(false);
                viewInterface.setSwipeToRefreshEnabled(true);
                viewInterface.setProgressBarVisible(false);

                // body() is read without a null check once isSuccessful() holds.
                if (response.isSuccessful() && response.body().success) {

                    title = response.body().title;
                    viewInterface.setTitle(title);

                    // Written to shared storage rather than to this presenter, so any reader of
                    // DataStorage.shared sees the permission of the topic loaded last.
                    DataStorage.shared.isCanComment = response.body().can_comment;
                    viewInterface.setAuthorName(response.body().author_name);

                    List<PostModel> list = new ArrayList<>();
                    if (response.body().posts != null) {
                        for (int i = 0; i < response.body().posts.size(); i++) {
                            PostModel model = response.body().posts.get(i);
                            // The index passed is i within this response, not the item's position
                            // in the page, so with position 5 the first parsed post still gets
                            // index 0.
                            model.post_content = PostModel.parsePostContent(model.post_content, page, i, response.body().title);
                            list.add(model);
                        }
                    }

                    // Only page 1 from position 0 starts at offset 0, so only there is the first
                    // list item the topic's first post. Any other load, or an empty page 1, falls
                    // back to a separate request with no callback, which just fills the firstPost
                    // cache for later callers.
                    if (page == 1 && position == 0 && !list.isEmpty()) {
                        firstPost = list.get(0);
                    } else {
                        getFirstPost(null);
                    }

                    // firstPost is settled before the list goes to the base class, so code
                    // reacting to the page can already read it when the page started at offset 0.
                    onPageLoaded(page, pageMode, list);

                    // Later-page loads update isCanComment but leave the comment and blocked bars
                    // as the first load set them.
                    if (pageMode == 0) {
                        if (response.body().can_comment) {
                            viewInterface.setCommentLayoutVisible(true);
                            viewInterface.setCommentBlockedLayoutVisible(false);
                        } else {
                            viewInterface.setCommentLayoutVisible(false);
                            viewInterface.setCommentBlockedLayoutVisible(true);
                        }
                    }

                } else {
                    // Read and check errors pass false as the second flag, while the write actions
                    // below pass true. An invalid token adds nothing here beyond what
                    // checkResponse itself does.
                    ErrorUtils.checkResponse(context, false, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String error) {
                            onPageError(page, pageMode, error);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }

            }

            @Override
            public void onFailure(@NonNull Call<TopicResponse> call, @NonNull Throwable t) {
                // A call cancelled by onDestroy no longer has a view to report to.
                if (call.isCanceled()) return;
                onPageError(page, pageMode, ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Only forwards to the base class.
     */
    public void onPageError(int page, int pageMode, String error, String errorText) {
        super.onPageError(page, pageMode, error, errorText);
    }

    /**
     * With title "Engine" and topicId 42 the shared text is "Engine", a newline, then
     * shareTopicBase followed by "42".
     */
    public void share() {
        String urlToShare = BuildConfig.shareTopicBase + topicId;
        if (title != null && !title.isEmpty())
            urlToShare = title + "\n" + urlToShare;

        // ACTION_SEND with text/plain lets Android offer every app that accepts shared plain text.
        Intent sendIntent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, urlToShare);
        context.startActivity(sendIntent);
    }

    /**
     * With a cached post the callback runs at once, in the caller's thread. Otherwise a request
     * for the single item at offset 0 is made and the callback runs when it answers. A null
     * callback only fills the cache.
     */
    public void getFirstPost(final GetFirstPostCallback callback) {
        if (firstPost != null) {
            if (callback != null) callback.gotFirstPost(firstPost);
        } else {
            int offset = 0;
            GetTopicRequest request = new GetTopicRequest(offset, 1);

            firstPostCall = ApiClient.instance.getTopic(topicId, request, new Callback<TopicResponse>() {
                @SuppressWarnings("ConstantConditions")
                @Override
                public void onResponse(@NonNull Call<TopicResponse> call, @NonNull Response<TopicResponse> response) {
                    if (response.isSuccessful() && response.body().success) {
                        List<PostModel> list = new ArrayList<>();
                        if (response.body().posts != null) {
                            for (int i = 0; i < response.body().posts.size(); i++) {
                                PostModel model = response.body().posts.get(i);
                                // Parsed as page 1 with the same index-and-title arguments as
                                // onLoadPage, so the cached post matches one loaded through the
                                // list.
                                model.post_content = PostModel.parsePostContent(model.post_content, 1, i, response.body().title);
                                list.add(model);
                            }
                        }

                        // An empty post list leaves firstPost null, and gotFirstPost then receives
                        // null.
                        if (!list.isEmpty()) firstPost = list.get(0);

                        if (callback != null) callback.gotFirstPost(firstPost);

                    } else {
                        // Error responses go straight to the callback here, without the token
                        // check ErrorUtils.checkResponse performs elsewhere.
                        if (callback != null) callback.error(ErrorUtils.getMessage(context, response));
                    }
                }

                @Override
                public void onFailure(@NonNull Call<TopicResponse> call, @NonNull Throwable t) {
                    // A cancelled request reports nothing, so a callback may receive neither
                    // method.
                    if (callback != null && !call.isCanceled()) callback.error(ErrorUtils.getMessage(context, t));
                }
            });
        }
    }

    /**
     * Each getFirstPost call triggers at most one of these two methods.
     */
    public interface GetFirstPostCallback {
        void gotFirstPost(PostModel firstPost);

        void error(String error);
    }

    /**
     * The extend button is disabled until the authorization check answers and is re-enabled on
     * both outcomes. Only an authorized user reaches the create-post screen, with the quote passed
     * on.
     */
    public void showExtendedComment(final String quote) {
        viewInterface.setExtendCommentClickable(false);
        LoginActivity.checkAuthorization(context, new LoginCallback() {
            @Override
            public void userAuthorized() {
                viewInterface.setExtendCommentClickable(true);
                viewInterface.showCreatePost(quote);
            }

            @Override
            public void userNotAuthorized() {
                viewInterface.setExtendCommentClickable(true);
            }
        });
    }

    /**
     * Opens the edit screen for the given post, list position and page. On the authorized path the
     * button is re-enabled only when the user is not authorized.
     */
    public void showExtendedComment(final int currentPosition, final int page, final PostModel post) {
        viewInterface.setExtendCommentClickable(false);
        LoginActivity.checkAuthorization(context, new LoginCallback() {
            @Override
            public void userAuthorized() {
                viewInterface.showEditPost(currentPosition, page, post);
            }

            @Override
            public void userNotAuthorized() {
                viewInterface.setExtendCommentClickable(true);
            }
        });
    }

    /**
     * Analytics is recorded before the request, so failed deletions are counted too.
     */
    public void deleteTopic() {

        Analytics.userAction(context, "Delete Topic");
        Analytics.facebookUserAction(context, "Delete Topic");
        deleteTopicCall = ApiClient.instance.deleteTopic(topicId, new Callback<CommentResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommentResponse> call, @NonNull Response<CommentResponse> response) {
                if (response.isSuccessful() && response.body().success) {
                    viewInterface.showToast(context.getString(R.string.topic_deleted));
                    // The screen closes with RESULT_OK and an extra where "action" is "delete",
                    // which tells the caller what happened.
                    viewInterface.stopActivityWithResult(Activity.RESULT_OK, new Intent().putExtra("action", "delete"));

                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String error) {
                            viewInterface.showToast(error);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(@NonNull Call<CommentResponse> call, Throwable t) {
                // A cancelled request means the screen is gone, so no toast is shown.
                if (call.isCanceled()) return;
                viewInterface.showToast(ErrorUtils.getMessage(context, t));

            }
        });
    }

    /**
     * Analytics is recorded even for an empty comment, since it runs before the check. The check
     * is isEmpty, so text made only of spaces is still sent.
     */
    public void sendComment(String comment) {
        Analytics.userAction(context, "sendCommentTopic");
        if (comment.isEmpty()) {
            viewInterface.showToast(context.getString(R.string.comment_is_empty));
            return;
        }

        // These four controls stay locked while the request is in flight. They are unlocked in
        // onResponse and in any failure except a cancellation.
        viewInterface.setSendCommentVisible(false);
        viewInterface.setCommentEnabled(false);
        viewInterface.setCommentProgressVisible(true);
        viewInterface.setExtendCommentClickable(false);

        // The comment text is the only content sent; both other CommentModel arguments are null.
        sendCommentCall = ApiClient.instance.sendComment(topicId, new CommentModel(comment, null, null), new Callback<CommentResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommentResponse> call, @NonNull Response<CommentResponse> response) {
                viewInterface.setSendCommentVisible(true);
                viewInterface.setCommentEnabled(true);
                viewInterface.setCommentProgressVisible(false);
                viewInterface.setExtendCommentClickable(true);

                if (response.isSuccessful() && response.body().success) {
                    // A premoderated comment is not visible yet, so only a toast is shown.
                    // Otherwise showItem moves the list to the new post at the server-given
                    // postPosition.
                    if (response.body().premoderation)
                        viewInterface.showToast(context.getString(R.string.comment_sent_premoderation));
                    else {
                        showItem(response.body().postPosition);
                    }
                    // The input is cleared on every success, premoderated or not, but kept after
                    // an error so the text can be resent.
                    viewInterface.clearComment();
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String error) {
                            viewInterface.showToast(error);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(@NonNull Call<CommentResponse> call, @NonNull Throwable t) {
                if (call.isCanceled()) return;
                viewInterface.setSendCommentVisible(true);
                viewInterface.setCommentEnabled(true);
                viewInterface.setCommentProgressVisible(false);
                viewInterface.setExtendCommentClickable(true);
                viewInterface.showToast(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * position is the comment's place in the list and is used only to pick where to move
     * afterwards. commentPosition is the value sent to the API.
     */
    public void deleteComment(int position, final int commentPosition) {
        // The target is computed before the request, from the list as it is at that moment.
        final int newPosition = getPreviousPostPosition(position);
        Analytics.userAction(context, "Delete comment");

        deleteCommentCall = ApiClient.instance.deleteComment(commentPosition, new Callback<CommentResponse>() {
            @Override
            public void onResponse(@NonNull Call<CommentResponse> call, @NonNull Response<CommentResponse> response) {
                if (response.isSuccessful() && response.body().success) {
                    // On success the list goes to the post before the deleted one, through the
                    // base class's showItem.
                    showItem(newPosition);
                } else {
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String error) {
                            viewInterface.showToast(error);
                        }

                        @Override
                        public void tokenIsInvalid() {

                        }
                    });
                }
            }

            @Override
            public void onFailure(@NonNull Call<CommentResponse> call, Throwable t) {
                if (call.isCanceled()) return;
                viewInterface.showToast(ErrorUtils.getMessage(context, t));

            }
        });
    }

    /**
     * Sets the subscribe and unsubscribe options so exactly one is visible. Errors only go to the
     * debug log and both options keep their state.
     */
    public void checkSubscription() {
        subscriptionCall = ApiClient.instance.checkSubscriptionToTopic(topicId, new Callback<SubscriptionResponse>() {
            @Override
            public void onResponse(@NonNull Call<SubscriptionResponse> call, @NonNull Response<SubscriptionResponse> response) {
                if (response.isSuccessful() && response.body().success) {
                    if (response.body().subscribed) {
                        viewInterface.setSubscribeOptionVisible(false);
                        viewInterface.setUnsubscribeOptionVisible(true);
                    } else {
                        viewInterface.setSubscribeOptionVisible(true);
                        viewInterface.setUnsubscribeOptionVisible(false);
                    }
                } else {
                    Log.d("TopicPresenter", "checkSubscription error: " + ErrorUtils.getMessage(context, response));
                }
            }

            @Override
            public void onFailure(@NonNull Call<SubscriptionResponse> call, @NonNull Throwable t) {
                // Unlike the other failure handlers, a cancelled call is not filtered out here and
                // is logged too.
                Log.d("TopicPresenter", "checkSubscription error: " + ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * The toast runs on every response. Its text comes from ErrorUtils.getMessage on the response,
     * both on success and on error.
     */
    public void subscribe() {
        Analytics.userAction(context, "Subscribe Topic");
        subscribeCall = ApiClient.instance.subscribeToTopic(topicId, new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(@NonNull Call<BaseErrorResponse> call, @NonNull Response<BaseErrorResponse> response) {
                if (response.isSuccessful() && response.body().success) {
                    viewInterface.setSubscribeOptionVisible(false);
                    viewInterface.setUnsubscribeOptionVisible(true);
                }
                viewInterface.showToast(ErrorUtils.getMessage(context, response));
            }

            @Override
            public void onFailure(@NonNull Call<BaseErrorResponse> call, @NonNull Throwable t) {
                if (call.isCanceled()) return;
                viewInterface.showToast(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Mirrors subscribe. Success shows the subscribe option again and hides the unsubscribe one.
     */
    public void unsubscribe() {
        Analytics.userAction(context, "Unsubscribe Topic");
        unsubscribeCall = ApiClient.instance.unsubscribeFromTopic(topicId, new Callback<BaseErrorResponse>() {
            @Override
            public void onResponse(@NonNull Call<BaseErrorResponse> call, @NonNull Response<BaseErrorResponse> response) {
                if (response.isSuccessful() && response.body().success) {
                    viewInterface.setSubscribeOptionVisible(true);
                    viewInterface.setUnsubscribeOptionVisible(false);
                }
                viewInterface.showToast(ErrorUtils.getMessage(context, response));
            }

            @Override
            public void onFailure(@NonNull Call<BaseErrorResponse> call, @NonNull Throwable t) {
                if (call.isCanceled()) return;
                viewInterface.showToast(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Enqueued calls count as executed at once, so each call is cancelled whatever its state; the
     * failure callbacks ignore a cancelled call.
     */
    public void onDestroy() {
        // A field is still null when its action was never started during this screen's life.
        if (topicCall != null) {
            topicCall.cancel();
        }
        if (firstPostCall != null) {
            firstPostCall.cancel();
        }
        if (deleteTopicCall != null) {
            deleteTopicCall.cancel();
        }
        if (sendCommentCall != null) {
            sendCommentCall.cancel();
        }
        if (deleteCommentCall != null) {
            deleteCommentCall.cancel();
        }
        if (subscriptionCall != null) {
            subscriptionCall.cancel();
        }
        if (subscribeCall != null) {
            subscribeCall.cancel();
        }
        if (unsubscribeCall != null) {
            unsubscribeCall.cancel();
        }
    }
}
