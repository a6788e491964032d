/*
 * Realm-stored record of the last read message position in each topic, keyed by topic id.
 */
package io.meldatix.dieselmobile.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class LastReadMessageModel extends RealmObject {

    /**
     * Holds the primary key's field name, so queries can refer to it without a literal.
     */
    public static final String key = "topic_id";

    @PrimaryKey
    public int topic_id;

    public int lastReadMessagePosition;

    /**
     * Realm requires a public no-argument constructor to create managed objects.
     */
    public LastReadMessageModel() {

    }

    public LastReadMessageModel(int topic_id, int lastReadMessagePosition) {
        this.topic_id = topic_id;
        this.lastReadMessagePosition = lastReadMessagePosition;
    }
}
