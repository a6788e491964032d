/*
 * Shows the member list and settings of one conversation, taking its id, member limit, owner flag,
 * notification setting and members from the intent extras that newInstance writes. The adapter
 * reports user actions through ConversationInfoAdapter.Callback, and these are forwarded to
 * ConversationInfoPresenter together with mailId. The presenter answers through the
 * ConversationInfoInterface callbacks, which update the local members list or flags and re-render
 * everything with presenter.showInfo. The toolbar search view feeds queries to the presenter for
 * finding users to add.
 */
package io.meldatix.dieselmobile.views;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.ConversationInfoAdapter;
import io.meldatix.dieselmobile.adapters.items.ConversationInfoAdapterItem;
import io.meldatix.dieselmobile.interfaces.ConversationInfoInterface;
import io.meldatix.dieselmobile.models.MemberModel;
import io.meldatix.dieselmobile.models.UserModel;
import io.meldatix.dieselmobile.presenters.ConversationInfoPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Окно конференции
 */

public class ConversationInfoActivity extends BaseActivity implements ConversationInfoAdapter.Callback, ConversationInfoInterface {
    /**
     * Request code that callers can use when starting this screen for a result.
     */
    public static final int RequestCode = 595;

    Toolbar toolbar;

    RecyclerView recyclerView;
    TextView errorMessage;
    ProgressBar progressBar;
    SwipeRefreshLayout swipeToRefresh;
    ProgressDialog progressDialog;

    MenuItem searchMenuItem;
    boolean search_visible = false;

    int mailId;
    int max_mass_pm;
    boolean owner;
    boolean ignore_notifications;

    /**
     * Shared list that is passed to showInfo on every re-render and changed in place by the ban,
     * unban and add callbacks.
     */
    List<MemberModel> members;

    ConversationInfoPresenter presenter;


    /**
     * The members list is cast to ArrayList, so users must be an ArrayList; any other List
     * implementation fails the cast.
     */
    public static Intent newInstance(Context context, int mailId, int max_mass_pm, boolean owner, boolean ignore_notifications, List<MemberModel> users) {
        return new Intent(context, ConversationInfoActivity.class).putExtra("mailId", mailId)
                .putExtra("max_mass_pm", max_mass_pm)
                .putExtra("owner", owner)
                .putExtra("ignore_notifications", ignore_notifications)
                .putParcelableArrayListExtra("members", (ArrayList<? extends Parcelable>) users);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_with_toolbar);
        Analytics.openView(this);

        // Reads the extras without a null check, which relies on the intent coming from
        // newInstance.
        mailId = getIntent().getExtras()
                .getInt("mailId");
        max_mass_pm = getIntent().getExtras()
                .getInt("max_mass_pm");
        owner = getIntent().getExtras()
                .getBoolean("owner");
        ignore_notifications = getIntent().getExtras()
                .getBoolean("ignore_notifications");
        members = getIntent().getExtras()
                .getParcelableArrayList("members");

        // A dialog that cannot be cancelled blocks input while setProgressBarVisible keeps it
        // open.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait));
        progressDialog.setCancelable(false);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(R.string.conversation_info);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        recyclerView = findViewById(R.id.recyclerView);
        errorMessage = findViewById(R.id.errorMessage);
        progressBar = findViewById(R.id.progressBar);
        swipeToRefresh = findViewById(R.id.swipeToRefreshSwipeLayout);
        // Pull-to-refresh is switched off; the list changes only through showInfo calls.
        swipeToRefresh.setEnabled(false);

        recyclerView.setBackgroundResource(R.color.list_background_light);

        // The adapter receives the owner flag and this activity as its callback, and the presenter
        // owns the list wiring. showInfo then renders the initial state from the extras.
        presenter = new ConversationInfoPresenter(this, recyclerView, new LinearLayoutManager(this), new ConversationInfoAdapter(owner, this), this);
        presenter.showInfo(max_mass_pm, ignore_notifications, members);
    }

    @Override public void block(ConversationInfoAdapterItem item) {
        presenter.ban(mailId, item);
    }

    @Override public void unblock(ConversationInfoAdapterItem item) {
        presenter.unban(mailId, item);
    }

    /**
     * Expands the search action; attaching the search view then triggers searchUser("").
     */
    @Override public void addUser() {
        searchMenuItem.expandActionView();
    }

    /**
     * Enforces the member limit before calling the presenter. For example, with max_mass_pm 10 and
     * 10 members, no request is sent and a toast built from R.string.max_members_error shows the
     * limit.
     */
    @Override public void addUser(UserModel item) {
        if (members.size() < max_mass_pm) {
            presenter.addMember(mailId, item);
        } else {
            showToast(getString(R.string.max_members_error, max_mass_pm, StringUtils.okonch(max_mass_pm, getResources().getStringArray(R.array.member_okonch))));
        }
    }

    @Override public void notificationEnabledChanged(boolean isEnabled) {
        presenter.toggleNotifications(mailId, isEnabled);
    }

    @Override public void leave() {
        presenter.deleteConversation(mailId);
    }

    /**
     * Maps the visibility flag onto the modal progress dialog.
     */
    @Override public void setProgressBarVisible(boolean isVisible) {
        if (isVisible) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    @Override public void showErrorMessage(CharSequence errorMessage) {
        this.errorMessage.setVisibility(View.VISIBLE);
        this.errorMessage.setText(errorMessage);
    }

    @Override public void hideErrorMessage() {
        this.errorMessage.setVisibility(View.GONE);
    }

    /**
     * Finds the member by id, marks it active and banned, and re-renders, stopping at the first
     * match; an unknown id changes nothing.
     */
    @Override public void memberBanned(int memberId) {
        for (MemberModel model : members) {
            if (model.id == memberId) {
                model.active = true;
                model.banned = true;
                presenter.showInfo(max_mass_pm, ignore_notifications, members);
                break;
            }
        }
    }

    /**
     * Mirrors memberBanned but clears the banned flag, again leaving the member active.
     */
    @Override public void memberUnbanned(int memberId) {
        for (MemberModel model : members) {
            if (model.id == memberId) {
                model.active = true;
                model.banned = false;
                presenter.showInfo(max_mass_pm, ignore_notifications, members);
                break;
            }
        }
    }

    /**
     * Appends a MemberModel built from the user's id, name and avatar. This grows the count that
     * addUser compares against max_mass_pm.
     */
    @Override public void memberAdded(UserModel userModel) {
        members.add(new MemberModel(userModel.id, userModel.name, userModel.avatar));
        presenter.showInfo(max_mass_pm, ignore_notifications, members);

    }

    /**
     * Stores the new setting so that this and every later showInfo call renders it.
     */
    @Override public void ignoreNotificationsChanged(boolean isIgnore) {
        ignore_notifications = isIgnore;
        presenter.showInfo(max_mass_pm, ignore_notifications, members);
    }

    @Override public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT)
                .show();
    }

    /**
     * Leaving ends the screen with RESULT_OK, so the conversation screen closes too; Back gives RESULT_CANCELED.
     */
    @Override public void leavedConversation() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A submitted query and every text change both call searchUser. Attaching the search view to
     * the window sends "" and detaching it sends null. Returning false leaves the SearchView's
     * default handling in place.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_mail, menu);
        searchMenuItem = menu.findItem(R.id.search);
        searchMenuItem.setVisible(search_visible);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String query) {
                presenter.searchUser(query);
                return false;
            }

            @Override public boolean onQueryTextChange(String newText) {
                presenter.searchUser(newText);
                return false;
            }
        });
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                presenter.searchUser("");
            }

            @Override public void onViewDetachedFromWindow(View view) {
                presenter.searchUser(null);
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Up navigation finishes without setting a result, then falls through to the default handling.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
