// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
