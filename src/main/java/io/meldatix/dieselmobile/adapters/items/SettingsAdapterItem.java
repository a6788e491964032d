/*
 * Describes one row of the settings menu. It can be a profile row with name, avatar and group, a
 * setting row with icon, name and an optional title, or a separator or space row. The constructor
 * used fixes itemType.
 */
package io.meldatix.dieselmobile.adapters.items;

import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;

import io.meldatix.dieselmobile.R;

public class SettingsAdapterItem {
    public static final int ProfileItem = 0;
    public static final int SettingItem = 1;
    public static final int Separator   = 2;
    public static final int Space       = 3;

    public int itemType;
    public int id;
    public @DrawableRes int icon;
    public String name;
    public String title;
    public String avatar;
    public String group;

    public SettingsAdapterItem(@IdRes int id, String name, String avatar, String group) {
        this.itemType = ProfileItem;
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.group = group;
    }

    /**
     * Leaves title null; the four-argument form adds the secondary title.
     */
    public SettingsAdapterItem(@IdRes int id, @DrawableRes int icon, String name) {
        this.itemType = SettingItem;
        this.id = id;
        this.icon = icon;
        this.name = name;
    }

    public SettingsAdapterItem(@IdRes int id, @DrawableRes int icon, String name, String title) {
        this.itemType = SettingItem;
        this.id = id;
        this.icon = icon;
        this.name = name;
        this.title = title;
    }

    /**
     * For layout-only rows such as Separator or Space, id is set to R.id.setting instead of
     * staying 0.
     */
    public SettingsAdapterItem(int itemType) {
        this.id = R.id.setting;
        this.itemType = itemType;
    }
}
