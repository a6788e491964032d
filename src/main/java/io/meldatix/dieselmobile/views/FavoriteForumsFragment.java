/*
 * Lists the forums saved as favorites in the local Realm store, inside MainActivity.
 * FavoriteForumsPresenter loads them on every resume and on pull-to-refresh, and it drives the
 * view through the FavoriteForumsInterface callbacks. showForums builds a new adapter on each
 * load, a swipe on a row deletes that forum from Realm, and the options menu adds a topic search
 * box. The presenter is created in onViewCreated, so the refresh listener and onResume depend on
 * the view having been created first.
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
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.FavoriteForumsAdapter;
import io.meldatix.dieselmobile.interfaces.FavoriteForumsInterface;
import io.meldatix.dieselmobile.models.RealmForumModel;
import io.meldatix.dieselmobile.presenters.FavoriteForumsPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.SwipeToDeleteCallback;
import io.realm.Realm;
import io.realm.RealmResults;

public class FavoriteForumsFragment extends Fragment implements FavoriteForumsInterface {

    MainActivity activity;
    TextView errorMessage;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeToRefresh;
    RecyclerView recyclerView;

    FavoriteForumsAdapter adapter;
    FavoriteForumsPresenter presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast means the fragment must be hosted by MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity) getActivity();
        Analytics.openView(activity, getClass().getSimpleName());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        swipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefreshSwipeLayout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setBackgroundResource(R.color.list_background_dark);

        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.getForums();
            }
        });

        // Created after the refresh listener is set; this works because the listener only uses the
        // presenter when the user pulls, which comes later.
        presenter = new FavoriteForumsPresenter(activity, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the options menu and reloads the favorites on every resume, so the list is
        // current when the user comes back from a forum.
        setHasOptionsMenu(true);
        activity.toolbar.setTitle(R.string.favorites);
        presenter.getForums();
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showErrorMessage(CharSequence message) {
        errorMessage.setText(message);
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    @Override
    public void setRecyclerViewVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSwipeToRefreshEnabled(boolean enable) {
        swipeToRefresh.setEnabled(enable);
    }

    @Override
    public void setSwipeToRefreshRefreshing(boolean refreshing) {
        swipeToRefresh.setRefreshing(refreshing);
    }

    @Override
    public void showForums(final RealmResults<RealmForumModel> forums) {
        // Each load replaces the adapter; tapping a row opens ForumActivity with that forum's id
        // and title.
        adapter = new FavoriteForumsAdapter(forums, new FavoriteForumsAdapter.Callback() {
            @Override
            public void onClick(RealmForumModel forum) {
                startActivity(ForumActivity.newInstance(activity, forum.id, forum.title));
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        addSwipeToDelete();
    }

    /**
     * Attaches a swipe gesture to the list and passes the swiped row's adapter position to
     * deleteFavoriteItem.
     */
    void addSwipeToDelete() {
        SwipeToDeleteCallback swipeHandler = new SwipeToDeleteCallback(activity, getResources()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                deleteFavoriteItem(viewHolder.getAdapterPosition());
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeHandler);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Finds the stored forum by the id of the row at position and deletes it inside a Realm
     * transaction. findFirst gives null when no such row exists, and the null check turns that
     * case into a no-op. executeTransaction finishes before the adapter is notified, and when no
     * rows remain the presenter loads again.
     */
    void deleteFavoriteItem(final int position) {
        Realm.getDefaultInstance().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmForumModel item = Realm.getDefaultInstance()
                        .where(RealmForumModel.class)
                        .equalTo("id", adapter.getItem(position).id)
                        .findFirst();

                if (item != null) {
                    item.deleteFromRealm();
                }
            }
        });

        adapter.notifyItemRemoved(position);

        if (adapter.getItemCount() == 0) {
            presenter.getForums();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_sections, menu);
        menu.findItem(R.id.favorites).setVisible(false);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A non-empty query opens topic search results and returns true to mark it
                // handled; an empty query returns false and leaves the default handling in place.
                if (!query.isEmpty()) {
                    SearchResultActivity.searchTopics(activity, query);
                    return true;
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // Hides the "main" item while the search view is attached to the window and shows it again
        // when the view detaches.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                menu.findItem(R.id.main).setVisible(false);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                menu.findItem(R.id.main).setVisible(true);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }
}
