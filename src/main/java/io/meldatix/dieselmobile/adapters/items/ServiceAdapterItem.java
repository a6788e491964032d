/*
 * Describes one row of the services screen using eight type constants, covering plain text,
 * headers, icon rows and topic rows. Each constructor fills only the fields its type uses.
 * setTopic returns the item itself, so a topic can be attached inline while a list is built.
 */
package io.meldatix.dieselmobile.adapters.items;

import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;

import io.meldatix.dieselmobile.models.ServiceTopicModel;

public class ServiceAdapterItem {
    public static final int Text         = 0;
    public static final int Header       = 1;
    public static final int Header2      = 2;
    public static final int Description  = 3;
    public static final int Complex      = 4;
    public static final int Attention    = 5;
    public static final int Topic        = 6;
    public static final int Empty        = 7;

    public int id;
    public int type;
    public @DrawableRes int icon;
    public CharSequence title;
    public String description;
    public ServiceTopicModel topic;

    /**
     * Always produces a Complex row with an icon, a title and a description.
     */
    public ServiceAdapterItem(@IdRes int id, @DrawableRes int icon, CharSequence title, String description) {
        this.type = Complex;
        this.id = id;
        this.icon = icon;
        this.title = title;
        this.description = description;
    }

    /**
     * The caller picks the type here, and id lets callers tell apart rows that share a type.
     */
    public ServiceAdapterItem(@IdRes int id, int type, CharSequence title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }

    public ServiceAdapterItem(int type, CharSequence title) {
        this.type = type;
        this.title = title;
    }

    public ServiceAdapterItem(ServiceTopicModel topic) {
        this.type = Topic;
        this.topic = topic;
    }

    /**
     * Returns this so it can be chained after a constructor, for example new
     * ServiceAdapterItem(Header, title).setTopic(topic). The type is left unchanged.
     */
    public ServiceAdapterItem setTopic(ServiceTopicModel topic) {
        this.topic = topic;
        return this;
    }
}
