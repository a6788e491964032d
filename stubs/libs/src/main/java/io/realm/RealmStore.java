// Part of the small in-memory replacement for Realm (its native engine does not run on the JVM): the store of
// one configuration path, holding the objects per class, the schema version and one write transaction at a
// time. Objects' fields (those of the model class and its superclasses below RealmObject, static and transient
// ones left out) are read and written by reflection.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

final class RealmStore {
    private static final Map<String, RealmStore> stores = new HashMap<>();

    final RealmSchema schema = new RealmSchema();
    private long version;
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final ReentrantLock writeLock = new ReentrantLock();

    private RealmStore(long version) {
        this.version = version;
    }

    /**
     * The store of the configuration's path; a new one starts at the configuration's schema version, an older
     * one is migrated to it.
     */
    static synchronized RealmStore open(RealmConfiguration configuration) {
        RealmStore store = stores.get(configuration.path);
        if (store == null) {
            store = new RealmStore(configuration.schemaVersion);
            stores.put(configuration.path, store);
        } else if (store.version < configuration.schemaVersion) {
            // Realm itself throws RealmMigrationNeededException when a migration is needed but
            // none is set, not IllegalStateException.
            if (configuration.migration == null) {
                throw new IllegalStateException("Migration is required from schema version " + store.version
                        + " to " + configuration.schemaVersion);
            }
            // The migration gets a DynamicRealm that only gives the schema, so it cannot read or
            // change the stored objects, unlike Realm, where a migration can query and rewrite
            // objects through its DynamicRealm.
            configuration.migration.migrate(new DynamicRealm(store), store.version, configuration.schemaVersion);
            store.version = configuration.schemaVersion;
        } else if (store.version > configuration.schemaVersion) {
            throw new IllegalArgumentException("Provided schema version " + configuration.schemaVersion
                    + " is less than last set version " + store.version);
        }
        return store;
    }

    void beginTransaction() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        writeLock.lock();
    }

    void commitTransaction() {
        writeLock.unlock();
    }

    private void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction");
        }
    }

    synchronized <E extends RealmObject> E copyOrUpdate(E object) {
        checkInTransaction();
        @SuppressWarnings("unchecked")
        Class<E> clazz = (Class<E>) object.getClass();
        Field key = null;
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                key = field;
            }
        }
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no @PrimaryKey, so it cannot be updated");
        }
        List<RealmObject> rows = table(clazz);
        E stored = null;
        for (RealmObject row : rows) {
            if (Objects.equals(read(key, row), read(key, object))) {
                stored = clazz.cast(row);
                break;
            }
        }
        if (stored == null) {
            stored = newObject(clazz);
            stored.realmStore = this;
            rows.add(stored);
        }
        // Each field value is copied by reference, so a linked model object or list is shared with
        // the unmanaged object rather than copied into the store, unlike Realm, which copies the
        // linked objects too.
        for (Field field : fields(clazz)) {
            write(field, stored, read(field, object));
        }
        return stored;
    }

    synchronized void delete(RealmObject object) {
        checkInTransaction();
        List<RealmObject> rows = table(object.getClass());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == object) {
                rows.remove(i);
                break;
            }
        }
        object.realmStore = null;
    }

    synchronized <E extends RealmObject> List<E> find(Class<E> clazz, List<Field> fields, List<Object> values) {
        List<E> found = new ArrayList<>();
        for (RealmObject row : table(clazz)) {
            boolean matches = true;
            for (int i = 0; i < fields.size() && matches; i++) {
                matches = Objects.equals(read(fields.get(i), row), values.get(i));
            }
            if (matches) {
                found.add(clazz.cast(row));
            }
        }
        return found;
    }

    private List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> rows = tables.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(clazz, rows);
        }
        return rows;
    }

    /** The named field of the model class, for queries. */
    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in " + clazz.getSimpleName());
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static <E> E newObject(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " needs a no-argument constructor", e);
        }
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
