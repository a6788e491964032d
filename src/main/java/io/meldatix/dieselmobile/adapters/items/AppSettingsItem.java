/*
 * Describes one row of the app settings list, and the constructor used fixes its kind. The
 * id/title/checked constructor keeps the default Switch, the array-resource constructor sets
 * Spinner, and the other two take the type as an argument. Only the fields that kind uses are
 * filled, and the rest keep Java defaults.
 */
package io.meldatix.dieselmobile.adapters.items;

import android.support.annotation.ArrayRes;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;

public class AppSettingsItem {
    public static final int Header      = 0;
    public static final int Switch      = 1;
    public static final int Spinner     = 2;
    public static final int Separator   = 3;
    public static final int Space       = 4;

    public int id;
    public int title;
    public boolean checked;
    public int items;
    public int selectedItem;

    /**
     * The default is Switch, so the three-argument switch constructor does not need to set the
     * type.
     */
    public int itemType = Switch;

    public AppSettingsItem(@IdRes int id, @StringRes int title, boolean checked) {
        this.id = id;
        this.title = title;
        this.checked = checked;
    }

    public AppSettingsItem(@IdRes int id, @StringRes int title, @ArrayRes int items, int sSelectedItem) {
        this.itemType = Spinner;
        this.id = id;
        this.title = title;
        this.items = items;
        // Negative selections are clamped to zero, so -1 becomes 0 and the first entry of the
        // array is selected.
        this.selectedItem = sSelectedItem > 0 ? sSelectedItem : 0;
    }

    public AppSettingsItem(int itemType, @StringRes int title) {
        this.itemType = itemType;
        this.title = title;
    }

    public AppSettingsItem(int itemType) {
        this.itemType = itemType;
    }
}
