/*
 * Holds one row of a forum list: a header carrying a list of models, a topic, or an advert string.
 * type is set by whichever constructor is used, and its values are 4, 5 and 6 rather than starting
 * at 0.
 */
package io.meldatix.dieselmobile.adapters.items;

import io.meldatix.dieselmobile.models.BaseModel;
import io.meldatix.dieselmobile.models.TopicModel;

import java.util.List;

public class ForumAdapterItem {
    public static final int Header = 5;
    public static final int Topic = 4;
    public static final int Advert = 6;

    public int type;
    public TopicModel topic;
    public String advert;
    public List<? extends BaseModel> headers;

    /**
     * Accepts a list of any BaseModel subclass, and the list itself is stored, not copied.
     */
    public ForumAdapterItem(List<? extends BaseModel> headers) {
        this.headers = headers;
        this.type = Header;
    }

    public ForumAdapterItem(TopicModel topic) {
        this.topic = topic;
        type = Topic;
    }

    public ForumAdapterItem(String advert){
        this.advert = advert;
        type = Advert;
    }
}
