// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

/** The store as the migration sees it: by class and column names. */
public class DynamicRealm {
    private final RealmStore store;

    DynamicRealm(RealmStore store) {
        this.store = store;
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(store, className, null);
    }
}
