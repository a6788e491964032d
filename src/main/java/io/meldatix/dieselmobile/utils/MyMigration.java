/*
 * Upgrades the Realm schema between versions: coming from version 0, it adds the
 * LastReadMessageModel table, keyed by an int topic_id and holding an int lastReadMessagePosition,
 * while every other starting version changes nothing.
 */
package io.meldatix.dieselmobile.utils;

import io.meldatix.dieselmobile.models.LastReadMessageModel;
import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class MyMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {
            schema.create(LastReadMessageModel.class.getSimpleName())
                    .addField("topic_id",Integer.TYPE)
                    .addField("lastReadMessagePosition",Integer.TYPE)
                    .addPrimaryKey("topic_id");
        }
    }
}
