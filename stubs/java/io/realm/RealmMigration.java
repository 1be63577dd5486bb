// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
