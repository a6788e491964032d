// Stand-in for Realm's query results, part of the small in-memory replacement for Realm (its native engine does
// not run on the JVM). A read-only list that runs its query again on each read, so it follows the store.
package io.realm;

import java.util.AbstractList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int location) {
        return query.find().get(location);
    }

    @Override
    public int size() {
        return query.find().size();
    }
}
