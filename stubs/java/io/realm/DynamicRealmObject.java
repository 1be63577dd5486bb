// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

/** A stored object seen by column name, as the migration sees it. */
public class DynamicRealmObject {
    final Object object;

    DynamicRealmObject(Object object) {
        this.object = object;
    }

    @SuppressWarnings("unchecked")
    public <E> E get(String field) {
        return (E) RealmStore.read(object, field);
    }

    public void set(String field, Object value) {
        RealmStore.write(object, field, value);
    }
}
