// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

/** Marks a class whose objects the in-memory store keeps. */
public interface RealmModel {
}
