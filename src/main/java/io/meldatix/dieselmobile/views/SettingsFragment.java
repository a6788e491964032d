/*
 * Shows the settings screen as a list of tappable rows that SettingsPresenter builds and pushes
 * back through the SettingsInterface callbacks: the list itself, progress, error text, list
 * visibility and swipe-refresh state. On every resume the fragment retitles the host MainActivity,
 * fills the authorized row set when DataStorage holds a profile, and asks the presenter to load
 * data. Row taps arrive in onClick as view ids and open other screens. Several of those screens
 * are started for a result, and onActivityResult matches their request codes to update the stored
 * profile, rebuild the list or recreate the host activity.
 */
package io.meldatix.dieselmobile.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.SettingsAdapter;
import io.meldatix.dieselmobile.adapters.items.SettingsAdapterItem;
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.interfaces.SettingsInterface;
import io.meldatix.dieselmobile.presenters.SettingsPresenter;
import io.meldatix.dieselmobile.utils.ActivityUtils;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.utils.DataStorage;

import java.util.List;

@SuppressWarnings({"FieldCanBeLocal"})
public class SettingsFragment extends Fragment implements SettingsInterface, SettingsAdapter.OnItemClickListener {

    // Cast from getActivity() in onCreate, so this fragment must be hosted by MainActivity. Its
    // toolbar, bottom tab bar and mail badge are updated from here.
    MainActivity activity;
    // Created in onCreate, before any view exists, so the refresh listener and onResume always
    // find it. Released in onDestroy.
    SettingsPresenter presenter;

    SwipeRefreshLayout swipeToRefresh;
    RecyclerView recyclerView;
    TextView errorMessage;
    ProgressBar progressBar;

    // Replaced on every showSettings call. It is kept only so onActivityResult can redraw its
    // first row.
    SettingsAdapter adapter;

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity) getActivity();
        presenter = new SettingsPresenter(activity, this);

        Analytics.openView(activity, "Settings");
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

        // Pull-to-refresh starts off. Only the presenter turns it on, through
        // setSwipeToRefreshEnabled.
        swipeToRefresh.setEnabled(false);
        recyclerView.setBackgroundResource(R.color.list_background_light);

        // A swipe reloads through the same presenter call that onResume makes.
        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                presenter.loadData();
            }
        });
    }

    @Override public void onResume() {
        super.onResume();
        activity.toolbar.setTitle(R.string.settings);
        activity.updateBottomTabBar(R.id.menu_settings);

        hideKeyboard();

        // getSupportActionBar returns null when the activity has no action bar, so the up and home
        // buttons are turned off only when one exists.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setHomeButtonEnabled(false);
        }

        // The authorized rows are filled only when a profile is stored. loadData below runs in
        // either case.
        if (DataStorage.get().profile != null) {
            presenter.fillAuthorizedSettings();
        }

        if (isAdded()) {
            presenter.loadData();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();

        if (presenter != null) {
            presenter.onDestroy();
        }
    }

    @Override public void showSettings(List<SettingsAdapterItem> items) {

        // Results that arrive after the fragment has left its activity are dropped. The views and
        // the activity context would not be usable then.
        if (!isAdded()) {
            return;
        }

        // The list is rebuilt from scratch each time: a new adapter and a new layout manager
        // replace the old ones rather than updating them.
        adapter = new SettingsAdapter(items, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    @Override public void toggleProgressBar(boolean isVisible) {
        progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
    }

    @Override public void showErrorMessage(String message) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    // Ids with no case are ignored. Request codes mark the launches that return here: feedback,
    // registration, the profile editor and 235 for the app settings. Only the last three have
    // branches in onActivityResult, so a feedback result is only logged.
    @Override public void onClick(int viewId) {
        switch (viewId) {
            case R.id.setting_about:
                startActivity(new Intent(activity, AppInfoActivity.class));
                break;
            case R.id.setting_forum_rules:
                startActivity(HelpInfoListActivity.newForumRulesInstance(activity));
                break;
            case R.id.setting_authorize:
                // Only the authorized outcome does anything: it fetches the profile. A user who
                // stays unauthorized leaves the screen unchanged.
                LoginActivity.checkAuthorization(activity, new LoginCallback() {
                    @Override public void userAuthorized() {
                        presenter.getProfile();
                    }

                    @Override public void userNotAuthorized() {

                    }
                });
                break;
            case R.id.setting_my_posts:
                UserActionsActivity.showMyPosts(activity);
                break;
            case R.id.setting_my_topics:
                UserActionsActivity.showMyTopics(activity);
                break;
            case R.id.setting_my_subscribes:
                startActivity(new Intent(activity, MySubscribesActivity.class));
                break;
            case R.id.setting_warnings:
                startActivity(new Intent(activity, WarningsActivity.class));
                break;
            case R.id.setting_notifications:
                startActivity(new Intent(activity, NotificationsActivity.class));
                break;
            case R.id.setting_feedback:
                startActivityForResult(ExtendedCommentActivity.newFeedbackInstance(activity), ExtendedCommentActivity.RequestCode);
                break;
            case R.id.setting_share:
                // A plain-text ACTION_SEND whose body is R.string.share_text formatted with two
                // app-page links. The tap is logged to both analytics calls after the intent is
                // started.
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.share_text,
                                "https://play.google.com/store/apps/details?id=diesel.mobile",
                                "https://itunes.apple.com/ru/app/id1158795881?mt=8"));
                i.setType("text/plain");
                startActivity(i);

                Analytics.userAction(getActivity(), "Share app");
                Analytics.facebookUserAction(getActivity(), "Share app");

                break;
            case R.id.settings_registration:
                startActivityForResult(new Intent(activity, AgreementActivity.class), AgreementActivity.RequestCode);
                break;
            case R.id.setting_help:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.helpUrl)));
                break;
            case R.id.setting_profile:
                // The editor gets the current profile fields as extras. This branch reads
                // DataStorage.get().profile four times and relies on it being non-null.
                startActivityForResult(new Intent(activity, EditProfileActivity.class)
                                .putExtra("avatarUrl", DataStorage.get().profile.avatarUrl)
                                .putExtra("username", DataStorage.get().profile.username)
                                .putExtra("email", DataStorage.get().profile.email)
                                .putExtra("mobile", DataStorage.get().profile.mobile)
                        , EditProfileActivity.RequestCode);
                break;
            case R.id.setting_system_settings:
                startActivityForResult(new Intent(activity, AppSettingsActivity.class), 235);
                break;
            case R.id.setting_wallet:
                startActivity(new Intent(activity, WalletActivity.class));
                break;
        }
    }

    public void showRegisterAlert() {
        // The dialog is built only while the fragment has a context and is attached, visible and
        // not being removed, because AlertDialog.Builder needs a live context.
        if (getContext() == null || isRemoving() || !isVisible() || !isAdded() || isDetached()) {
            return;
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.attention)
                .setMessage(R.string.registration_disabled)
                .setPositiveButton(R.string.goto_forum, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The positive button opens Constants.forumRegistrationUrl through the
                        // browser picker. The dialog has no other buttons.
                        ActivityUtils.showBrowserPicker(getContext(), Uri.parse(Constants.forumRegistrationUrl));
                    }
                }).show();
    }

    @Override public void setSwipeToRefreshEnabled(boolean isEnabled) {
        swipeToRefresh.setEnabled(isEnabled);
    }

    @Override public void setSwipeToRefreshRefreshing(boolean isRefreshing) {
        swipeToRefresh.setRefreshing(isRefreshing);
    }

    @Override public void setRecyclerViewVisible(boolean isVisible) {
        // INVISIBLE keeps the list's layout space, whereas the progress bar and error text use
        // GONE.
        recyclerView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("SettingsFragment", "onActivityResult " + requestCode + " " + resultCode);
        // The profile editor can return one of three result codes. ProfileEdited copies any
        // returned extras into the stored profile, with missing keys becoming empty strings, and
        // then rebuilds the authorized rows. AvatarUpdated only redraws row 0 of the current
        // adapter. LogOut switches to the anonymous rows and refreshes the mail badge.
        if (requestCode == EditProfileActivity.RequestCode) {
            if (resultCode == EditProfileActivity.ProfileEdited) {
                if (data.getExtras() != null) {
                    DataStorage.get().profile.updateFields(
                            data.getExtras().getString("avatarUrl", ""),
                            data.getExtras().getString("username", ""),
                            data.getExtras().getString("email", ""),
                            data.getExtras().getString("mobile", ""),
                            data.getExtras().getString("group", "")
                    );
                }
                presenter.fillAuthorizedSettings();
            } else if (resultCode == EditProfileActivity.AvatarUpdated) {
                if (adapter != null) {
                    adapter.notifyItemChanged(0);
                }
            } else if (resultCode == EditProfileActivity.LogOut) {
                presenter.fillAnonymousSettings();
                activity.updateMailBadge();
            }
        } else if(requestCode == AgreementActivity.RequestCode && resultCode == Activity.RESULT_OK){
            presenter.getProfile();
        } else if (requestCode == 235 && resultCode == Activity.RESULT_OK){
            startActivity(MainActivity.newSettingsInstance(activity));
            activity.finish();
        }
    }

    void hideKeyboard() {
        // Called from onResume, where getActivity() is attached. The keyboard is forced hidden for
        // the host window, not just this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
