/*
 * The app's own settings: favorites on the main screen, opening a topic at the last read post, the
 * camera and storage permissions, images only on Wi-Fi and night mode. AppSettingsPresenter builds
 * the rows from DataStorage and the granted permissions; a tapped row changes its setting and the
 * rows are built again. A changed setting makes the screen return RESULT_OK, upon which
 * SettingsFragment (request 235) restarts the main screen with it.
 */
package io.meldatix.dieselmobile.views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.AppSettingsAdapter;
import io.meldatix.dieselmobile.adapters.items.AppSettingsItem;
import io.meldatix.dieselmobile.interfaces.AppSettingsInterface;
import io.meldatix.dieselmobile.presenters.AppSettingsPresenter;
import io.meldatix.dieselmobile.utils.Analytics;
import io.meldatix.dieselmobile.utils.DataStorage;

public class AppSettingsActivity extends BaseActivity implements AppSettingsInterface, AppSettingsAdapter.OnItemClickListener {

    private static final int PERMISSION_REQUEST = 41;

    Toolbar toolbar;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    TextView errorMessage;
    AppSettingsPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_with_toolbar);
        Analytics.openView(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        toolbar.setTitle(R.string.system_settings);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        findViewById(R.id.swipeToRefreshSwipeLayout).setEnabled(false);

        presenter = new AppSettingsPresenter(this, recyclerView, new AppSettingsAdapter(this),
                new LinearLayoutManager(this), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Built on every resume: a permission may have been changed in the system settings.
        presenter.updateAdapter();
    }

    @Override
    public void onClick(AppSettingsItem item) {
        switch (item.id) {
            case R.id.app_setting_favorites:
                DataStorage.setFavoritesOnMain(!item.checked);
                setResult(RESULT_OK);
                break;
            case R.id.app_setting_to_last_read_message:
                DataStorage.setGoToLastReadMessage(!item.checked);
                setResult(RESULT_OK);
                break;
            case R.id.app_setting_load_images_with_wifi:
                DataStorage.setLoadImagesWithWifi(!item.checked);
                setResult(RESULT_OK);
                break;
            case R.id.app_setting_night_mode:
                // The choices are indexed by AppCompatDelegate's night modes.
                DataStorage.setNightMode(item.selectedItem);
                setResult(RESULT_OK);
                break;
            case R.id.app_setting_camera_permission:
                togglePermission(android.Manifest.permission.CAMERA, item.checked);
                break;
            case R.id.app_setting_storage_permission:
                togglePermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, item.checked);
                break;
        }
        presenter.updateAdapter();
    }

    /**
     * A missing permission is asked for; a granted one can only be taken back by the user, in the
     * system's page of this app.
     */
    private void togglePermission(String permission, boolean granted) {
        if (!granted) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, PERMISSION_REQUEST);
        } else {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        presenter.updateAdapter();
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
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
