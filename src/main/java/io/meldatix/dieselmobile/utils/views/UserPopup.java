/*
 * Attaches a click handler to a user's view that opens a popup of actions: private message, the
 * user's topics or the user's posts. The private message item appears only when an avatar is given
 * and DataStorage says the user is not the current author. Choosing it passes through
 * LoginActivity's authorization check before a message screen starts for a result; the other items
 * hand the username to UserActionsActivity.
 */
package io.meldatix.dieselmobile.utils.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.utils.DataStorage;
import io.meldatix.dieselmobile.views.ExtendedCommentActivity;
import io.meldatix.dieselmobile.views.LoginActivity;
import io.meldatix.dieselmobile.views.UserActionsActivity;

public class UserPopup {

    /**
     * Passes a null avatar, so the private message item stays hidden for popups set up this way.
     */
    public static void showOptionsOnClick(final Context context, View view, final String username) {
        showOptionsOnClick(context, view, username, null);
    }

    public static void showOptionsOnClick(final Context context, final View view, final String username, final String userAvatar) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on every click, so the visibility check reflects the login
                // state at that moment.
                final PopupMenu popup = new PopupMenu(context, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_user, popup.getMenu());
                popup.getMenu().findItem(R.id.privateMessage).setVisible(userAvatar != null
                        && !DataStorage.authorIsMe(username));
                popup.show();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.privateMessage:
                                LoginActivity.checkAuthorization(context, new LoginCallback() {
                                    @Override
                                    public void userAuthorized() {
                                        // The cast requires the context to be an Activity; the
                                        // reply arrives in its onActivityResult under
                                        // ExtendedCommentActivity.RequestCode.
                                        Intent intent = ExtendedCommentActivity.newPrivateMessageInstance(
                                                context, username, userAvatar);
                                        ((Activity)context).startActivityForResult(intent, ExtendedCommentActivity.RequestCode);
                                    }

                                    // When authorization is refused, nothing happens and no screen
                                    // opens.
                                    @Override
                                    public void userNotAuthorized() {

                                    }
                                });
                                break;
                            case R.id.usersTopics:
                                UserActionsActivity.showUserTopics(context, username);
                                break;
                            case R.id.usersPosts:
                                UserActionsActivity.showUserPosts(context, username);
                                break;
                        }
                        // Returns true for every selection, including item ids without a case.
                        return true;
                    }
                });
            }
        });

    }

}
