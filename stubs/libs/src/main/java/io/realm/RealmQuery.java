// Stand-in for Realm's query, part of the small in-memory replacement for Realm (its native engine does not run
// on the JVM). Conditions compare the stored objects' field values, read by reflection; all must hold.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        fields.add(RealmStore.field(clazz, fieldName));
        values.add(value);
        return this;
    }

    /** Live results: they follow later changes to the store. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    /** The first matching object, or null. */
    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    List<E> find() {
        return store.find(clazz, fields, values);
    }
}
