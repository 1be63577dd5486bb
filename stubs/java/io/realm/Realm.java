// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

import android.content.Context;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A handle on the store of one Realm file. Writes happen inside a transaction. */
public class Realm implements Closeable {
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "realm-async");
        t.setDaemon(true);
        return t;
    });
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        Context context;
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            context = applicationContext;
            configuration = defaultConfiguration;
        }
        if (context == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        if (configuration == null) {
            configuration = new RealmConfiguration.Builder().build();
        }
        // A new handle is made on each call here, whereas Realm hands back the same cached,
        // reference-counted instance to repeated calls on one thread.
        return new Realm(RealmStore.open(context, configuration));
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store, clazz.getSimpleName(), clazz);
    }

    public void beginTransaction() {
        checkOpen();
        store.writeLock.lock();
    }

    public void commitTransaction() {
        store.checkInTransaction();
        try {
            store.committed();
        } finally {
            store.writeLock.unlock();
        }
    }

    public void cancelTransaction() {
        store.checkInTransaction();
        store.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return store.writeLock.isHeldByCurrentThread();
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.upsert(object);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(store.upsert(object));
        }
        return managed;
    }

    public void insertOrUpdate(RealmModel object) {
        store.upsert(object);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        if (store.primaryKey(clazz) != null) {
            throw new IllegalArgumentException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        return store.add(clazz.cast(RealmStore.newInstance(clazz)));
    }

    public void delete(Class<? extends RealmModel> clazz) {
        store.checkInTransaction();
        store.clear(clazz.getSimpleName());
    }

    public void deleteAll() {
        store.checkInTransaction();
        store.clearAll();
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /** Runs the transaction off this thread; the callbacks come back on this thread's looper. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        // Nothing is returned here, whereas Realm returns a RealmAsyncTask through which the
        // pending transaction can be cancelled.
        checkOpen();
        Looper looper = Looper.myLooper();
        ASYNC.execute(() -> {
            Realm realm = new Realm(store);
            realm.beginTransaction();
            try {
                transaction.execute(realm);
                realm.commitTransaction();
            } catch (Throwable error) {
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                if (onError != null) {
                    RealmStore.post(looper, () -> onError.onError(error));
                }
                return;
            } finally {
                realm.close();
            }
            if (onSuccess != null) {
                RealmStore.post(looper, onSuccess::onSuccess);
            }
        });
    }

    @Override
    public void close() {
        if (!closed && store.writeLock.isHeldByCurrentThread()) {
            store.writeLock.unlock();
        }
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
