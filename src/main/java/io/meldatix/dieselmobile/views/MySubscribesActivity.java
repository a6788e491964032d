/*
 * My subscriptions: the subscribed forums and the subscribed topics, one list at a time, picked by
 * the two tabs under the toolbar. Each list is its own fragment (SubscribedForumsFragment,
 * SubscribedTopicsFragment), which loads itself on every resume. Opened from SettingsFragment.
 */
package io.meldatix.dieselmobile.views;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RadioGroup;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.utils.Analytics;

public class MySubscribesActivity extends BaseActivity {

    Toolbar toolbar;
    RadioGroup tabs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_subscribes);
        Analytics.openView(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(R.string.my_subscribes);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        tabs = findViewById(R.id.tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showList(checkedId);
            }
        });
        // After a restore the fragment manager brings back the shown list by itself.
        if (savedInstanceState == null) {
            tabs.check(R.id.tab_forums);
        }
    }

    void showList(int tabId) {
        Fragment fragment = tabId == R.id.tab_topics ? new SubscribedTopicsFragment() : new SubscribedForumsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
