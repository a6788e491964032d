/*
 * One user's topics or posts in a paged list, on the layout that SearchResultActivity shares. The
 * static starters put the username (the logged-in user's for "my" lists) and whether topics or
 * posts are listed. Topics come from UserTopicsPresenter into a ForumAdapter and open
 * TopicActivity; posts come from UserPostsPresenter into a TopicAdapter, and a tapped post opens
 * its topic at the page that holds it.
 */
package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.ForumAdapter;
import io.meldatix.dieselmobile.adapters.TopicAdapter;
import io.meldatix.dieselmobile.adapters.items.BasePaginationItem;
import io.meldatix.dieselmobile.interfaces.BasePaginationInterface;
import io.meldatix.dieselmobile.models.BaseModel;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.TopicModel;
import io.meldatix.dieselmobile.presenters.UserPostsPresenter;
import io.meldatix.dieselmobile.presenters.UserTopicsPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.DataStorage;

public class UserActionsActivity extends BaseActivity implements BasePaginationInterface {

    public static final int Topics = 0;
    public static final int Posts = 1;

    int type;
    String username;

    Toolbar toolbar;
    ProgressBar progressBar;
    TextView errorMessage;
    SwipyRefreshLayout swipeToRefresh;
    RecyclerView recyclerView;

    /**
     * Only the one for this screen's type is created.
     */
    UserTopicsPresenter topicsPresenter;
    UserPostsPresenter postsPresenter;
    TopicAdapter topicAdapter;

    public static void showMyPosts(Context context) {
        showUserPosts(context, DataStorage.get().username);
    }

    public static void showMyTopics(Context context) {
        showUserTopics(context, DataStorage.get().username);
    }

    public static void showUserPosts(Context context, String username) {
        context.startActivity(new Intent(context, UserActionsActivity.class)
                .putExtra("type", Posts)
                .putExtra("username", username));
    }

    public static void showUserTopics(Context context, String username) {
        context.startActivity(new Intent(context, UserActionsActivity.class)
                .putExtra("type", Topics)
                .putExtra("username", username));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_actions);

        type = getIntent().getIntExtra("type", Topics);
        username = getIntent().getStringExtra("username");
        boolean mine = DataStorage.authorIsMe(username);
        Analytics.openView(this, type == Posts ? "User Posts" : "User Topics");

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        if (type == Posts) {
            toolbar.setTitle(mine ? getString(R.string.my_posts) : getString(R.string.user_posts_title, username));
        } else {
            toolbar.setTitle(mine ? getString(R.string.my_topics) : getString(R.string.user_topics_title, username));
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        progressBar = findViewById(R.id.progressBar);
        errorMessage = findViewById(R.id.errorMessage);
        swipeToRefresh = findViewById(R.id.swipeToRefresh);
        recyclerView = findViewById(R.id.recyclerView);

        if (type == Posts) {
            recyclerView.setBackgroundResource(R.color.list_background_light);
            topicAdapter = new TopicAdapter(this, 0, 0, true, false, true, new TopicAdapter.CallBack() {
                @Override
                public void onItemClick(BasePaginationItem<PostModel> item) {
                    postsPresenter.findPostPosition(item.value.getForumId(), item.value.pid, item.value.topic_title, item.value.topic_posts);
                }

                @Override
                public void onEditCommentClicked(int position, int page, PostModel postModel) {

                }

                @Override
                public void onDeleteOptionClicked(int page, int position, int pid) {

                }

                @Override
                public void onServiceButtonClicked(String url) {

                }
            });
            postsPresenter = new UserPostsPresenter(this, username, recyclerView, new LinearLayoutManager(this), topicAdapter, this, swipeToRefresh);
            postsPresenter.loadFirstPage();
        } else {
            recyclerView.setBackgroundResource(R.color.list_background_dark);
            topicsPresenter = new UserTopicsPresenter(this, username, recyclerView, new LinearLayoutManager(this), new ForumAdapter(true, new ForumAdapter.CallBack() {
                @Override
                public void onItemClick(BaseModel model) {
                    if (model instanceof TopicModel) {
                        startActivity(TopicActivity.newTopicInstance(UserActionsActivity.this, ((TopicModel) model).getForumId(), model.id, model.title, ((TopicModel) model).posts));
                    }
                }

                @Override
                public void showLastMessage(BaseModel model) {
                    if (model instanceof TopicModel) {
                        startActivity(TopicActivity.newTopicInstance(UserActionsActivity.this, ((TopicModel) model).getForumId(), model.id, model.title, ((TopicModel) model).posts, ((TopicModel) model).posts + 1));
                    }
                }
            }), this, swipeToRefresh);
            topicsPresenter.loadFirstPage();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (topicAdapter != null) {
            topicAdapter.startAnimateEmojiSpan(recyclerView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (topicAdapter != null) {
            topicAdapter.stopAnimateEmojiSpan(recyclerView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void itemsCountChanged(int count) {

    }

    @Override
    public void setRecyclerViewVisible(boolean value) {
        recyclerView.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSwipeToRefreshEnabled(boolean value) {
        swipeToRefresh.setEnabled(value);
    }

    @Override
    public void setSwipeToRefreshRefreshing(boolean value) {
        swipeToRefresh.setRefreshing(value);
    }

    @Override
    public void setProgressBarVisible(boolean value) {
        progressBar.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showErrorMessage(CharSequence value) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(value);
        // The text ends with a link that loads the page again.
        errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }
}
