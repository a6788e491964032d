/*
 * About the app: the app's version, the OS and the device. AppInfoPresenter fills them in and,
 * from remote config's androidVersion, shows an update button that opens the app's store page.
 */
package io.meldatix.dieselmobile.views;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.interfaces.AppInfoInterface;
import io.meldatix.dieselmobile.presenters.AppInfoPresenter;
import io.meldatix.dieselmobile.utils.Analytics;

/**
 * Each setter here writes into a view found in onCreate, so the presenter may call them only after
 * those lookups have run.
 */
public class AppInfoActivity extends BaseActivity implements AppInfoInterface {

    Toolbar toolbar;
    TextView appVersion;
    TextView osVersion;
    TextView phoneModel;
    ProgressBar indicator;
    /**
     * Kept as a plain View: it only needs a click listener and a visibility.
     */
    View update;
    AppInfoPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        Analytics.openView(this);

        // The title colour is set before the toolbar becomes the action bar, and the up arrow is
        // switched on only when an action bar exists.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(R.string.about);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        appVersion = (TextView) findViewById(R.id.appVersion);
        osVersion = (TextView) findViewById(R.id.osVersion);
        phoneModel = (TextView) findViewById(R.id.phoneModel);
        indicator = (ProgressBar) findViewById(R.id.progressBar);
        update = findViewById(R.id.update);

        // The presenter fills the views from its constructor, so it comes after them.
        presenter = new AppInfoPresenter(this);
        // The activity does nothing with the tap itself; what the button does is left to the
        // presenter, which also decides through setUpdateButtonVisible whether it shows at all.
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.updateClick();
            }
        });
    }

    @Override
    public void setPhoneModelText(String text) {
        phoneModel.setText(text);
    }

    @Override
    public void setOsVersionText(String text) {
        osVersion.setText(text);
    }

    @Override
    public void updateAppVersionText(String text) {
        appVersion.setText(text);
    }

    @Override
    public void setIndicatorVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden spinner or button takes no room in the layout.
        indicator.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setUpdateButtonVisible(boolean visible) {
        update.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and returns to the one below it; any other item goes to
        // the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
