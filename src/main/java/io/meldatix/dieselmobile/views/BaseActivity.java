/*
 * A base activity that shows incoming notifications as a snackbar while in the foreground, applies
 * day/night mode once after a delay, and offers alert dialog helpers. The receiver is created in
 * onCreate, registered with LocalBroadcastManager for "FirebaseBroadcastAction" in onResume and
 * unregistered in onPause, so notifications are handled only between those calls. Subclasses can
 * override onReceive to change how a notification is shown. Every alert helper skips showing when
 * the activity is finishing or destroyed.
 */
package io.meldatix.dieselmobile.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.models.NotificationModel;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onDestroy and returned by the isDestroyed override, which also works below API 17,
     * where Activity.isDestroyed does not exist.
     */
    private boolean isDestroyed = false;
    private boolean dayNightApplied = false;
    private BroadcastReceiver broadcastReceiver;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The view factory is installed before super.onCreate so it is in place before any view is
        // inflated.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BaseActivity.this.onReceive(new NotificationModel(intent));
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                new IntentFilter("FirebaseBroadcastAction")
        );
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // applyDayNight runs 1000 ms after resume and is retried on each later resume until it
        // reports true.
        if (!dayNightApplied) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dayNightApplied = getDelegate().applyDayNight();
                }
            }, 1000);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    public void onReceive(NotificationModel model) {
        onReceive(model, true);
    }

    public void onReceive(NotificationModel model, boolean showSystemMessage) {
        String title = model.notificationTitle;
        // An empty title gives just the body. A title "A" with body "B" gives "A\nB".
        String message = title + (title.isEmpty() ? "" : "\n") + model.notificationBody;
        final Snackbar snackbar = Snackbar.make(getWindow().getDecorView(), message, Snackbar.LENGTH_LONG);
        TextView snackbarText = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(0xFFFFFFFF);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action opens the model's intent with the model's own request code.
                startActivityForResult(model.createIntent(BaseActivity.this), model.getRequestCode());
            }
        };

        // With showSystemMessage false the snackbar only shows the text and has no action button.
        if (showSystemMessage) {
            snackbar.setAction(R.string.show, listener);
        }
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        snackbar.show();
    }

    public void showToast(String title, String message, View.OnClickListener listener) {
    }

    public void showSimpleAlert(String message) {
        showSimpleAlert(R.string.attention, message);
    }

    public void showSimpleAlert(@StringRes int message) {
        showSimpleAlert(R.string.attention, getString(message));
    }

    public void showSimpleAlert(@StringRes int title, @StringRes int message) {
        showSimpleAlert(title, getString(message));
    }

    public void showSimpleAlert(@StringRes int title, String message) {
        // Showing a dialog on a finishing or destroyed activity can fail with a BadTokenException,
        // so the alert is skipped instead.
        if (!isFinishing() && !isDestroyed)
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.close, null)
                    .show();
    }

    public void showNoInternet() {
        showSimpleAlert(R.string.connection_error);
    }

    public void showNoServerConnection() {
        showSimpleAlert(R.string.message_server_internal_error);
    }

    /**
     * The cancel button always uses the close label here.
     */
    public void showSimpleAlert(@StringRes int title, @StringRes int message, @StringRes int ok, DialogInterface.OnClickListener onOk) {
        showSimpleAlert(title, message, R.string.close, ok, onOk);
    }

    public void showSimpleAlert(@StringRes int title, @StringRes int message, @StringRes int cancel, @StringRes int ok, DialogInterface.OnClickListener onOk) {
        if (!isFinishing() && !isDestroyed)
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(cancel, null)
                    .setPositiveButton(ok, onOk)
                    .show();
    }

    /**
     * Builds an alert with the attention title, a close button and a repeat button that runs onOk.
     */
    public void showRepeatAlert(@StringRes int message, DialogInterface.OnClickListener onOk) {
        showSimpleAlert(R.string.attention, message, R.string.close, R.string.repeat, onOk);
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Alerts requested after this point are skipped by the isDestroyed checks.
        isDestroyed = true;
    }

    void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View currentFocusedView = getCurrentFocus();
            if (currentFocusedView != null) {
                // When nothing has focus, the decor view's token is used instead.
                inputManager.hideSoftInputFromWindow(currentFocusedView.getWindowToken(),
                        0);
            } else {
                // With no focused view the keyboard is hidden from the window's own token.
                inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                        0);
            }
        }
    }
}
