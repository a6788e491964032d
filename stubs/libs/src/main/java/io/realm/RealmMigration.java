// Stand-in for Realm's migration callback, part of the small in-memory replacement for Realm (its native
// engine does not run on the JVM). Run when a store is opened with a higher schema version than it has.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
