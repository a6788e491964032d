/*
 * Describes the rows of the up-service screen. These include text rows, service rows with an icon,
 * title and description, and choose-theme and upping-theme rows tied to a topic_id. text and text2
 * carry whichever two strings the row type needs, and each constructor fills only the fields for
 * its type.
 */
package io.meldatix.dieselmobile.adapters.items;

import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;

import io.meldatix.dieselmobile.R;

public class UpServiceAdapterItem {
    public static final int SimpleTextItem = 0;
    public static final int AttentionTextItem = 1;
    public static final int UpServiceItem = 2;
    public static final int EditTextItem = 3;
    public static final int DescriptionItem = 4;
    public static final int HeaderItem = 5;
    public static final int ChooseThemeItem = 6;
    public static final int UppingThemeItem = 7;
    public static final int PaymentItem = 8;

    public int itemType;
    public int id;
    /**
     * No constructor here sets cost, so it stays 0 until a caller assigns it.
     */
    public double cost;
    public @DrawableRes int icon;
    public String text;
    public String text2;
    public int topic_id;

    public UpServiceAdapterItem(@IdRes int id, @DrawableRes int icon, String title, String description) {
        this.id = id;
        this.itemType = UpServiceItem;
        this.icon = icon;
        this.text = title;
        this.text2 = description;
    }

    /**
     * The caller picks itemType for the text-like kinds, and text2, icon and topic_id stay at
     * their defaults.
     */
    public UpServiceAdapterItem(@IdRes int id, int itemType, String title) {
        this.id = id;
        this.itemType = itemType;
        this.text = title;
    }

    /**
     * Uses a fixed resource id so this row can be found by id, and stores the theme name in text.
     */
    public UpServiceAdapterItem(int topic_id, String theme) {
        this.id = R.id.up_service_choose_theme;
        this.itemType = ChooseThemeItem;
        this.topic_id = topic_id;
        this.text = theme;
    }

    /**
     * Same as the choose-theme row but with its own fixed id and type, and the price string goes
     * in text2.
     */
    public UpServiceAdapterItem(int topic_id, String theme, String price) {
        this.id = R.id.up_service_upping_theme;
        this.itemType = UppingThemeItem;
        this.topic_id = topic_id;
        this.text = theme;
        this.text2 = price;
    }
}
