/*
 * The services tab of MainActivity: the list of paid services that ServicesPresenter loads into a
 * ServicesAdapter. A service the app has a screen for (native, ids 1 to 3) opens ServiceInfoActivity
 * for that type; any other service opens its url.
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
import io.meldatix.dieselmobile.adapters.ServicesAdapter;
import io.meldatix.dieselmobile.interfaces.ServicesInterface;
import io.meldatix.dieselmobile.models.ServiceModel;
import io.meldatix.dieselmobile.presenters.ServicesPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

public class ServicesFragment extends Fragment implements ServicesInterface, ServicesAdapter.OnItemClickListener {

    // Hosted by MainActivity only: its toolbar and tab bar are updated on resume.
    MainActivity activity;
    ServicesPresenter presenter;

    SwipeRefreshLayout swipeToRefresh;
    RecyclerView recyclerView;
    TextView errorMessage;
    ProgressBar progressBar;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        Analytics.openView(activity, "Services");
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeToRefresh = view.findViewById(R.id.swipeToRefreshSwipeLayout);
        recyclerView = view.findViewById(R.id.recyclerView);
        errorMessage = view.findViewById(R.id.errorMessage);
        progressBar = view.findViewById(R.id.progressBar);
        recyclerView.setBackgroundResource(R.color.list_background_light);

        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                presenter.getServices();
            }
        });

        // The presenter attaches the adapter and layout manager to the list itself.
        presenter = new ServicesPresenter(activity, recyclerView, new LinearLayoutManager(activity),
                new ServicesAdapter(this), this);
        presenter.getServices();
    }

    @Override public void onResume() {
        super.onResume();
        activity.toolbar.setTitle(R.string.main_tab_services);
        activity.updateBottomTabBar(R.id.menu_services);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    @Override public void onServiceClick(ServiceModel service) {
        if (service.is_native) {
            startActivity(ServiceInfoActivity.newInstance(activity, service.id));
        } else if (service.url != null && !service.url.isEmpty()) {
            CheckUrlActivity.checkUrl(activity, Uri.parse(service.url));
        }
    }

    @Override public void setSwipeToRefreshEnabled(boolean enabled) {
        swipeToRefresh.setEnabled(enabled);
    }

    @Override public void setSwipeToRefreshRefreshing(boolean refreshing) {
        swipeToRefresh.setRefreshing(refreshing);
    }

    @Override public void setRecyclerViewVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override public void showErrorMessage(String message) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }
}
