/*
 * The mail tab of MainActivity: the conversations of the logged-in user, loaded by MailPresenter
 * each time the tab comes to the front, so the unread marks and the tab's badge follow what was
 * read elsewhere. The toolbar search filters the conversations and finds users on the server; a
 * found user's button opens a new private message to them. "New message" opens the user search.
 * A conversation opens in MailMessagesActivity.
 */
package io.meldatix.dieselmobile.views;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.MailAdapter;
import io.meldatix.dieselmobile.interfaces.MailInterface;
import io.meldatix.dieselmobile.models.MailModel;
import io.meldatix.dieselmobile.models.UserModel;
import io.meldatix.dieselmobile.presenters.MailPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

public class MailFragment extends Fragment implements MailInterface, MailAdapter.OnItemClickListener {

    MainActivity activity;

    RecyclerView recyclerView;
    SwipeRefreshLayout swipeToRefresh;
    ProgressBar progressBar;
    TextView errorMessage;

    MailPresenter presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Analytics.openView(activity, "Mail");
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeToRefresh = view.findViewById(R.id.swipeToRefreshSwipeLayout);
        progressBar = view.findViewById(R.id.progressBar);
        errorMessage = view.findViewById(R.id.errorMessage);

        recyclerView.setBackgroundResource(R.color.list_background_light);
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.getMail();
            }
        });
        presenter = new MailPresenter(activity, recyclerView, new LinearLayoutManager(activity),
                new MailAdapter(activity, this), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.updateBottomTabBar(R.id.menu_mail);
        activity.toolbar.setTitle(R.string.main_tab_mail);
        setHasOptionsMenu(true);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setHomeButtonEnabled(false);
        }
        presenter.getMail();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_mail_list, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                presenter.filter(newText);
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_message) {
            startActivity(UserSearchActivity.newInstance(activity));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // MailAdapter.OnItemClickListener

    @Override
    public void onUserClick(UserModel model) {
        startActivity(ExtendedCommentActivity.newPrivateMessageInstance(activity, model.name, model.avatar));
    }

    @Override
    public void onMessageClick(MailModel model) {
        startActivity(MailMessagesActivity.newInstance(activity, model.id, model.title));
    }

    // MailInterface

    @Override
    public void setSwipeToRefreshEnabled(boolean enabled) {
        swipeToRefresh.setEnabled(enabled);
    }

    @Override
    public void setSwipeToRefreshRefreshing(boolean refreshing) {
        swipeToRefresh.setRefreshing(refreshing);
    }

    @Override
    public void setRecyclerViewVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showErrorMessage(String message) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
        errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    @Override
    public void updateBadge() {
        activity.updateMailBadge();
    }
}
