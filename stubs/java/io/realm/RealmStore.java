// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** One in-memory store per Realm file: its tables, its schema record and its write lock. */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    /** Raised by every change, so results know when to evaluate their query again. */
    volatile long version;
    long schemaVersion;
    private final Map<String, List<Object>> tables = new HashMap<>();
    /** Class name to its columns and their types, as the migration API sees them. */
    final Map<String, LinkedHashMap<String, Class<?>>> schema = new LinkedHashMap<>();
    final Map<String, String> primaryKeys = new HashMap<>();
    /** The results read on a looper thread, which see other threads' commits on their looper. */
    private final List<WeakReference<RealmResults<?>>> live = new ArrayList<>();

    static RealmStore open(Context context, RealmConfiguration config) {
        String path = new File(context.getFilesDir(), config.name).getAbsolutePath();
        RealmStore store;
        synchronized (STORES) {
            store = STORES.get(path);
            if (store == null) {
                store = new RealmStore();
                store.schemaVersion = config.schemaVersion;
                STORES.put(path, store);
                return store;
            }
        }
        store.writeLock.lock();
        try {
            if (store.schemaVersion > config.schemaVersion) {
                throw new IllegalArgumentException("Provided schema version " + config.schemaVersion
                        + " is less than last set version " + store.schemaVersion + ".");
            }
            if (store.schemaVersion < config.schemaVersion) {
                // Realm throws RealmMigrationNeededException, not IllegalStateException, when a
                // migration is needed and none is set. This stub also compares only version
                // numbers, while Realm demands a migration as well when the model classes change
                // without a version bump.
                if (config.migration == null) {
                    throw new IllegalStateException("Migration is required due to a schema version change.");
                }
                config.migration.migrate(new DynamicRealm(store), store.schemaVersion, config.schemaVersion);
                store.schemaVersion = config.schemaVersion;
                store.changed(true);
            }
        } finally {
            store.writeLock.unlock();
        }
        return store;
    }

    void checkInTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- tables

    synchronized List<Object> table(String name) {
        List<Object> table = tables.get(name);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(name, table);
        }
        return table;
    }

    synchronized List<Object> table(Class<?> clazz) {
        String name = clazz.getSimpleName();
        if (!schema.containsKey(name)) {
            LinkedHashMap<String, Class<?>> columns = new LinkedHashMap<>();
            for (Field f : fields(clazz)) {
                columns.put(f.getName(), f.getType());
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    primaryKeys.put(name, f.getName());
                }
            }
            schema.put(name, columns);
        }
        return table(name);
    }

    synchronized List<Object> snapshot(String name) {
        List<Object> table = tables.get(name);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    synchronized void dropTable(String name) {
        List<Object> table = tables.remove(name);
        if (table != null) {
            for (Object o : table) {
                markDeleted(o);
            }
        }
        schema.remove(name);
        primaryKeys.remove(name);
        changed(false);
    }

    synchronized void clear(String name) {
        List<Object> table = tables.get(name);
        if (table != null) {
            for (Object o : table) {
                markDeleted(o);
            }
            table.clear();
        }
        changed(false);
    }

    synchronized void clearAll() {
        for (String name : new ArrayList<>(tables.keySet())) {
            clear(name);
        }
    }

    synchronized void delete(Object object) {
        checkInTransaction();
        List<Object> table = tables.get(object.getClass().getSimpleName());
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    break;
                }
            }
        }
        markDeleted(object);
        changed(false);
    }

    private static void markDeleted(Object o) {
        if (o instanceof RealmObject) {
            ((RealmObject) o).deleted = true;
        }
    }

    // ---- writing

    synchronized <E> E add(E object) {
        checkInTransaction();
        table(object.getClass()).add(object);
        if (object instanceof RealmObject) {
            ((RealmObject) object).store = this;
        }
        changed(false);
        return object;
    }

    /** Stores a copy of the object, or updates the stored one with the same primary key, links included. */
    @SuppressWarnings("unchecked")
    synchronized <E> E upsert(E object) {
        checkInTransaction();
        // Realm's copy-or-update rejects a null object, and a class without a primary key, with
        // IllegalArgumentException. Here null gives null, and an object whose class has no key is
        // stored as a new copy.
        if (object == null) {
            return null;
        }
        if (object instanceof RealmObject && ((RealmObject) object).store == this) {
            return object;
        }
        Class<?> clazz = object.getClass();
        List<Object> table = table(clazz);
        String key = primaryKey(clazz);
        Object target = null;
        if (key != null) {
            Object keyValue = read(object, key);
            for (Object stored : table) {
                if (valuesEqual(read(stored, key), keyValue, true)) {
                    target = stored;
                    break;
                }
            }
        }
        if (target == null) {
            target = newInstance(clazz);
            table.add(target);
            if (target instanceof RealmObject) {
                ((RealmObject) target).store = this;
            }
        }
        try {
            for (Field f : fields(clazz)) {
                Object value = f.get(object);
                if (value instanceof RealmList) {
                    RealmList<Object> managed = new RealmList<>();
                    for (Object element : (List<Object>) value) {
                        managed.add(element instanceof RealmModel ? upsert(element) : element);
                    }
                    value = managed;
                } else if (value instanceof RealmModel) {
                    value = upsert(value);
                }
                f.set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        changed(false);
        return (E) target;
    }

    static Object newInstance(Class<?> clazz) {
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Class " + clazz.getName() + " needs a no-arg constructor.", e);
        }
    }

    String primaryKey(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f.getName();
            }
        }
        return primaryKeys.get(clazz.getSimpleName());
    }

    // ---- listeners

    void track(RealmResults<?> results) {
        synchronized (live) {
            live.add(new WeakReference<>(results));
        }
    }

    /** A change, or on commit the end of a transaction: the results learn of it on their thread. */
    void changed(boolean commit) {
        version++;
        List<RealmResults<?>> results;
        synchronized (live) {
            results = new ArrayList<>();
            for (Iterator<WeakReference<RealmResults<?>>> it = live.iterator(); it.hasNext(); ) {
                RealmResults<?> r = it.next().get();
                if (r == null) {
                    it.remove();
                } else {
                    results.add(r);
                }
            }
        }
        for (RealmResults<?> r : results) {
            r.storeChanged(commit);
        }
    }

    void committed() {
        changed(true);
    }

    static void post(Looper looper, Runnable runnable) {
        if (looper == null) {
            looper = Looper.getMainLooper();
        }
        if (looper == null) {
            runnable.run();
        } else {
            new Handler(looper).post(runnable);
        }
    }

    // ---- fields

    static List<Field> fields(Class<?> clazz) {
        List<Field> list = FIELDS.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    list.add(f);
                }
            }
            FIELDS.put(clazz, list);
        }
        return list;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** Checks a query path such as "users.val" against a model class. */
    void checkPath(String table, Class<?> clazz, String path) {
        Class<?> current = clazz;
        String currentName = table;
        for (String part : path.split("\\.")) {
            if (current == null) {
                LinkedHashMap<String, Class<?>> columns = schema.get(currentName);
                if (columns == null || !columns.containsKey(part)) {
                    throw invalidField(part, currentName);
                }
                return;
            }
            Field f = field(current, part);
            if (f == null) {
                throw invalidField(part, currentName);
            }
            Class<?> type = f.getType();
            if (RealmList.class.isAssignableFrom(type)) {
                Type generic = f.getGenericType();
                type = generic instanceof ParameterizedType
                        ? (Class<?>) ((ParameterizedType) generic).getActualTypeArguments()[0] : null;
            }
            current = type;
            currentName = type == null ? null : type.getSimpleName();
        }
    }

    private static IllegalArgumentException invalidField(String field, String table) {
        return new IllegalArgumentException("Invalid query: field '" + field + "' not found in class '" + table + "'.");
    }

    /** The value of one column of a stored object, whether a Java field or a column only the schema has. */
    static Object read(Object object, String name) {
        if (object instanceof DynamicRealmObject) {
            object = ((DynamicRealmObject) object).object;
        }
        Field f = field(object.getClass(), name);
        if (f != null) {
            try {
                return f.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        if (object instanceof RealmObject) {
            return ((RealmObject) object).dynamicValues().get(name);
        }
        throw invalidField(name, object.getClass().getSimpleName());
    }

    static void write(Object object, String name, Object value) {
        Field f = field(object.getClass(), name);
        try {
            if (f != null) {
                f.set(object, value);
            } else {
                ((RealmObject) object).dynamicValues().put(name, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every value a path reaches: a link list gives one value per element. */
    static List<Object> readPath(Object object, String path) {
        List<Object> values = new ArrayList<>();
        values.add(object);
        for (String part : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object v : values) {
                if (v == null) {
                    continue;
                }
                Object value = read(v, part);
                if (value instanceof RealmList) {
                    next.addAll((List<?>) value);
                } else {
                    next.add(value);
                }
            }
            values = next;
        }
        return values;
    }

    /** A picture of the objects' contents, to tell whether a commit changed a result. */
    static List<Object> fingerprint(List<?> objects) {
        List<Object> print = new ArrayList<>();
        for (Object o : objects) {
            print.add(System.identityHashCode(o));
            if (o instanceof DynamicRealmObject) {
                continue;
            }
            for (Field f : fields(o.getClass())) {
                Object v = read(o, f.getName());
                print.add(v instanceof List ? Arrays.asList(((List<?>) v).toArray()) : v);
            }
        }
        return print;
    }

    // ---- comparisons

    static boolean valuesEqual(Object a, Object b, boolean caseSensitive) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        if (a instanceof String && b instanceof String && !caseSensitive) {
            return ((String) a).equalsIgnoreCase((String) b);
        }
        return a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
