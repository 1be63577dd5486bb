// Stand-in for Realm's runtime (its native library is built for Android devices only): an in-memory object database.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;

/**
 * A query by field name. Adjacent conditions are ANDed, or() starts another alternative, not()
 * negates the next condition or group.
 */
public class RealmQuery<E> {
    interface Condition {
        boolean matches(Object object);
    }

    /** The alternatives of one group; each alternative is a list of conditions that must all hold. */
    private static final class Group {
        final List<List<Condition>> alternatives = new ArrayList<>();
        final boolean negated;

        Group(boolean negated) {
            this.negated = negated;
            alternatives.add(new ArrayList<>());
        }

        boolean matches(Object object) {
            for (List<Condition> all : alternatives) {
                boolean ok = true;
                for (Condition c : all) {
                    if (!c.matches(object)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return true;
                }
            }
            return false;
        }
    }

    final RealmStore store;
    final String table;
    final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();
    private boolean negateNext;
    private String[] sortFields = new String[0];
    private Sort[] sortOrders = new Sort[0];

    RealmQuery(RealmStore store, String table, Class<E> clazz) {
        this.store = store;
        this.table = table;
        this.clazz = clazz;
        groups.push(new Group(false));
        if (clazz != null) {
            store.table(clazz);
        }
    }

    private RealmQuery<E> add(String field, final ValueTest test) {
        store.checkPath(table, clazz, field);
        final boolean negate = negateNext;
        negateNext = false;
        final String path = field;
        Condition condition = object -> {
            boolean any = false;
            for (Object value : RealmStore.readPath(object, path)) {
                if (test.matches(value)) {
                    any = true;
                    break;
                }
            }
            return any != negate;
        };
        current().add(condition);
        return this;
    }

    interface ValueTest {
        boolean matches(Object value);
    }

    private List<Condition> current() {
        List<List<Condition>> alternatives = groups.peek().alternatives;
        return alternatives.get(alternatives.size() - 1);
    }

    private RealmQuery<E> equal(String field, Object value, Case casing) {
        return add(field, v -> RealmStore.valuesEqual(v, value, casing != Case.INSENSITIVE));
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equal(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, String value, Case casing) {
        return equal(field, value, casing);
    }

    public RealmQuery<E> equalTo(String field, Byte value) {
        return equal(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, Short value) {
        return equal(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, Integer value) {
        return equal(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return equal(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, Float value) {
        return equal(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, Double value) {
        return equal(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return equal(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return equal(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return not().equalTo(field, value);
    }

    public RealmQuery<E> notEqualTo(String field, Integer value) {
        return not().equalTo(field, value);
    }

    public RealmQuery<E> notEqualTo(String field, Long value) {
        return not().equalTo(field, value);
    }

    public RealmQuery<E> notEqualTo(String field, Boolean value) {
        return not().equalTo(field, value);
    }

    public RealmQuery<E> greaterThan(String field, long value) {
        return add(field, v -> v != null && RealmStore.compare(v, value) > 0);
    }

    public RealmQuery<E> greaterThan(String field, Date value) {
        return add(field, v -> v != null && RealmStore.compare(v, value) > 0);
    }

    public RealmQuery<E> lessThan(String field, long value) {
        return add(field, v -> v != null && RealmStore.compare(v, value) < 0);
    }

    public RealmQuery<E> lessThan(String field, Date value) {
        return add(field, v -> v != null && RealmStore.compare(v, value) < 0);
    }

    public RealmQuery<E> in(String field, Long[] values) {
        // An empty array gives a condition that matches nothing here, whereas Realm rejects an
        // empty values array with an IllegalArgumentException.
        List<Long> list = Arrays.asList(values);
        return add(field, v -> {
            for (Long l : list) {
                if (RealmStore.valuesEqual(v, l, true)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return beginsWith(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> beginsWith(String field, String value, Case casing) {
        return add(field, v -> v instanceof String && fold((String) v, casing).startsWith(fold(value, casing)));
    }

    public RealmQuery<E> contains(String field, String value) {
        return contains(field, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(field, v -> v instanceof String && fold((String) v, casing).contains(fold(value, casing)));
    }

    private static String fold(String s, Case casing) {
        // toLowerCase folds any letter by the default locale, whereas Realm's INSENSITIVE matching
        // covers only Latin-1 characters.
        return casing == Case.INSENSITIVE ? s.toLowerCase() : s;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group(negateNext));
        negateNext = false;
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new UnsupportedOperationException("endGroup() without a matching beginGroup().");
        }
        Group group = groups.pop();
        current().add(object -> group.matches(object) != group.negated);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        negateNext = true;
        return this;
    }

    public RealmQuery<E> sort(String field) {
        return sort(new String[]{field}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String field, Sort order) {
        return sort(new String[]{field}, new Sort[]{order});
    }

    public RealmQuery<E> sort(String field1, Sort order1, String field2, Sort order2) {
        return sort(new String[]{field1, field2}, new Sort[]{order1, order2});
    }

    public RealmQuery<E> sort(String[] fields, Sort[] orders) {
        for (String f : fields) {
            store.checkPath(table, clazz, f);
        }
        // The two arrays are not checked for equal length here; with fewer orders than fields the
        // comparator indexes past sortOrders, whereas Realm rejects mismatched lengths when sort
        // is called.
        sortFields = fields;
        sortOrders = orders;
        return this;
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        if (groups.size() != 1) {
            throw new UnsupportedOperationException("Missing endGroup().");
        }
        Group root = groups.peek();
        List<E> result = new ArrayList<>();
        for (Object o : store.snapshot(table)) {
            Object candidate = clazz == null ? new DynamicRealmObject(o) : o;
            if (root.matches(candidate)) {
                result.add((E) candidate);
            }
        }
        if (sortFields.length > 0) {
            Comparator<E> comparator = (a, b) -> {
                for (int i = 0; i < sortFields.length; i++) {
                    List<Object> va = RealmStore.readPath(a, sortFields[i]);
                    List<Object> vb = RealmStore.readPath(b, sortFields[i]);
                    int c = RealmStore.compare(va.isEmpty() ? null : va.get(0), vb.isEmpty() ? null : vb.get(0));
                    if (c != 0) {
                        return sortOrders[i] == Sort.DESCENDING ? -c : c;
                    }
                }
                return 0;
            };
            Collections.sort(result, comparator);
        }
        return result;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> result = evaluate();
        return result.isEmpty() ? null : result.get(0);
    }

    public long count() {
        return evaluate().size();
    }

    public Number sum(String field) {
        return RealmResults.sum(evaluate(), field);
    }
}
