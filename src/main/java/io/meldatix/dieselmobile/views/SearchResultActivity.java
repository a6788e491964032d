/*
 * Shows the results of a topic or post search in a list, choosing between two presenters and two
 * adapters by the search type carried in the launching intent. The static starters pack
 * searchType, query, id and, for field searches, a parcelable list of fields. onCreate reads these
 * back, sets up the toolbar and views, builds the matching adapter and presenter, then asks that
 * presenter for page 1. The presenter drives the screen through the ResultInterface methods,
 * switching the list, progress bar, pull-to-refresh and error text on and off. Tapping a result
 * opens AnnounceActivity or TopicActivity; for posts, ApiClient first looks up the topic and page
 * that hold the post.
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
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.ForumAdapter;
import io.meldatix.dieselmobile.adapters.TopicAdapter;
import io.meldatix.dieselmobile.adapters.items.BasePaginationItem;
import io.meldatix.dieselmobile.interfaces.ResultInterface;
import io.meldatix.dieselmobile.models.AnnounceModel;
import io.meldatix.dieselmobile.models.BaseModel;
import io.meldatix.dieselmobile.models.ImportantModel;
import io.meldatix.dieselmobile.models.PostModel;
import io.meldatix.dieselmobile.models.SearchField;
import io.meldatix.dieselmobile.models.TopicModel;
import io.meldatix.dieselmobile.models.requests.FindPostPageRequest;
import io.meldatix.dieselmobile.models.responses.FindPostPageResponse;
import io.meldatix.dieselmobile.presenters.SearchPostsResultPresenter;
import io.meldatix.dieselmobile.presenters.SearchTopicsResultPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

public class SearchResultActivity extends BaseActivity implements ResultInterface {

    //search types
    public static final int SearchTopics = 0;
    public static final int SearchPostsInForum = 1;
    public static final int SearchPostsInTopic = 2;
    public static final int SearchPostsWithFields = 3;

    ProgressBar progressBar;

    TextView errorMessage;

    SwipyRefreshLayout swipeToRefresh;

    RecyclerView recyclerView;

    /**
     * Filled from the intent extras in onCreate. An intent with extras but no "id" gives -1; an
     * intent with no extras at all leaves searchType at 0 (SearchTopics), id at 0 and query null.
     */
    int searchType;
    String query;
    int id;

    Toolbar toolbar;

    /**
     * Each instance creates only one of these, chosen by searchType in onCreate; the other stays
     * null, and loadFirstPage picks the same one again.
     */
    SearchTopicsResultPresenter searchTopicsResultPresenter;
    SearchPostsResultPresenter searchPostsResultPresenter;

    /**
     * forumAdapter exists only for topic searches and topicAdapter only for post searches, which
     * is why setHighlightWords, onResume and onPause check both for null.
     */
    ForumAdapter forumAdapter;
    TopicAdapter topicAdapter;

    /**
     * Sends -1 as the id, the same value onCreate falls back to when the extra is missing.
     */
    public static void searchTopics(Context context, String query) {
        context.startActivity(new Intent(context, SearchResultActivity.class)
                .putExtra("searchType", SearchTopics)
                .putExtra("query", query)
                .putExtra("id", -1));
    }

    public static void searchTopics(Context context, String query, int id) {
        context.startActivity(new Intent(context, SearchResultActivity.class)
                .putExtra("searchType", SearchTopics)
                .putExtra("query", query)
                .putExtra("id", id));
    }

    public static void searchPostsInForum(Context context, String query, int id) {
        context.startActivity(new Intent(context, SearchResultActivity.class)
                .putExtra("searchType", SearchPostsInForum)
                .putExtra("query", query)
                .putExtra("id", id));
    }

    public static void searchPostsInTopic(Context context, String query, int id) {
        context.startActivity(new Intent(context, SearchResultActivity.class)
                .putExtra("searchType", SearchPostsInTopic)
                .putExtra("query", query)
                .putExtra("id", id));
    }

    /**
     * Only this starter adds "fields". For the other types, getParcelableArrayList finds no such
     * key and returns null, so fields becomes null instead of staying an empty list.
     */
    public static void searchPostsWithFields(Context context, String query, int id, ArrayList<SearchField> fields) {
        context.startActivity(new Intent(context, SearchResultActivity.class)
                .putExtra("searchType", SearchPostsWithFields)
                .putExtra("query", query)
                .putExtra("id", id)
                .putParcelableArrayListExtra("fields", fields));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_actions);

        ArrayList<SearchField> fields = new ArrayList<>();

        if (getIntent().getExtras() != null) {
            searchType = getIntent().getExtras().getInt("searchType", SearchTopics);
            query = getIntent().getExtras().getString("query", "");
            id = getIntent().getExtras().getInt("id", -1);

            fields = getIntent().getExtras().getParcelableArrayList("fields");
        }
        // sendAnalyticsData reads searchType, so it has to run after the extras are read.
        sendAnalyticsData();

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(R.string.search_results);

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

        // A searchType outside 0 to 3 builds no presenter, and loadFirstPage then loads nothing.
        switch (searchType) {

            case SearchTopics:
                recyclerView.setBackgroundResource(R.color.list_background_dark);
                // The adapter is assigned to forumAdapter inside the constructor call so that
                // setHighlightWords can reach it later.
                searchTopicsResultPresenter = new SearchTopicsResultPresenter(this, id, query, recyclerView, new LinearLayoutManager(this), forumAdapter = new ForumAdapter(true, query, new ForumAdapter.CallBack() {
                    @Override
                    public void onItemClick(BaseModel model) {
                        // Each model kind opens its own screen. All branches use request code 847,
                        // so returned results cannot be told apart by that code.
                        if (model instanceof AnnounceModel) {
                            startActivityForResult(AnnounceActivity.newInstance(SearchResultActivity.this, model.id, model.title, ((AnnounceModel) model).author_avatar, ((AnnounceModel) model).author_name, ((AnnounceModel) model).start_date), 847);
                        } else if (model instanceof ImportantModel) {
                            startActivityForResult(TopicActivity.newImportantInstance(SearchResultActivity.this, model.id, model.title, ((ImportantModel) model).posts), 847);
                        } else if (model instanceof TopicModel) {
                            // Plain topics are opened with this screen's query, so TopicActivity
                            // receives the search words.
                            startActivityForResult(TopicActivity.newSearchResultInstance(SearchResultActivity.this, ((TopicModel) model).getForumId(), model.id, model.title, ((TopicModel) model).posts, SearchResultActivity.this.query), 847);
                        }
                    }

                    @Override
                    public void showLastMessage(BaseModel model) {
                        if (model instanceof TopicModel) {
                            // Passes posts + 1 as the last argument. For example, a topic with 12
                            // posts is opened with 12 and 13.
                            startActivityForResult(TopicActivity.newTopicInstance(SearchResultActivity.this, ((TopicModel) model).getForumId(), model.id, model.title, ((TopicModel) model).posts, ((TopicModel) model).posts + 1), 847);
                        }
                    }
                }), this, swipeToRefresh);
                break;

            case SearchPostsInForum:
            case SearchPostsInTopic:
            case SearchPostsWithFields:
                recyclerView.setBackgroundResource(R.color.list_background_light);
                // The edit, delete and service-button callbacks below are empty, so those actions
                // do nothing from the search results.
                topicAdapter = new TopicAdapter(this, 0, 0, true, false, true, new TopicAdapter.CallBack() {
                    @Override
                    public void onItemClick(BasePaginationItem<PostModel> item) {
                        // Turns a post id into its topic id and page number. It sends the page
                        // size from DataStorage so the server counts pages by the same size the
                        // app uses.
                        ApiClient.instance.findPostPage(item.value.pid, new FindPostPageRequest(DataStorage.shared.itemsOnPageCount), new retrofit2.Callback<FindPostPageResponse>() {
                            @Override
                            public void onResponse(Call<FindPostPageResponse> call, Response<FindPostPageResponse> response) {
                                if (response.isSuccessful()) {
                                    // An HTTP success whose body reports success false opens
                                    // nothing.
                                    if (response.body().success) {
                                        startActivityForResult(TopicActivity.newSearchResultInstance(SearchResultActivity.this, response.body().topic_id, response.body().page, SearchResultActivity.this.query), 847);
                                    }

                                } else {
                                    // Replies that are not 2xx go to ErrorUtils.checkResponse
                                    // together with this callback and call. Both token outcomes
                                    // are ignored here.
                                    ErrorUtils.checkResponse(SearchResultActivity.this, false, this, call, response, new ErrorUtils.CheckResponseCallback() {
                                        @Override
                                        public void tokenIsValid(String TAG) {

                                        }

                                        @Override
                                        public void tokenIsInvalid() {

                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFailure(Call<FindPostPageResponse> call, Throwable t) {
                                Toast.makeText(SearchResultActivity.this, ErrorUtils.getMessage(SearchResultActivity.this, t), Toast.LENGTH_SHORT).show();
                            }
                        });

                    }

                    @Override
                    public void onEditCommentClicked(int pid, int position, PostModel postModel) {

                    }

                    @Override
                    public void onDeleteOptionClicked(int pid, int reason, int position) {

                    }

                    @Override
                    public void onServiceButtonClicked(String url) {

                    }
                });
                // All three post search types share one presenter; searchType and fields tell
                // it which search to run.
                searchPostsResultPresenter = new SearchPostsResultPresenter(this, searchType, id, query, recyclerView, new LinearLayoutManager(this), topicAdapter, this, swipeToRefresh, fields);
                break;
        }

        // Has to come after the switch, because it calls the presenter built there.
        loadFirstPage();
    }

    @Override
    public void itemsCountChanged(int count) {

    }

    /**
     * Forwards the words to whichever adapter exists; only one of the two is non-null in any
     * instance.
     */
    @Override
    public void setHighlightWords(String query) {
        if (topicAdapter != null){
            topicAdapter.setHighlight(query);
        }
        if (forumAdapter != null){
            forumAdapter.setHightlight(query);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the post adapter animates emoji. The animation starts here and stops in onPause, so
        // it runs only while the screen is in the foreground.
        if (topicAdapter != null && recyclerView != null){
            topicAdapter.startAnimateEmojiSpan(recyclerView);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (topicAdapter != null && recyclerView != null){
            topicAdapter.stopAnimateEmojiSpan(recyclerView);
        }
    }

    /**
     * Requests page 1, with 0 as the second argument, from the same presenter that onCreate built
     * for this searchType.
     */
    private void loadFirstPage() {
        switch (searchType) {
            case SearchTopics:
                searchTopicsResultPresenter.loadPage(1, 0);
                break;

            case SearchPostsInForum:
            case SearchPostsInTopic:
            case SearchPostsWithFields:
                searchPostsResultPresenter.loadPage(1, 0);
                break;
        }
    }

    /**
     * Any type other than the two named post searches is reported under the default label "Search
     * Topics".
     */
    void sendAnalyticsData() {
        String action = "Search Topics";
        if (searchType == SearchPostsInForum) {
            action = "Search Posts In Forum";
        } else if (searchType == SearchPostsInTopic) {
            action = "Search Posts In Topic";
        }
        Analytics.openView(this, action);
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
        errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen, and the item is still passed on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the shared DataStorage query, so later readers of DataStorage.get().query find it
     * empty once this screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataStorage.get().query = "";
    }
}
