// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

import java.util.ArrayList;

/** A list field of a model; Gson builds it through the public no-arg constructor. */
public class RealmList<E> extends ArrayList<E> {
    public RealmList() {
    }

    public E last() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return get(size() - 1);
    }
}
