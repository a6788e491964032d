// Stand-in for Realm's model base class, part of the small in-memory replacement for Realm (its native engine
// does not run on the JVM). An object is managed while it is stored in a Realm store.
package io.realm;

public abstract class RealmObject {
    /** The store holding this object; null while the object is not stored (unmanaged) or once deleted. */
    transient RealmStore realmStore;

    /** Deletes this stored object; only inside a write transaction. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalStateException("Only an object stored in a Realm can be deleted from it");
        }
        realmStore.delete(this);
    }
}
