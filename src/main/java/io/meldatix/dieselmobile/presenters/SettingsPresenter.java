/*
 * Builds the settings screen as a list of SettingsAdapterItem rows and passes it to the view.
 * loadData chooses the path. For an authorized user, the profile is first fetched from the API and
 * stored in DataStorage; fillAuthorizedSettings then reads it to build the profile, wallet and
 * content rows. Anyone else gets the shorter fillAnonymousSettings list with login and
 * registration entries. The profile call in flight is kept in getProfileCall so onDestroy can
 * cancel it.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.items.SettingsAdapterItem;
import io.meldatix.dieselmobile.interfaces.SettingsInterface;
import io.meldatix.dieselmobile.models.responses.ProfileResponse;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsPresenter {
    private Context context;
    private SettingsInterface settingsInterface;
    private Call<ProfileResponse> getProfileCall;

    public SettingsPresenter(Context context, SettingsInterface settingsInterface) {
        this.context = context;
        this.settingsInterface = settingsInterface;
    }

    /**
     * The choice must be made here because fillAuthorizedSettings reads DataStorage.get().profile,
     * which only a successful getProfile fills.
     */
    public void loadData() {
        if(DataStorage.isAuthorized()) {
            getProfile();
        } else {
            fillAnonymousSettings();
        }
    }

    /**
     * Hides the list and the error, shows progress and disables swipe-to-refresh while the request
     * runs. The success path shows the list again, and the error paths re-enable swipe-to-refresh.
     */
    public void getProfile() {
        settingsInterface.setRecyclerViewVisible(false);
        settingsInterface.toggleProgressBar(true);
        settingsInterface.hideErrorMessage();
        settingsInterface.setSwipeToRefreshEnabled(false);

        // The returned Call is kept so that onDestroy can cancel it.
        getProfileCall = ApiClient.instance.getProfile(new Callback<ProfileResponse>() {
            @Override
            public void onResponse(Call<ProfileResponse> call, Response<ProfileResponse> response) {
                settingsInterface.toggleProgressBar(false);
                settingsInterface.setSwipeToRefreshRefreshing(false);

                // On success the profile is stored before fillAuthorizedSettings runs, because
                // that method builds its rows from DataStorage.get().profile. Email and mobile are
                // also saved through their own DataStorage setters.
                if (response.isSuccessful() && response.body().success) {
                    DataStorage.get().profile = response.body().profile;
                    DataStorage.setEmail(response.body().profile.email);
                    DataStorage.setMobile(response.body().profile.mobile);
                    settingsInterface.setRecyclerViewVisible(true);
                    fillAuthorizedSettings();
                } else {
                    // Error responses go to ErrorUtils.checkResponse together with the call and
                    // this callback. Only tokenIsValid reacts: it re-enables swipe-to-refresh and
                    // shows the message. Progress is already hidden above, but the list stays
                    // hidden.
                    ErrorUtils.checkResponse(context, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            settingsInterface.setSwipeToRefreshEnabled(true);
                            settingsInterface.showErrorMessage(message);
                        }
                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ProfileResponse> call, Throwable t) {
                // A call cancelled by onDestroy also lands here, and returning early leaves the
                // view untouched.
                if (call.isCanceled()) return;
                settingsInterface.toggleProgressBar(false);
                settingsInterface.setSwipeToRefreshRefreshing(false);
                settingsInterface.setSwipeToRefreshEnabled(true);
                settingsInterface.showErrorMessage(ErrorUtils.getMessage(context, t));
            }
        });
    }

    /**
     * Requires DataStorage.get().profile to be set; the first row takes the username, avatar URL
     * and group from it. Content rows take an id, an icon and a title, and some also take a fourth
     * text value.
     */
    public void fillAuthorizedSettings() {
        ArrayList<SettingsAdapterItem> items = new ArrayList<>();
        items.add(new SettingsAdapterItem(R.id.setting_profile,
                DataStorage.get().profile.username, DataStorage.get().profile.avatarUrl,
                DataStorage.get().profile.group));
        // The single-argument Separator and Space items divide and space the groups; this
        // order sets the screen layout.
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Separator));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));
        // The wallet value is the balance_value format string, filled with profile.balance through
        // String.format.
        items.add(new SettingsAdapterItem(R.id.setting_wallet, R.drawable.ic_wallet,
                context.getString(R.string.wallet),
                String.format(context.getString(R.string.balance_value),
                        DataStorage.get().profile.balance)));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Separator));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));

        items.add(new SettingsAdapterItem(R.id.setting_my_topics, R.drawable.ic_my_topics,
                context.getString(R.string.my_topics)));
        items.add(new SettingsAdapterItem(R.id.setting_my_posts, R.drawable.ic_my_posts,
                context.getString(R.string.my_posts)));
        items.add(new SettingsAdapterItem(R.id.setting_my_subscribes, R.drawable.ic_subscriptions,
                context.getString(R.string.my_subscribes)));
        // The warnings count becomes a string by concatenation, so 3 becomes "3".
        items.add(new SettingsAdapterItem(R.id.setting_warnings, R.drawable.ic_warnings,
                context.getString(R.string.warnings), DataStorage.get().profile.warnings+""));

        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Separator));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));

        items.add(new SettingsAdapterItem(R.id.setting_notifications, R.drawable.ic_notifications,
                context.getString(R.string.notifications)));
        items.add(new SettingsAdapterItem(R.id.setting_system_settings, R.drawable.ic_settings_grey,
                context.getString(R.string.system_settings)));

        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Separator));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));

        items.add(new SettingsAdapterItem(R.id.setting_feedback, R.drawable.ic_reply,
                context.getString(R.string.feedback)));
        items.add(new SettingsAdapterItem(R.id.setting_help, R.drawable.ic_help,
                context.getString(R.string.help)));
        items.add(new SettingsAdapterItem(R.id.setting_forum_rules, R.drawable.ic_forum_rules,
                context.getString(R.string.forum_rules)));
        items.add(new SettingsAdapterItem(R.id.setting_about, R.drawable.ic_about,
                context.getString(R.string.about)));
        items.add(new SettingsAdapterItem(R.id.setting_share, R.drawable.ic_share,
                context.getString(R.string.share)));
        settingsInterface.showSettings(items);
    }

    /**
     * Used when DataStorage.isAuthorized() is false. It needs no profile, so the list is built at
     * once without a network call. Login and registration form the first group. The shared entries
     * come after a single separator, with no further dividers between them.
     */
    public void fillAnonymousSettings(){
        ArrayList<SettingsAdapterItem> items = new ArrayList<>();

        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));
        items.add(new SettingsAdapterItem(R.id.setting_authorize, R.drawable.ic_lock_24dp,
                context.getString(R.string.enter)));
        items.add(new SettingsAdapterItem(R.id.settings_registration, R.drawable.ic_person,
                context.getString(R.string.registration_title)));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Separator));
        items.add(new SettingsAdapterItem(SettingsAdapterItem.Space));

        items.add(new SettingsAdapterItem(R.id.setting_system_settings, R.drawable.ic_settings_grey,
                context.getString(R.string.system_settings)));

        items.add(new SettingsAdapterItem(R.id.setting_feedback, R.drawable.ic_reply,
                context.getString(R.string.feedback)));
        items.add(new SettingsAdapterItem(R.id.setting_help, R.drawable.ic_help,
                context.getString(R.string.help)));
        items.add(new SettingsAdapterItem(R.id.setting_forum_rules, R.drawable.ic_forum_rules,
                context.getString(R.string.forum_rules)));
        items.add(new SettingsAdapterItem(R.id.setting_about, R.drawable.ic_about,
                context.getString(R.string.about)));
        items.add(new SettingsAdapterItem(R.id.setting_share, R.drawable.ic_share,
                context.getString(R.string.share)));
        settingsInterface.showSettings(items);
    }

    /**
     * Turns a raw error text into a message for the user. Null or empty gives error_message. Text
     * containing "timeout" in any letter case gives message_server_timeout, and text containing
     * "failed to connect" gives message_server_connection_error. Any other text is kept as it is.
     * Every result then gets two newlines and the swipe-to-refresh guide added. For example, "Read
     * Timeout" becomes the server-timeout text followed by the guide.
     */
    private void showError(String message) {
        if (message == null || message.isEmpty()) {
            message = context.getString(R.string.error_message);
        } else {
            if (message.toLowerCase().contains("timeout")) {
                message = context.getString(R.string.message_server_timeout);
            } else if (message.toLowerCase().contains("failed to connect")) {
                message = context.getString(R.string.message_server_connection_error);
            }
        }
        message += "\n\n" + context.getString(R.string.guide_swipe_to_refresh);
        settingsInterface.showErrorMessage(message);
    }

    public void onDestroy() {
        // Cancelling also stops a call in flight; its failure callback then leaves the destroyed view alone.
        if (getProfileCall != null) {
            getProfileCall.cancel();
        }
    }
}
