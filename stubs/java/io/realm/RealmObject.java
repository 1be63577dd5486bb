// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

import java.util.HashMap;
import java.util.Map;

/** Base of the models. A managed object is the very instance the store keeps. */
public abstract class RealmObject implements RealmModel {
    transient RealmStore store;
    transient boolean deleted;
    /** Values of columns that only the migration's schema record has (no Java field). */
    transient Map<String, Object> dynamicValues;

    public final void deleteFromRealm() {
        if (store == null) {
            throw new IllegalStateException("Object not managed by Realm, so it cannot be removed.");
        }
        store.delete(this);
    }

    public final boolean isValid() {
        return !deleted;
    }

    Map<String, Object> dynamicValues() {
        if (dynamicValues == null) {
            dynamicValues = new HashMap<>();
        }
        return dynamicValues;
    }
}
