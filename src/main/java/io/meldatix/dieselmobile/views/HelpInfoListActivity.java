/*
 * Help pages that ship with the app. newForumRulesInstance lists the chapters of the forum rules
 * (HelpAdapter); a tapped chapter opens this screen again with that HelpModel, whose rows
 * HelpDescriptionAdapter shows. The rules are plain texts in the resources (forum_rules_titles and
 * forum_rules_texts, one item per chapter), since no endpoint serves them.
 */
package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.HelpAdapter;
import io.meldatix.dieselmobile.adapters.HelpDescriptionAdapter;
import io.meldatix.dieselmobile.interfaces.HelpInterface;
import io.meldatix.dieselmobile.models.HelpDescriptionModel;
import io.meldatix.dieselmobile.models.HelpModel;
import io.meldatix.dieselmobile.utils.ActivityUtils;
import io.meldatix.dieselmobile.utils.Analytics;

import java.util.ArrayList;
import java.util.List;

public class HelpInfoListActivity extends BaseActivity implements HelpInterface, HelpAdapter.OnItemClickListener,
        HelpDescriptionAdapter.OnItemClickListener {

    Toolbar toolbar;
    SwipeRefreshLayout swipeToRefresh;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView errorMessage;

    public static Intent newForumRulesInstance(Context context) {
        return new Intent(context, HelpInfoListActivity.class);
    }

    static Intent newHelpInstance(Context context, HelpModel help) {
        return new Intent(context, HelpInfoListActivity.class).putExtra("help", help);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_with_toolbar);
        Analytics.openView(this);

        HelpModel help = getIntent().getParcelableExtra("help");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        if (help != null) {
            toolbar.setTitle(help.title);
        } else {
            toolbar.setTitle(R.string.forum_rules);
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        swipeToRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeToRefreshSwipeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Local content: nothing to refresh.
        setSwipeToRefreshEnabled(false);
        if (help != null) {
            recyclerView.setAdapter(new HelpDescriptionAdapter(this, help.helpDescription));
        } else {
            onHelpSuccess(forumRules());
        }
    }

    /**
     * One HelpModel per chapter of the rules: its title, then its text.
     */
    List<HelpModel> forumRules() {
        String[] titles = getResources().getStringArray(R.array.forum_rules_titles);
        String[] texts = getResources().getStringArray(R.array.forum_rules_texts);
        List<HelpModel> rules = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            List<HelpDescriptionModel> rows = new ArrayList<>();
            rows.add(HelpDescriptionModel.Title(titles[i]));
            rows.add(HelpDescriptionModel.Text(texts[i]));
            rules.add(new HelpModel(titles[i], rows, i + 1));
        }
        return rules;
    }

    @Override
    public void onHelpSuccess(List<HelpModel> items) {
        recyclerView.setAdapter(new HelpAdapter(items, this));
    }

    @Override
    public void onClick(HelpModel helpModel) {
        startActivity(newHelpInstance(this, helpModel));
    }

    @Override
    public void onClickUrl(String url) {
        ActivityUtils.showBrowserPicker(this, Uri.parse(url));
    }

    @Override
    public void setSwipeToRefreshEnabled(boolean enabled) {
        swipeToRefresh.setEnabled(enabled);
    }

    @Override
    public void setSwipeToRefreshRefreshing(boolean refreshing) {
        swipeToRefresh.setRefreshing(refreshing);
    }

    @Override
    public void setRecyclerViewVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showErrorMessage(String message) {
        errorMessage.setVisibility(View.VISIBLE);
        errorMessage.setText(message);
    }

    @Override
    public void hideErrorMessage() {
        errorMessage.setVisibility(View.GONE);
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
