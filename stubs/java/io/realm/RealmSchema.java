// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

import java.util.LinkedHashMap;

/** The store's record of its classes. */
public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        return store.schema.containsKey(className) ? new RealmObjectSchema(store, className) : null;
    }

    public RealmObjectSchema create(String className) {
        if (store.schema.containsKey(className)) {
            throw new IllegalArgumentException("Class already exists: " + className);
        }
        store.schema.put(className, new LinkedHashMap<>());
        store.table(className);
        return new RealmObjectSchema(store, className);
    }

    public void remove(String className) {
        store.dropTable(className);
    }
}
