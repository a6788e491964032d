/*
 * Lists the topics the user subscribes to, as one page inside MySubscribesActivity. The fragment
 * creates no data itself. onViewCreated builds a SubscribedTopicsPresenter around the
 * RecyclerView, a linear layout manager and an adapter. The presenter then controls progress,
 * error text, list visibility and swipe-refresh through the BaseListInterface methods. Topics are
 * reloaded on every resume and on pull-to-refresh. Adapter callbacks open TopicActivity, either
 * plainly or with an extra position argument for the last message.
 */
package io.meldatix.dieselmobile.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.SubscribedTopicsAdapter;
import io.meldatix.dieselmobile.interfaces.BaseListInterface;
import io.meldatix.dieselmobile.models.TopicModel;
import io.meldatix.dieselmobile.presenters.SubscribedTopicsPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

public class SubscribedTopicsFragment extends Fragment implements BaseListInterface {

    /**
     * Cast in onCreate, so this fragment must be hosted by MySubscribesActivity.
     */
    MySubscribesActivity activity;

    RecyclerView recyclerView;
    SubscribedTopicsPresenter presenter;

    TextView errorMessage;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeToRefresh;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MySubscribesActivity) getActivity();
        Analytics.openView(activity, "SubscribedTopicsFragment");
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        errorMessage = view.findViewById(R.id.errorMessage);
        progressBar = view.findViewById(R.id.progressBar);
        swipeToRefresh = view.findViewById(R.id.swipeToRefreshSwipeLayout);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setBackgroundResource(R.color.list_background_dark);

        // presenter is read when the refresh fires, and it is assigned just below in the same
        // method.
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                presenter.getTopics();
            }
        });

        // Built after the views are found, because the presenter takes the RecyclerView. onResume
        // can then always call getTopics.
        presenter = new SubscribedTopicsPresenter(activity, recyclerView, new LinearLayoutManager(activity),
                new SubscribedTopicsAdapter(new SubscribedTopicsAdapter.Callback() {
                    @Override public void onClick(TopicModel topic) {
                        // Opens the topic with its forum id, id, title and post count. Both
                        // launches use request code 847.
                        startActivityForResult(TopicActivity.newTopicInstance(activity, topic.getForumId(), topic.id, topic.title, topic.posts), 847);
                    }
                    @Override public void showLastMessage(TopicModel topic) {
                        // Differs from onClick only by a trailing topic.posts + 1 argument. For
                        // example, a topic with 40 posts passes 41.
                        startActivityForResult(TopicActivity.newTopicInstance(activity, topic.getForumId(), topic.id, topic.title, topic.posts, topic.posts + 1), 847);
                    }
                }), this);

    }

    @Override public void onResume() {
        super.onResume();
        // Reloading on every resume also refreshes the list after returning from TopicActivity.
        presenter.getTopics();
    }

    @Override public void setProgressBarVisible(boolean isVisible) {
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override public void showErrorMessage(CharSequence errorText) {
        errorMessage.setText(errorText);
        errorMessage.setVisibility(View.VISIBLE);
    }

    @Override public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    @Override public void setRecyclerViewVisible(boolean isVisible) {
        recyclerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override public void setSwipeToRefreshEnabled(boolean isEnabled) {
        swipeToRefresh.setEnabled(isEnabled);
    }

    @Override public void setSwipeToRefreshRefreshing(boolean isRefreshing) {
        swipeToRefresh.setRefreshing(isRefreshing);
    }
}
