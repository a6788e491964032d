/*
 * Shows one forum's list of sub-forum, announcement, important and topic items, together with its
 * options menu. onCreate reads the id and title that newInstance stored. onViewCreated binds the
 * views and builds a ForumPresenter around the RecyclerView, the adapter, the swipe layout and
 * this fragment as its ForumInterface, then starts the first load and the subscription and
 * favorite checks. The presenter calls back through the interface setters. The menu setters store
 * flags and invalidate the menu, and onCreateOptionsMenu then rebuilds it from those flags,
 * fetching filter choices from the API. Child screens are started with request codes that
 * onActivityResult handles by reloading the first page.
 */
package io.meldatix.dieselmobile.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.ForumAdapter;
import io.meldatix.dieselmobile.interfaces.ForumInterface;
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.models.AnnounceModel;
import io.meldatix.dieselmobile.models.BaseModel;
import io.meldatix.dieselmobile.models.ForumModel;
import io.meldatix.dieselmobile.models.ImportantModel;
import io.meldatix.dieselmobile.models.TopicModel;
import io.meldatix.dieselmobile.models.requests.FiltersRequest;
import io.meldatix.dieselmobile.models.requests.SortByModel;
import io.meldatix.dieselmobile.models.requests.SortingDirectionModel;
import io.meldatix.dieselmobile.models.requests.TimeIntervalModel;
import io.meldatix.dieselmobile.models.requests.TopicTypeModel;
import io.meldatix.dieselmobile.presenters.ForumPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForumFragment extends Fragment implements ForumInterface {

    /**
     * Menu visibility flags, written only by the ForumInterface setters below and read each time
     * onCreateOptionsMenu rebuilds the menu. They all start false, so those items stay hidden
     * until the presenter reports otherwise.
     */
    boolean can_start_new_theme = false;
    boolean can_refresh = false;
    boolean can_subscribe = false;
    boolean can_unsubscribe = false;
    boolean can_add_to_favorites = false;
    boolean can_remove_from_favorites = false;


    /**
     * Read from the arguments in onCreate, and 0 if the argument is missing. It is passed to the
     * presenter, the filter request and every child screen that needs a forum.
     */
    public int forumId;

    public View view;
    public RecyclerView recyclerView;
    public ProgressBar progressBar;
    TextView textView, errorMessage;
    SwipyRefreshLayout swipeToRefresh;
    public String title;
    ForumPresenter presenter;
    /**
     * The same object as presenter, seen through the PresentView type. Filter menu choices reach
     * the presenter only through this reference.
     */
    PresentView presenterView;

    /**
     * Cached once in onCreate and used by every callback and setter. The cast throws if the host
     * is not an AppCompatActivity.
     */
    AppCompatActivity activity;
    BaseActivity baseActivity;


    /**
     * The argument keys "forum" and "title" are the ones onCreate reads. They differ from the
     * intent key "forumId" used by ForumActivity.
     */
    public static ForumFragment newInstance(int id, String title) {
        Log.d("forumFragment", "newInstance: "+id);
        Bundle bundle = new Bundle();
        bundle.putInt("forum", id);
        bundle.putString("title", title);
        ForumFragment fragment = new ForumFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (AppCompatActivity) getActivity();
        forumId = getArguments().getInt("forum", 0);
        title = getArguments().getString("title", "");
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_new, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        textView = (TextView) view.findViewById(R.id.title);
        errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        swipeToRefresh = (SwipyRefreshLayout) view.findViewById(R.id.swipeToRefresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        Log.d("forumFragment", "presenter: "+forumId);
        // A view created again gets a new presenter; the old one is released first.
        if (presenter != null) {
            presenter.onDestroy();
        }
        // The adapter callback chooses where to go by the runtime type of the clicked item. The
        // order of the instanceof checks matters only if one model type extends another.
        presenter = new ForumPresenter(forumId,
                activity,
                recyclerView,
                new LinearLayoutManager(activity),
                new ForumAdapter(false, new ForumAdapter.CallBack() {
            @Override
            public void onItemClick(BaseModel item) {
                Log.d("forumFragment", " before onItemClick: "+item.id+" "+item.title);
                if (item instanceof ForumModel) {
                    ForumModel content = (ForumModel) item;
                    // A forum item with a redirect opens its URL through CheckUrlActivity. Any
                    // other forum item pushes a new ForumFragment onto the host's back stack under
                    // "Forums". That push nests forums in place instead of starting a new
                    // activity.
                    if (content.enabled_redirect) {
                        CheckUrlActivity.checkUrl(activity, Uri.parse(content.redirect_url));
                        Log.d("forumFragment", " after onItemClick: "+item.id+" "+item.title);
                    }else {
                        ForumFragment forumFragment = ForumFragment.newInstance(item.id, item.title);
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).replaceFragment(forumFragment, "Forums");
                        } else if (activity instanceof ForumActivity) {
                            ((ForumActivity) activity).replaceFragment(forumFragment, "Forums");
                        }
                    }
                } else if (item instanceof AnnounceModel) {
                    AnnounceModel announce = (AnnounceModel) item;
                    // Announcement, important and topic screens all use request code 847. This
                    // lets onActivityResult reload the list when one of them reports an update or
                    // delete.
                    startActivityForResult(
                            AnnounceActivity.newInstance(activity,
                                    item.id,
                                    item.title,
                                    announce.author_avatar,
                                    announce.author_name,
                                    announce.start_date),
                            847);

                } else if (item instanceof ImportantModel) {
                    startActivityForResult(
                            TopicActivity.newImportantInstance(activity, item.id, item.title,
                                    ((ImportantModel) item).posts),
                            847);

                } else if (item instanceof TopicModel) {
                    // Unlike the important item, a topic also passes this fragment's forumId along
                    // with its id, title and post count.
                    startActivityForResult(
                            TopicActivity.newTopicInstance(activity, forumId, item.id, item.title,
                                    ((TopicModel) item).posts),
                            847);
                }
            }

            @Override
            public void showLastMessage(BaseModel item) {
                if (item instanceof TopicModel) {
                    // Same as a topic click, but with one more argument, posts + 1. For example, a
                    // topic with 20 posts passes 20 and 21.
                    startActivityForResult(
                            TopicActivity.newTopicInstance(activity, forumId, item.id, item.title,
                                    ((TopicModel) item).posts, ((TopicModel) item).posts + 1),
                            847);
                }
            }
        }), this, swipeToRefresh);
        presenterView = presenter;
        // The first page load uses the same loadPage(1, 0) call that refresh and the result
        // handlers use.
        presenter.loadPage(1, 0);
        presenter.checkSubscription();
        presenter.checkIsFavorite();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Fragments share the host's toolbar, so the title is set again each time this fragment
        // returns to the foreground, for example after a nested forum is popped. Inside
        // MainActivity the forums tab is also marked.
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).toolbar.setTitle(title);
            ((MainActivity) activity).updateBottomTabBar(R.id.menu_forums);
        } else if (activity instanceof ForumActivity) {
            ((ForumActivity) activity).toolbar.setTitle(title);
        }
        Analytics.openForum(activity, title);
        // Enables the Up arrow. ForumActivity handles android.R.id.home by popping one level or
        // finishing.
        if(activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public void setRecyclerViewVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setSwipeToRefreshEnabled(boolean isEnabled) {
        swipeToRefresh.setEnabled(isEnabled);
    }

    @Override
    public void setSwipeToRefreshRefreshing(boolean refreshing) {
        swipeToRefresh.setRefreshing(refreshing);
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void itemsCountChanged(int count) {

    }

    @Override
    public void showErrorMessage(CharSequence text) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(text);
        // LinkMovementMethod makes links inside the error text clickable.
        errorMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(String title) {
        // A null or empty title is ignored, so the argument title stays. Under MainActivity a new
        // title is only stored and appears on the next onResume.
        if (title != null && !title.isEmpty()) {
            this.title = title;
            if (activity instanceof MainActivity) {
            } else if (activity instanceof ForumActivity) {
                ((ForumActivity) activity).toolbar.setTitle(title);
            }
        }
    }

    @Override
    public void setStartNewThemeVisible(boolean visible) {
        // Every visibility setter follows the same three steps: store the flag, turn the options
        // menu on for this fragment, and ask the activity to rebuild its menu. The rebuild runs
        // onCreateOptionsMenu again with the new flag.
        can_start_new_theme = visible;
        setHasOptionsMenu(true);
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void setRefreshVisible(boolean visible) {
        can_refresh = visible;
        setHasOptionsMenu(true);
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void setSubscribeOptionVisible(boolean visible) {
        can_subscribe = visible;
        setHasOptionsMenu(true);
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void setUnsubscribeOptionVisible(boolean visible) {
        can_unsubscribe = visible;
        setHasOptionsMenu(true);
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void setDeleteFromFavoritesVisible(boolean visible) {
        can_remove_from_favorites = visible;
        setHasOptionsMenu(true);
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void setAddToFavoritesVisible(boolean visible) {
        can_add_to_favorites = visible;
        setHasOptionsMenu(true);
        activity.supportInvalidateOptionsMenu();
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_forum, menu);
        Log.d("ForumFragment", "onCreateOptionsMenu: " + can_start_new_theme+" "+can_subscribe+" "+can_unsubscribe);
        // New topic is always visible. Tapping it without can_start_new_theme shows the permission
        // dialog instead of the editor.
        menu.findItem(R.id.new_topic).setVisible(true);
        menu.findItem(R.id.refresh).setVisible(can_refresh);
        menu.findItem(R.id.subscribe).setVisible(can_subscribe);
        menu.findItem(R.id.unsubscribe).setVisible(can_unsubscribe);
        menu.findItem(R.id.add_to_favorites).setVisible(can_add_to_favorites);
        menu.findItem(R.id.remove_from_favorites).setVisible(can_remove_from_favorites);
        // The filter item is shown and filled only when starting new topics is allowed. Each menu
        // rebuild inflates a fresh menu, so the filters are fetched again every time.
        if (can_start_new_theme) {
            menu.findItem(R.id.filter).setVisible(true);
            createFilterMenu(menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Fills the filter submenus when the API answers, which is after onCreateOptionsMenu has
     * already returned. It assumes the menu's first item holds the filter submenu. Inside that
     * submenu, position 0 is topic type, 1 is sort by, 2 is sorting direction and 3 is time
     * interval.
     */
    public void createFilterMenu( final Menu menu) {
        ApiClient.instance.getFilter(forumId, new Callback<FiltersRequest>() {
            @Override
            public void onResponse(Call<FiltersRequest> call, Response<FiltersRequest> response) {
                if (response.isSuccessful()) {
                    FiltersRequest filters = response.body();
                    SubMenu subMenu = menu.getItem(0).getSubMenu();
                    for (TopicTypeModel filter : filters.getTopicType()) {
                        // The topic-type header is titled with the first entry's title. Each entry
                        // is added with a listener that carries its own model and its kind.
                        subMenu.getItem(0).setTitle("Темы: " + filters.getTopicType().get(0).getTitle()).getSubMenu()
                                .add(filter.getTitle())
                                .setOnMenuItemClickListener(filterItemClickListener(filter, menu, TypeFilterMenu.TOPIC_TYPE));
                    }

                    for (SortByModel filter : filters.getSortBy()) {
                        subMenu.getItem(1).getSubMenu()
                                .add(filter.getTitle())
                                .setOnMenuItemClickListener(filterItemClickListener(filter, menu, TypeFilterMenu.SORT_BY));
                    }

                    for (TimeIntervalModel filter : filters.getTimeInterval()) {
                        subMenu.getItem(3).getSubMenu()
                                .add(filter.getTitle())
                                .setOnMenuItemClickListener(filterItemClickListener(filter, menu, TypeFilterMenu.TIME_INTERVAL));
                    }

                    for (SortingDirectionModel filter : filters.getSortingDirection()) {
                        // The sorting-direction header shows the first direction's title, which is
                        // the same kind of label the click handler later replaces with the picked
                        // direction.
                        subMenu.getItem(2).setTitle(filters.getSortingDirection().get(0).getTitle()).getSubMenu()
                                .add(filter.getTitle())
                                .setOnMenuItemClickListener(filterItemClickListener(filter, menu, TypeFilterMenu.SORTING_DIRECTION));
                    }
                }
            }

            @Override
            public void onFailure(Call<FiltersRequest> call, Throwable t) {
                // A failed request is only logged, so the filter submenus keep whatever the menu
                // layout inflated.
                Log.d("TAAAAAAAAAG", t.getMessage());
            }
        });
    }

    /**
     * The types object must match the kind, because the switch casts it. For example, SORT_BY
     * expects a SortByModel, and a mismatch throws ClassCastException on click.
     */
    public MenuItem.OnMenuItemClickListener filterItemClickListener(final Object types, final Menu menu, final TypeFilterMenu type) {
        return new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Posted to the main looper so it runs after this click has been handled. It then
                // reopens the filter item, letting the user keep choosing filters.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        menu.performIdentifierAction(R.id.filter, 0);
                    }
                });

                switch (type) {
                    case TOPIC_TYPE:
                        // After a topic-type pick the header reads "Все: " plus the chosen title.
                        // After a direction pick the header shows the chosen title. Sort-by and
                        // time-interval picks leave their labels unchanged.
                        menu.getItem(0).getSubMenu().getItem(0).getSubMenu().getItem()
                                .setTitle("Все: " + ((TopicTypeModel)types).getTitle());
                        // The presenter gets only the chosen id and its kind, and applying the
                        // filter is up to it.
                        presenterView.clickMenu(((TopicTypeModel)types).getId(), TypeFilterMenu.TOPIC_TYPE);
                        break;
                    case SORT_BY:
                        presenterView.clickMenu(((SortByModel)types).getId(), TypeFilterMenu.SORT_BY);
                        break;
                    case TIME_INTERVAL:
                        presenterView.clickMenu(((TimeIntervalModel)types).getId(), TypeFilterMenu.TIME_INTERVAL);
                        break;
                    case SORTING_DIRECTION:
                        menu.getItem(0).getSubMenu().getItem(2).setTitle(((SortingDirectionModel)types).getTitle());
                        presenterView.clickMenu(((SortingDirectionModel)types).getId(), TypeFilterMenu.SORTING_DIRECTION);
                        break;
                }
                return true;
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ids not listed here.
        switch (item.getItemId()) {
            case R.id.new_topic:
                if (can_start_new_theme) {
                    // Creating a topic needs a logged-in user. The editor opens under
                    // CustomFieldsActivity.RequestCode, and an unauthorized result does nothing.
                    LoginActivity.checkAuthorization(activity, new LoginCallback() {
                        @Override
                        public void userAuthorized() {
                            startActivityForResult(
                                    CustomFieldsActivity.newCreateTopicInstance(activity, forumId),
                                    CustomFieldsActivity.RequestCode);
                        }

                        @Override
                        public void userNotAuthorized() {

                        }
                    });
                } else {
                    // Without permission, a dialog offers to open the rules URL through an
                    // ACTION_VIEW intent, or to close.
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.you_have_not_permission)
                            .setPositiveButton(R.string.rules, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(Constants.forumRulesForBeginnersUrl)));
                                }
                            })
                            .setNegativeButton(R.string.close, null)
                            .show();
                }
                break;
            case R.id.search:
                // Search starts with plain startActivity, so its result never reaches
                // onActivityResult and nothing reloads afterwards.
                activity.startActivity(CustomFieldsActivity.newSearchInstance(activity, forumId));
                break;
            case R.id.add_to_favorites:
                // Uses the current title, which setTitle may have replaced with the one the
                // presenter reported.
                presenter.addToFavorites(title);
                break;
            case R.id.refresh:
                presenter.loadPage(1, 0);
                break;
            case R.id.remove_from_favorites:
                presenter.removeFromFavorites();
                break;
            case R.id.subscribe:
                presenter.subscribe();
                break;
            case R.id.unsubscribe:
                presenter.unsubscribe();
                break;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A new topic reloads the first page. Unless the result's "premoderation" flag is true,
        // the new topic then opens in TopicActivity with all the returned extras, under code 847
        // so its own result is handled too.
        if (requestCode == CustomFieldsActivity.RequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.loadPage(1, 0);
                if (!data.getBooleanExtra("premoderation", false)) {
                    Intent intent = new Intent(activity, TopicActivity.class);
                    intent.putExtras(data);
                    startActivityForResult(intent, 847);
                }
            }
        } else if (requestCode == 847) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the "update" and "delete" actions reload the list. Any other action leaves
                // it as it is.
                if (data.getStringExtra("action").equals("update") ||
                        data.getStringExtra("action").equals("delete")) {
                    presenter.loadPage(1, 0);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter exists only if onViewCreated ran, hence the null check before releasing
        // it.
        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    /**
     * Names which filter submenu a choice came from. It is passed to the presenter together with
     * the chosen id.
     */
    public enum TypeFilterMenu {
        TOPIC_TYPE, SORT_BY, TIME_INTERVAL, SORTING_DIRECTION
    }
}
