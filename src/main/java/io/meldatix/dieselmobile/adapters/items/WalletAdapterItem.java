/*
 * Describes the rows of the wallet screen. These are two-text rows with an icon, choice rows with
 * or without an icon, rows whose type the caller passes in, and separators from the no-argument
 * constructor. The constants are not consecutive (0, 2, 5, 9), so compare types by name, not by
 * position.
 */
package io.meldatix.dieselmobile.adapters.items;

import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;

public class WalletAdapterItem {
    public static final int Separator        = 0;
    public static final int SimleTwoText      = 2;
    public static final int HeaderItem      = 5;
    public static final int ChooseItem       = 9;

    public int id;
    public int itemType;

    public int icon;
    public String text;
    public String text2;
    public int topic_id;

    public WalletAdapterItem(@IdRes int id, @DrawableRes int icon, String title, String description) {
        this.id = id;
        this.itemType = SimleTwoText;
        this.icon = icon;
        this.text = title;
        this.text2 = description;
    }

    /**
     * Argument order separates this from the two-text constructor: here title comes before icon,
     * and the row is always ChooseItem.
     */
    public WalletAdapterItem(@IdRes int id, String title, @DrawableRes int icon) {
        this.id = id;
        this.itemType = ChooseItem;
        this.text = title;
        this.icon = icon;
    }

    /**
     * Same as the icon choice row, but with icon 0, which is not a valid drawable resource, so no
     * drawable is meant.
     */
    public WalletAdapterItem(@IdRes int id, String title) {
        this.id = id;
        this.itemType = ChooseItem;
        this.text = title;
        this.icon = 0;
    }

    /**
     * The caller supplies itemType, for example HeaderItem, and icon, text2 and topic_id stay at
     * their defaults.
     */
    public WalletAdapterItem(@IdRes int id, int itemType, String title) {
        this.id = id;
        this.itemType = itemType;
        this.text = title;
    }

    /**
     * A separator carries no id, text or icon; all of them stay at their defaults.
     */
    public WalletAdapterItem() {
        this.itemType = Separator;
    }

}
