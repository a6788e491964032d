// Stand-in for Realm, part of a small working in-memory replacement (Realm's native engine and its bytecode step
// for model classes do not run on the JVM). Objects are kept per class in a store shared by all Realm
// instances of one configuration for the life of the process; queries and updates go by the models' fields.
package io.realm;

import android.content.Context;

public class Realm {
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** Keeps the application context and makes the default configuration (schema version 0). */
    public static void init(Context context) {
        synchronized (Realm.class) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
        setDefaultConfiguration(new RealmConfiguration.Builder().build());
    }

    static synchronized Context applicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return applicationContext;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /** A Realm on the default configuration's store; opening it runs the migration if the store is older. */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(RealmStore.open(configuration));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, clazz);
    }

    /**
     * Stores a copy of the object, or, when an object with the same @PrimaryKey value is stored, updates that
     * one's fields. Returns the stored object. Only inside a write transaction.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        return store.copyOrUpdate(object);
    }

    /**
     * Runs the transaction as the one write transaction of this store. Changes made before an exception in it
     * are kept; the exception is passed on.
     */
    public void executeTransaction(Transaction transaction) {
        store.beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            store.commitTransaction();
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
