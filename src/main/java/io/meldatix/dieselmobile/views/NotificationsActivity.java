/*
 * The signed-in user's push-notification settings: six switches that NotificationsPresenter loads
 * from the server. Save sends them and, once the server has taken them, closes the screen;
 * unchanged switches close it without a request.
 */
package io.meldatix.dieselmobile.views;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.NotificationsInterface;
import io.meldatix.dieselmobile.models.NotificationSettingsModel;
import io.meldatix.dieselmobile.presenters.NotificationsPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

public class NotificationsActivity extends BaseActivity implements NotificationsInterface {

    Toolbar toolbar;
    View layout;
    ProgressBar progressBar;
    TextView errorMessage;
    SwitchCompat ownTopics;
    SwitchCompat subscribedTopics;
    SwitchCompat subscribedForums;
    SwitchCompat mailMessages;
    SwitchCompat serviceNotification;
    SwitchCompat paymentNotification;

    NotificationsPresenter presenter;
    // The settings as the server last gave or took them.
    NotificationSettingsModel settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        Analytics.openView(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(R.string.notifications);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        layout = findViewById(R.id.layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        ownTopics = (SwitchCompat) findViewById(R.id.own_topics);
        subscribedTopics = (SwitchCompat) findViewById(R.id.subscribed_topics);
        subscribedForums = (SwitchCompat) findViewById(R.id.subscribed_forums);
        mailMessages = (SwitchCompat) findViewById(R.id.mail_messages);
        serviceNotification = (SwitchCompat) findViewById(R.id.service_notification);
        paymentNotification = (SwitchCompat) findViewById(R.id.payment_notification);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NotificationSettingsModel changed = new NotificationSettingsModel(ownTopics.isChecked(),
                        subscribedTopics.isChecked(), subscribedForums.isChecked(), mailMessages.isChecked(),
                        serviceNotification.isChecked(), paymentNotification.isChecked());
                if (changed.equals(settings)) {
                    finish();
                } else {
                    presenter.updateNotificationSettings(changed);
                }
            }
        });

        presenter = new NotificationsPresenter(this, this);
        presenter.getNotificationSettings();
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLayoutVisible(boolean visible) {
        layout.setVisibility(visible ? View.VISIBLE : View.GONE);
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
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void closeActivity() {
        finish();
    }

    @Override
    public void updateNotificationSettings(NotificationSettingsModel settingsModel) {
        settings = settingsModel;
        hideErrorMessage();
        ownTopics.setChecked(settingsModel.own_topics);
        subscribedTopics.setChecked(settingsModel.subscribed_topics);
        subscribedForums.setChecked(settingsModel.subscribed_forums);
        mailMessages.setChecked(settingsModel.mail_messages);
        serviceNotification.setChecked(settingsModel.service_notification);
        paymentNotification.setChecked(settingsModel.payment_notification);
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
