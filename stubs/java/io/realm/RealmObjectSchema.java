// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

import java.util.Arrays;
import java.util.Map;

/** One class of the store's record: its columns, and the stored objects by column name. */
public class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmStore store;
    private final String className;

    RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    private Map<String, Class<?>> columns() {
        return store.schema.get(className);
    }

    public RealmObjectSchema addField(String name, Class<?> type, FieldAttribute... attributes) {
        if (columns().containsKey(name)) {
            throw new IllegalArgumentException("Field already exists in '" + className + "': " + name);
        }
        columns().put(name, type);
        if (Arrays.asList(attributes).contains(FieldAttribute.PRIMARY_KEY)) {
            store.primaryKeys.put(className, name);
        }
        // Only boolean, long, int and required String columns get a non-null start value here;
        // other primitive types such as double start as null, where Realm gives them zero.
        Object initial = type == boolean.class ? Boolean.FALSE
                : type == long.class ? (Object) 0L
                : type == int.class ? (Object) 0
                : type == String.class && Arrays.asList(attributes).contains(FieldAttribute.REQUIRED) ? ""
                : null;
        for (Object o : store.snapshot(className)) {
            if (RealmStore.field(o.getClass(), name) == null) {
                RealmStore.write(o, name, initial);
            }
        }
        return this;
    }

    public RealmObjectSchema addRealmListField(String name, RealmObjectSchema elements) {
        // Unlike addField, this puts the column even over an existing name and ignores elements,
        // whereas Realm rejects a field name already in use.
        columns().put(name, RealmList.class);
        return this;
    }

    public RealmObjectSchema addRealmObjectField(String name, RealmObjectSchema target) {
        columns().put(name, RealmObject.class);
        return this;
    }

    public RealmObjectSchema removeField(String name) {
        if (columns().remove(name) == null) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + name);
        }
        if (name.equals(store.primaryKeys.get(className))) {
            store.primaryKeys.remove(className);
        }
        for (Object o : store.snapshot(className)) {
            if (o instanceof RealmObject) {
                ((RealmObject) o).dynamicValues().remove(name);
            }
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String name) {
        if (!columns().containsKey(name)) {
            throw new IllegalArgumentException("Field name doesn't exist on object '" + className + "': " + name);
        }
        store.primaryKeys.put(className, name);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (Object o : store.snapshot(className)) {
            function.apply(new DynamicRealmObject(o));
        }
        return this;
    }
}
