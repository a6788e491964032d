/*
 * Builds the rows of the settings list shown in a RecyclerView. The constructor attaches the given
 * adapter and layout manager once. updateAdapter rebuilds the whole row list from the values
 * stored in DataStorage and the current permission state, then replaces the adapter's items, so
 * calling it again refreshes the screen after a setting or permission changes. Each group is a
 * header, its setting rows and a separator.
 */
package io.meldatix.dieselmobile.presenters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import io.meldatix.dieselmobile.R;
import io.meldatix.dieselmobile.adapters.AppSettingsAdapter;
import io.meldatix.dieselmobile.adapters.items.AppSettingsItem;
import io.meldatix.dieselmobile.interfaces.AppSettingsInterface;
import io.meldatix.dieselmobile.utils.DataStorage;

import java.util.ArrayList;
import java.util.List;

public class AppSettingsPresenter {
    private AppSettingsInterface appSettingsInterface;
    private Context context;
    private RecyclerView recyclerView;
    private AppSettingsAdapter adapter;

    /**
     * The layout manager is only attached here and is not kept in a field.
     */
    public AppSettingsPresenter(Context context, RecyclerView recyclerView, AppSettingsAdapter addSettingsAdapter, LinearLayoutManager linearLayoutManager, AppSettingsInterface appSettingsInterface) {
        this.appSettingsInterface = appSettingsInterface;
        this.context = context;
        this.recyclerView = recyclerView;
        adapter = addSettingsAdapter;
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(linearLayoutManager);
    }

    public void updateAdapter() {
        // item type 0 is a section header, 3 closes a section
        List<AppSettingsItem> items = new ArrayList<>();
        items.add(new AppSettingsItem(AppSettingsItem.Header, R.string.favorites));
        // Each toggle row pairs an R.id, a title string and its current boolean value read from
        // DataStorage.get().
        items.add(new AppSettingsItem(R.id.app_setting_favorites, R.string.show_on_main, DataStorage.get().isFavoritesOnMain));
        items.add(new AppSettingsItem(AppSettingsItem.Separator));

        items.add(new AppSettingsItem(AppSettingsItem.Header, R.string.to_last_read_message_header));
        items.add(new AppSettingsItem(R.id.app_setting_to_last_read_message, R.string.to_last_read_message, DataStorage.get().goToLastReadMessage));
        items.add(new AppSettingsItem(AppSettingsItem.Separator));

        // Runtime permissions exist only from API 23 (M); on older devices they are granted at
        // install, so the whole permissions group is left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            items.add(new AppSettingsItem(AppSettingsItem.Header, R.string.permissions));

            // Permission state is checked again on every updateAdapter call, so a grant or revoke
            // made elsewhere shows on the next refresh.
            items.add(new AppSettingsItem(R.id.app_setting_camera_permission, R.string.camera,
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED));

            items.add(new AppSettingsItem(R.id.app_setting_storage_permission, R.string.storage,
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));

            items.add(new AppSettingsItem(AppSettingsItem.Separator));
        }

        items.add(new AppSettingsItem(AppSettingsItem.Header, R.string.app_settings));
        items.add(new AppSettingsItem(R.id.app_setting_load_images_with_wifi, R.string.load_images_with_wifi, DataStorage.get().loadImagesWithWifi));
        // The night mode row uses the constructor that takes an options array and the stored
        // nightMode value, not a boolean toggle.
        items.add(new AppSettingsItem(R.id.app_setting_night_mode, R.string.night_mode, R.array.night_modes, DataStorage.get().nightMode));
        items.add(new AppSettingsItem(AppSettingsItem.Separator));

        // The list is built from scratch each time and handed over whole, with no incremental
        // diff.
        adapter.setItems(items);
    }
}
