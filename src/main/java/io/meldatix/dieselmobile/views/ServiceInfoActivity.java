/*
 * Overview of one paid service (type 1 up, 2 highlight, 3 pin): ServiceInfoPresenter fills the
 * header list (help, wallet row with the balance, price) and the list of my topics, split into
 * topics without and with the service; the two switches above the topics pick the list. A topic
 * opens ServiceTopicActivity, the wallet row WalletActivity. The data is reloaded on every resume,
 * so a service changed on the topic screen shows on return. newUpInstance comes from an "upper"
 * push and, with a count, tells how many ups were bought.
 */
package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.ServiceInterface;
import io.meldatix.dieselmobile.models.ServiceTopicModel;
import io.meldatix.dieselmobile.presenters.ServiceInfoPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

public class ServiceInfoActivity extends BaseActivity implements ServiceInterface {

    public static Intent newUpInstance(Context context, int count) {
        return newInstance(context, 1).putExtra("count", count);
    }

    public static Intent newInstance(Context context, int type) {
        return new Intent(context, ServiceInfoActivity.class).putExtra("type", type);
    }

    int type;

    Toolbar toolbar;
    SwipeRefreshLayout swipeToRefresh;
    RecyclerView recyclerView;
    RecyclerView recyclerViewHeader;
    View topicsSwitch;
    TextView inactiveTopics;
    TextView activeTopics;
    ProgressBar progressBar;
    TextView errorMessage;
    View upButtonLayout;
    View upButton;
    View upProgress;

    ServiceInfoPresenter presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_info);
        Analytics.openView(this);

        type = getIntent().getIntExtra("type", 1);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(type == 2 ? R.string.service_highlight_title : type == 3 ? R.string.service_pin_title : R.string.service_up_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        swipeToRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeToRefreshSwipeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerViewHeader = (RecyclerView) findViewById(R.id.recyclerViewHeader);
        topicsSwitch = findViewById(R.id.topicsSwitch);
        inactiveTopics = (TextView) findViewById(R.id.inactiveTopics);
        activeTopics = (TextView) findViewById(R.id.activeTopics);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        upButtonLayout = findViewById(R.id.upButtonLayout);
        upButton = findViewById(R.id.upButton);
        upProgress = findViewById(R.id.upProgress);

        swipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                presenter.onResume();
            }
        });
        inactiveTopics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTopics(false);
            }
        });
        activeTopics.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTopics(true);
            }
        });

        presenter = new ServiceInfoPresenter(this, type, recyclerView, recyclerViewHeader, this);
        markTopicsSwitch();

        int count = getIntent().getIntExtra("count", 0);
        if (savedInstanceState == null && count > 0) {
            SuccessfulBuyUpDialog.newInstance().setCount(count).show(getSupportFragmentManager(), "bought");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        presenter.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.onDestroy();
    }

    void selectTopics(boolean active) {
        presenter.activeTopicsSelected = active;
        presenter.showItems();
        markTopicsSwitch();
    }

    /** The chosen list's switch is drawn in the accent colour, the other one in the secondary text colour. */
    void markTopicsSwitch() {
        int on = ContextCompat.getColor(this, R.color.colorAccent);
        int off = ContextCompat.getColor(this, R.color.textColorSecondary);
        activeTopics.setTextColor(presenter.activeTopicsSelected ? on : off);
        inactiveTopics.setTextColor(presenter.activeTopicsSelected ? off : on);
    }

    @Override
    public void setAddOptionVisible(boolean visible) {
        topicsSwitch.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setUpButtonVisible(boolean visible) {
        upButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setUpButtonLayoutVisible(boolean visible) {
        upButtonLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setUpProgressVisible(boolean visible) {
        upProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showServiceTopic(ServiceTopicModel serviceTopicModel) {
        startActivity(ServiceTopicActivity.newInstance(this, type, serviceTopicModel));
    }

    @Override
    public void showBuyUps() {
        startActivity(WalletActivity.newInstance(this));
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
        recyclerViewHeader.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        recyclerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setProgressBarVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showErrorMessage(CharSequence message) {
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
