/*
 * The main screen: a toolbar, a fragment container and a bottom tab bar. The forums tab shows
 * SectionsFragment, or FavoriteForumsFragment when favorites are chosen for the main screen (the
 * app setting, or the favorites/main items of menu_sections), and forums opened from it are
 * pushed on the back stack through replaceFragment. The settings tab shows SettingsFragment, the
 * mail tab MailFragment (for a logged-in user; a guest logs in first) and the services tab
 * ServicesFragment. The mail starter opens the mail tab and the conversation it names. The static starters
 * put a "target" extra that handleIntent reads in onCreate and onNewIntent.
 */
package io.meldatix.dieselmobile.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.LoginCallback;
import io.meldatix.dieselmobile.models.MailModel;
import io.meldatix.dieselmobile.models.NotificationModel;
import io.meldatix.dieselmobile.models.responses.MailResponse;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.DataStorage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    /**
     * Back-stack name of pushed forums; ForumFragment and SectionsFragment pass the same literal.
     */
    public static final String ForumStack = "Forums";

    /**
     * Public so that the hosted fragments can set its title on resume.
     */
    public Toolbar toolbar;

    BottomNavigationView bottomTabBar;
    TextView mailBadge;

    /**
     * Whether the forums tab starts with the favorite forums instead of the sections.
     */
    boolean showFavorites;

    public static void gotoMain(Context context, int flags) {
        Intent intent = new Intent(context, MainActivity.class).addFlags(flags);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the forums tab with the forum pushed above its first screen. What the boolean would
     * change can't be told from the callers (NotificationModel always passes false), so it
     * changes nothing.
     */
    public static Intent newForumInstance(Context context, boolean unused, int forumId, String title) {
        return new Intent(context, MainActivity.class)
                .putExtra("target", "forum")
                .putExtra("forumId", forumId)
                .putExtra("title", title);
    }

    public static Intent newMailInstance(Context context, int mailId, String title) {
        return new Intent(context, MainActivity.class)
                .putExtra("target", "mail")
                .putExtra("mailId", mailId)
                .putExtra("title", title);
    }

    public static Intent newServiceInstance(Context context) {
        return new Intent(context, MainActivity.class)
                .putExtra("target", "services");
    }

    public static Intent newSettingsInstance(Context context) {
        return new Intent(context, MainActivity.class)
                .putExtra("target", "settings");
    }

    /**
     * Opens the forums tab and the topic above it; position is handed on to TopicActivity.
     */
    public static Intent newTopicInstance(Context context, int forumId, int topicId, String title, int posts, int position) {
        return new Intent(context, MainActivity.class)
                .putExtra("target", "topic")
                .putExtra("forumId", forumId)
                .putExtra("topicId", topicId)
                .putExtra("title", title)
                .putExtra("posts", posts)
                .putExtra("position", position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Analytics.openView(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }

        bottomTabBar = (BottomNavigationView) findViewById(R.id.bottomTabBar);
        bottomTabBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_forums:
                    case R.id.menu_services:
                    case R.id.menu_settings:
                        showTab(item.getItemId());
                        return true;
                    case R.id.menu_mail:
                        // A guest logs in first; the tab opens once that succeeds.
                        LoginActivity.checkAuthorization(MainActivity.this, new LoginCallback() {
                            @Override
                            public void userAuthorized() {
                                showTab(R.id.menu_mail);
                            }

                            @Override
                            public void userNotAuthorized() {
                            }
                        });
                        return DataStorage.isAuthorized();
                }
                return false;
            }
        });

        showFavorites = DataStorage.shared.isFavoritesOnMain;
        // After a restore the fragment manager brings back the fragments by itself.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    void handleIntent(Intent intent) {
        String target = intent.getStringExtra("target");
        if ("settings".equals(target)) {
            showTab(R.id.menu_settings);
            return;
        }
        if ("services".equals(target)) {
            showTab(R.id.menu_services);
            return;
        }
        showTab("mail".equals(target) && DataStorage.isAuthorized() ? R.id.menu_mail : R.id.menu_forums);
        if ("forum".equals(target)) {
            replaceFragment(ForumFragment.newInstance(intent.getIntExtra("forumId", 0),
                    intent.getStringExtra("title")), ForumStack);
        } else if ("topic".equals(target)) {
            startActivity(TopicActivity.newTopicInstance(this,
                    intent.getIntExtra("forumId", 0),
                    intent.getIntExtra("topicId", 0),
                    intent.getStringExtra("title"),
                    intent.getIntExtra("posts", 0),
                    intent.getIntExtra("position", 0)));
        } else if ("mail".equals(target) && intent.getIntExtra("mailId", 0) != 0) {
            startActivity(MailMessagesActivity.newInstance(this, intent.getIntExtra("mailId", 0),
                    intent.getStringExtra("title")));
        }
    }

    /**
     * Clears the back stack and puts the tab's first screen in the container.
     */
    void showTab(@IdRes int tab) {
        Fragment fragment;
        if (tab == R.id.menu_settings) {
            fragment = new SettingsFragment();
        } else if (tab == R.id.menu_services) {
            fragment = new ServicesFragment();
        } else if (tab == R.id.menu_mail) {
            fragment = new MailFragment();
        } else {
            fragment = showFavorites ? new FavoriteForumsFragment() : new SectionsFragment();
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
        updateBottomTabBar(tab);
    }

    /**
     * Same as ForumActivity.replaceFragment: pushes the fragment on the back stack, on the UI
     * thread, unless the activity is destroyed.
     */
    public void replaceFragment(final Fragment fragment, final String backStack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, fragment, backStack);
                    fragmentTransaction.addToBackStack(backStack);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        });
    }

    /**
     * Marks the tab without calling the tab listener, so a fragment can call it from onResume.
     */
    public void updateBottomTabBar(@IdRes int tab) {
        MenuItem item = bottomTabBar.getMenu().findItem(tab);
        if (item != null) {
            item.setChecked(true);
        }
    }

    /**
     * Shows the unread mail count on the mail tab; guests and a count of 0 show no badge.
     */
    public void updateMailBadge() {
        int count = DataStorage.isAuthorized() ? DataStorage.shared.unreadMessages : 0;
        if (mailBadge == null) {
            ViewGroup mailTab = (ViewGroup) bottomTabBar.findViewById(R.id.menu_mail);
            if (mailTab == null) {
                return;
            }
            mailBadge = (TextView) LayoutInflater.from(this).inflate(R.layout.view_tab_badge, mailTab, false);
            mailTab.addView(mailBadge);
        }
        mailBadge.setText(String.valueOf(count));
        mailBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateMailBadge();
        if (DataStorage.isAuthorized() && !DataStorage.shared.gotUnreadMessages) {
            getUnreadMessages();
        }
    }

    /**
     * Counts the unread conversations for the badge once a session (a start or a login), while
     * the mail tab, which counts them on each load, has not been open.
     */
    void getUnreadMessages() {
        ApiClient.instance.getMail(new Callback<MailResponse>() {
            @Override
            public void onResponse(Call<MailResponse> call, Response<MailResponse> response) {
                if (response.isSuccessful() && response.body().success && response.body().messages != null) {
                    int unreadMessages = 0;
                    for (MailModel mailModel : response.body().messages) {
                        if (mailModel.unread) {
                            unreadMessages++;
                        }
                    }
                    DataStorage.setUnreadMessages(unreadMessages);
                    updateMailBadge();
                }
            }

            @Override
            public void onFailure(Call<MailResponse> call, Throwable t) {
            }
        });
    }

    @Override
    public void onReceive(NotificationModel model) {
        super.onReceive(model);
        // A mail push has already raised the unread count.
        updateMailBadge();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
            case R.id.favorites:
                showFavorites = true;
                showTab(R.id.menu_forums);
                return true;
            case R.id.main:
                showFavorites = false;
                showTab(R.id.menu_forums);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
