package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;

public class UserActionsActivity extends BaseActivity {

    public static void showMyPosts(Context context) {
        context.startActivity(new Intent(context, UserActionsActivity.class));
    }

    public static void showMyTopics(Context context) {
        context.startActivity(new Intent(context, UserActionsActivity.class));
    }

    public static void showUserPosts(Context context, String username) {
        context.startActivity(new Intent(context, UserActionsActivity.class).putExtra("username", username));
    }

    public static void showUserTopics(Context context, String username) {
        context.startActivity(new Intent(context, UserActionsActivity.class).putExtra("username", username));
    }
}
