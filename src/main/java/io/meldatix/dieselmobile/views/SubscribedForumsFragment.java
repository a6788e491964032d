/*
 * Lists the forums the user subscribes to, as one page inside MySubscribesActivity. The fragment
 * only provides views. onViewCreated builds a SubscribedForumsPresenter around the RecyclerView, a
 * linear layout manager and an adapter. The presenter then controls progress, error text, list
 * visibility and swipe-refresh through the BaseListInterface methods. Forums are fetched on every
 * resume and on pull-to-refresh. A tap either follows the forum's redirect URL or opens the forum
 * itself.
 */
package io.meldatix.dieselmobile.views;

import android.net.Uri;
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
import io.meldatix.dieselmobile.adapters.SubscribedForumsAdapter;
import io.meldatix.dieselmobile.interfaces.BaseListInterface;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.presenters.SubscribedForumsPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

public class SubscribedForumsFragment extends Fragment implements BaseListInterface {

    /**
     * Cast in onCreate, so this fragment must be hosted by MySubscribesActivity.
     */
    MySubscribesActivity activity;

    RecyclerView recyclerView;
    SubscribedForumsPresenter presenter;

    TextView errorMessage;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeToRefresh;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MySubscribesActivity) getActivity();
        // The runtime class's simple name is logged as the view name.
        Analytics.openView(activity, this.getClass().getSimpleName());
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

        // presenter is read when the listener fires, not when it is set, so assigning it a few
        // lines later is enough.
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                presenter.getForums();
            }
        });

        // Built here rather than in onCreate because it needs the RecyclerView. onResume runs
        // after onViewCreated, so getForums always has a presenter.
        presenter = new SubscribedForumsPresenter(activity, recyclerView, new LinearLayoutManager(activity),
                new SubscribedForumsAdapter(new SubscribedForumsAdapter.Callback() {
                    @Override public void onClick(ForumModel forum) {
                        // A forum with enabled_redirect goes to CheckUrlActivity with its
                        // redirect_url. Any other forum opens ForumActivity by id and title.
                        if(forum.enabled_redirect){
                            CheckUrlActivity.checkUrl(activity, Uri.parse(forum.redirect_url));
                        }else {
                            startActivity(ForumActivity.newInstance(activity, forum.id, forum.title));
                        }
                    }
                }), this);
    }

    @Override public void onResume() {
        super.onResume();
        presenter.getForums();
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
        // GONE hides the list without keeping its space, unlike the INVISIBLE used in
        // SettingsFragment.
        recyclerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override public void setSwipeToRefreshEnabled(boolean isEnabled) {
        swipeToRefresh.setEnabled(isEnabled);
    }

    @Override public void setSwipeToRefreshRefreshing(boolean isRefreshing) {
        swipeToRefresh.setRefreshing(isRefreshing);
    }
}
