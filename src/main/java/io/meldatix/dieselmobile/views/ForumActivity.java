/*
 * Hosts a stack of forum list screens, each a ForumFragment in the container view. onCreate reads
 * the forum id and title that newInstance put in the launch intent and pushes the first fragment.
 * Later fragments are pushed through replaceFragment, and every one goes on the back stack. Home
 * and back each pop one level, and the activity finishes when only the root entry is left.
 */
package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.utils.Analytics;

public class ForumActivity extends BaseActivity {

    /**
     * Used as both the back-stack name and the fragment tag here. ForumFragment passes the same
     * literal "Forums" when it pushes a nested forum.
     */
    public static final String ForumStack = "Forums";

    /**
     * Public so that ForumFragment can set the toolbar title on resume and whenever the presenter
     * reports a title.
     */
    public Toolbar toolbar;

    /**
     * The extra keys "forumId" and "title" must match the keys onCreate reads back.
     */
    public static Intent newInstance(Context context, int forumId, String title) {
        return new Intent(context, ForumActivity.class)
                .putExtra("forumId", forumId).putExtra("title", title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forum);

        Analytics.openView(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        Intent intent = getIntent();
        // If there are no extras, no fragment is added and the container stays empty. A missing
        // key falls back to id 0 or an empty title. A recreated activity keeps its restored stack.
        if(savedInstanceState == null && intent != null && intent.getExtras() != null ){
            replaceFragment(ForumFragment.newInstance(
                    intent.getExtras().getInt("forumId", 0),
                    intent.getExtras().getString("title", "")
            ), ForumStack);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The first fragment is itself on the back stack, so a count of 1 means only the
                // root forum is showing. Popping it would leave an empty container, so the
                // activity finishes instead.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                    finish();
                } else {
                    getSupportFragmentManager().popBackStack();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the Up button, so back and Up leave the screen in the same way.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Posting to the UI thread lets callers on any thread push a fragment, and the destroyed check
     * skips the commit on a dead activity. commitAllowingStateLoss avoids the exception a commit
     * would throw after state has been saved, but the transaction may then be lost on restore.
     */
    public void replaceFragment(final Fragment fragment, final String backStack) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("main", "run: isDestroyed:"+isDestroyed());
                if(!isDestroyed()) {
                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container, fragment, backStack);
                    fragmentTransaction.addToBackStack(backStack);
                    fragmentTransaction.commitAllowingStateLoss();
                }
            }
        });
    }
}
