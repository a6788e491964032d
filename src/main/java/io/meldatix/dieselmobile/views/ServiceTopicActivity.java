/*
 * One paid service (type 1 up, 2 highlight, 3 pin) on one of my topics: a row with the up time or
 * the duration, which opens the presenter's picker, and a button that activates or cancels the
 * service. ServiceTopicPresenter sends the requests and drives the screen through
 * ServiceTopicInterface; a successful activation or cancellation closes it with RESULT_OK.
 * ServiceInfoActivity hands over the topic as the server listed it. The service buttons of a
 * topic's first post hand over only the topic and the service's help page, so the screen first
 * loads the service's topic list to learn the topic's state.
 */
package io.meldatix.dieselmobile.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.ServiceAdapter;
import io.meldatix.dieselmobile.adapters.items.ServiceAdapterItem;
import io.meldatix.dieselmobile.interfaces.ServiceTopicInterface;
import io.meldatix.dieselmobile.interfaces.SimpleCallback;
import io.meldatix.dieselmobile.models.ServiceTopicModel;
import io.meldatix.dieselmobile.models.requests.ServiceInfoResponse;
import io.meldatix.dieselmobile.presenters.ServiceTopicPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.ApiClient;
import io.meldatix.dieselmobile.utils.Constants;
import io.meldatix.dieselmobile.utils.ErrorUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ServiceTopicActivity extends BaseActivity implements ServiceTopicInterface, ServiceAdapter.OnItemClickListener {

    public static Intent newInstance(Context context, int type, ServiceTopicModel topic) {
        return new Intent(context, ServiceTopicActivity.class)
                .putExtra("type", type)
                .putExtra("topic", topic);
    }

    /**
     * serviceUrl is the help page of the service button that was tapped; it names the service.
     */
    public static Intent newTopicInstance(Context context, String serviceUrl, int forumId, int topicId, String title) {
        ServiceTopicModel topic = new ServiceTopicModel();
        topic.topic_id = topicId;
        topic.forum_id = forumId;
        topic.title = title;
        int type = Constants.helpHighlightUrl.equals(serviceUrl) ? 2 : Constants.helpPinUrl.equals(serviceUrl) ? 3 : 1;
        return newInstance(context, type, topic).putExtra("load", true);
    }

    int type;
    ServiceTopicModel topic;

    Toolbar toolbar;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView errorMessage;
    View activateLayout;
    Button activateButton;
    ProgressBar activateProgress;

    ServiceAdapter adapter;
    ServiceTopicPresenter presenter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_topic);
        Analytics.openView(this);

        type = getIntent().getIntExtra("type", 1);
        topic = (ServiceTopicModel) getIntent().getSerializableExtra("topic");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(type == 2 ? R.string.service_highlight_title : type == 3 ? R.string.service_pin_title : R.string.service_up_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        activateLayout = findViewById(R.id.activateLayout);
        activateButton = (Button) findViewById(R.id.activateButton);
        activateProgress = (ProgressBar) findViewById(R.id.activateProgress);

        presenter = new ServiceTopicPresenter(this, type, this);
        adapter = new ServiceAdapter(topic, this, this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.toggleTopic(topic);
            }
        });

        updateAdapter();
        presenter.updateButton(topic);
        if (getIntent().getBooleanExtra("load", false)) {
            loadTopic();
        }
    }

    /** Finds this topic in the service's list of my topics, which tells whether the service is on. */
    void loadTopic() {
        setActivateLayoutVisible(false);
        setProgressBarVisible(true);
        hideErrorMessage();
        Callback<ServiceInfoResponse> callback = new Callback<ServiceInfoResponse>() {
            @Override
            public void onResponse(Call<ServiceInfoResponse> call, Response<ServiceInfoResponse> response) {
                setProgressBarVisible(false);
                if (response.isSuccessful() && response.body() != null) {
                    if (response.body().topics != null) {
                        for (ServiceTopicModel model : response.body().topics) {
                            if (model.topic_id == topic.topic_id) {
                                setTopic(model);
                            }
                        }
                    }
                    updateAdapter();
                    presenter.updateButton(topic);
                    setActivateLayoutVisible(true);
                } else {
                    ErrorUtils.checkResponse(ServiceTopicActivity.this, true, this, call, response, new ErrorUtils.CheckResponseCallback() {
                        @Override
                        public void tokenIsValid(String message) {
                            showErrorMessage(message);
                        }

                        @Override
                        public void tokenIsInvalid() {
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ServiceInfoResponse> call, Throwable t) {
                setProgressBarVisible(false);
                showErrorMessage(ErrorUtils.getMessage(ServiceTopicActivity.this, t));
            }
        };
        if (type == 2) {
            ApiClient.instance.getHighlightInfo(callback);
        } else if (type == 3) {
            ApiClient.instance.getPinInfo(callback);
        } else {
            ApiClient.instance.getUpInfo(callback);
        }
    }

    /** The topic's title, then the row whose value the presenter's picker changes. */
    List<ServiceAdapterItem> items() {
        List<ServiceAdapterItem> items = new ArrayList<>();
        items.add(new ServiceAdapterItem(ServiceAdapterItem.Header, topic.title));
        if (type == 1) {
            String time = topic.time != null && topic.time.length() >= 5 ? topic.time.substring(0, 5) : getString(R.string.service_not_chosen);
            items.add(new ServiceAdapterItem(R.id.up_service_time, 0, getString(R.string.up_time), time).setTopic(topic));
        } else {
            String duration = topic.duration > 0 ? getString(R.string.service_days, topic.duration) : getString(R.string.service_not_chosen);
            items.add(new ServiceAdapterItem(type == 2 ? R.id.service_highlight_duration : R.id.service_pin_duration,
                    0, getString(R.string.duration), duration).setTopic(topic));
        }
        return items;
    }

    @Override
    public void onClick(ServiceAdapterItem serviceItem) {
        presenter.onItemClick(serviceItem);
    }

    @Override
    public void setTopic(ServiceTopicModel serviceTopicModel) {
        topic = serviceTopicModel;
    }

    @Override
    public void updateAdapter() {
        adapter.setItems(items(), 0);
    }

    @Override
    public void setActivateButtonText(String text) {
        activateButton.setText(text);
    }

    @Override
    public void setActivateButtonVisible(boolean visible) {
        activateButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setActivateLayoutVisible(boolean visible) {
        activateLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setActivateProgressVisible(boolean visible) {
        activateProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showDialog(String dialog, final int action) {
        SuccessfulDialog.newInstance()
                .setMassage(dialog)
                .setButton(null, new SimpleCallback() {
                    @Override
                    public void onCall() {
                        closeActivity(action);
                    }
                })
                .show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void closeActivity(int action) {
        setResult(action);
        finish();
    }

    // Nothing on this screen is pulled to refresh.
    @Override
    public void setSwipeToRefreshEnabled(boolean enabled) {
    }

    @Override
    public void setSwipeToRefreshRefreshing(boolean refreshing) {
    }

    @Override
    public void setRecyclerViewVisible(boolean visible) {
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
