// Stand-in for Realm's untyped Realm handed to migrations, part of the small in-memory replacement for Realm
// (its native engine does not run on the JVM). It gives the store's schema.
package io.realm;

public class DynamicRealm {
    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return store.schema;
    }
}
