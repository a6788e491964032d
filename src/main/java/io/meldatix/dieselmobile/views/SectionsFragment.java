/*
 * Lists forum sections on the main screen and puts a search box in the toolbar. SectionsPresenter
 * fetches the sections and reports back through SectionsInterface: showSections builds a
 * SectionAdapter, and the other callbacks show or hide the list, progress, refresh and error
 * views. onViewCreated reuses an adapter kept from an earlier view when it has items; otherwise it
 * asks the presenter, and pull-to-refresh asks again. Tapping a forum either sends its redirect
 * URL to CheckUrlActivity or replaces the content with a ForumFragment on the host MainActivity.
 * Submitting a non-empty search opens SearchResultActivity for topics.
 */
package io.meldatix.dieselmobile.views;

import android.app.SearchManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.SectionAdapter;
import io.meldatix.dieselmobile.interfaces.SectionsInterface;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.SectionModel;
import io.meldatix.dieselmobile.presenters.SectionsPresenter;

import java.util.List;

public class SectionsFragment extends Fragment implements SectionsInterface {


    public static final int Sections = 0;
    private static final int CreateTheme = 1;
    MainActivity activity;

    TextView textView;
    TextView errorMessage;

    ProgressBar progressBar;

    RecyclerView recyclerView;

    SwipeRefreshLayout swipeToRefresh;

    /**
     * Kept on the fragment instance rather than the view, so it survives a rebuild of the view and
     * can be attached again in onViewCreated.
     */
    SectionAdapter adapter;
    LinearLayoutManager layoutManager;

    SectionsPresenter presenter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity) getActivity();
        presenter = new SectionsPresenter(activity, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);



        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = view.findViewById(R.id.title);
        errorMessage = view.findViewById(R.id.errorMessage);
        progressBar = view.findViewById(R.id.progressBar);
        swipeToRefresh = view.findViewById(R.id.swipeToRefreshSwipeLayout);
        recyclerView = view.findViewById(R.id.recyclerView);

        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.getSections();
            }
        });

        //setAdapter
        recyclerView.setBackgroundResource(R.color.list_background_light);
        // Reuse path: when the view is rebuilt while this fragment lives on, the earlier adapter
        // is attached to the new RecyclerView and refresh is turned off, so no new request is
        // made. A new LinearLayoutManager is created because a layout manager cannot be shared
        // between RecyclerViews.
        if (adapter != null && !adapter.items.isEmpty()) {
            layoutManager = new LinearLayoutManager(activity);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
            swipeToRefresh.setRefreshing(false);
            swipeToRefresh.setEnabled(false);
        } else {
            // Runs when no adapter exists yet or the existing one is empty.
            presenter.getSections();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // MainActivity also hosts other fragments, such as ForumFragment, so the tab bar, title
        // and up button are reset every time this fragment returns to the front.
        activity.updateBottomTabBar(R.id.menu_forums);
        activity.toolbar.setTitle(R.string.app_name);

        // Setting this on every resume makes the menu rebuild through onCreateOptionsMenu whenever
        // the fragment comes back.
        setHasOptionsMenu(true);

        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    @Override
    public void showSections(List<SectionModel> items) {

        //setAdapter
        adapter = new SectionAdapter(items, new SectionAdapter.Callback() {
            @Override
            public void onClick(ForumModel model) {
                Log.d("sections", "item click " + model.title);
                // Redirecting forums never open a ForumFragment; their URL is handed to
                // CheckUrlActivity.
                if (model.enabled_redirect) {
                    CheckUrlActivity.checkUrl(activity, Uri.parse(model.redirect_url));
                } else {
                    ForumFragment forumFragment = ForumFragment.newInstance(model.id, model.title);
                    activity.replaceFragment(forumFragment, "Forums");
                }
            }

            @Override
            public void smoothScrollBy(final int position) {
                // Waits 300 ms, then scrolls only if position is less than the item count.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("sections", "smoothScrollBy: " + position);
                        if (position < layoutManager.getItemCount()) {
                            layoutManager.scrollToPositionWithOffset(position, 0);
                        }
                    }
                }, 300);
            }
        });
        layoutManager = new LinearLayoutManager(activity);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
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
        // Makes links inside the error text respond to taps.
        errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clears items added earlier by the activity or other fragments before inflating
        // menu_sections.
        menu.clear();
        inflater.inflate(R.menu.menu_sections, menu);
        menu.findItem(R.id.main).setVisible(false);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        // Links the SearchView to the activity's searchable configuration, taken from its
        // component name.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty query returns false, which leaves the SearchView to its default
                // handling instead of opening results.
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
        // Favorites is hidden while the search view is attached to the window and shown again when
        // it is detached.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                menu.findItem(R.id.favorites).setVisible(false);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                menu.findItem(R.id.favorites).setVisible(true);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        }
        return super.onOptionsItemSelected(item);
    }


}
