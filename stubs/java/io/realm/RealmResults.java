// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live result. Read on a looper thread, it sees that thread's own changes at once and other
 * threads' commits when its looper gets to them, as Realm's auto-refresh does; elsewhere it sees
 * every change at once.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final Looper looper = Looper.myLooper();
    private List<E> cache;
    private long cacheVersion = -1;
    private volatile boolean stale;
    private final List<RealmChangeListener<RealmResults<E>>> listeners = new CopyOnWriteArrayList<>();
    private List<Object> lastPrint;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        if (looper != null) {
            query.store.track(this);
        }
    }

    private synchronized List<E> current() {
        long version = query.store.version;
        if (cache == null || (looper == null ? version != cacheVersion : stale)) {
            stale = false;
            cache = query.evaluate();
            cacheVersion = version;
        }
        return cache;
    }

    @Override
    public E get(int index) {
        // Realm throws IllegalStateException when results are read off the thread that made them;
        // this stub allows any thread.
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    /** Iterates over a snapshot, so deleting inside the loop doesn't skip elements. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(current()).iterator();
    }

    public E last() {
        List<E> list = current();
        if (list.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return list.get(list.size() - 1);
    }

    /**
     * Realm rejects a non-numeric field with IllegalArgumentException; here non-numeric values are
     * skipped, so such a field sums to 0.
     */
    public Number sum(String field) {
        return sum(current(), field);
    }

    static Number sum(List<?> objects, String field) {
        long longSum = 0;
        double doubleSum = 0;
        boolean integral = true;
        for (Object o : objects) {
            Object v = RealmStore.read(o, field);
            if (v instanceof Number) {
                if (RealmStore.isIntegral(v)) {
                    longSum += ((Number) v).longValue();
                } else {
                    integral = false;
                }
                doubleSum += ((Number) v).doubleValue();
            }
        }
        return integral ? (Number) longSum : (Number) doubleSum;
    }

    public boolean deleteAllFromRealm() {
        List<E> list = new ArrayList<>(current());
        for (E e : list) {
            query.store.delete(e instanceof DynamicRealmObject ? ((DynamicRealmObject) e).object : e);
        }
        return !list.isEmpty();
    }

    /**
     * Realm rejects a null listener, or a thread without a looper, with an exception; here such a
     * listener is kept, and without a looper it is never called, because such results are not
     * tracked.
     */
    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (lastPrint == null) {
            lastPrint = RealmStore.fingerprint(current());
        }
        listeners.add(listener);
    }

    void storeChanged(boolean commit) {
        if (Looper.myLooper() == looper) {
            stale = true;
            if (commit && !listeners.isEmpty()) {
                RealmStore.post(looper, this::notifyIfChanged);
            }
        } else if (commit) {
            RealmStore.post(looper, () -> {
                stale = true;
                notifyIfChanged();
            });
        }
    }

    private void notifyIfChanged() {
        if (listeners.isEmpty()) {
            return;
        }
        List<Object> print = RealmStore.fingerprint(current());
        if (print.equals(lastPrint)) {
            return;
        }
        lastPrint = print;
        for (RealmChangeListener<RealmResults<E>> l : listeners) {
            l.onChange(this);
        }
    }
}
