// Stand-in for Realm Java's io.realm.RealmQuery, written for this project because Realm cannot run
// here.
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.bson.types.ObjectId;

/**
 * Conditions on the objects of a class (or of a RealmList), evaluated in Java. Conditions are
 * joined by AND; or() starts an alternative, and AND binds tighter than OR inside each group.
 * Field names may be paths through links, such as "container._id".
 *
 * <p>Each sort() call re-sorts what the earlier ones produced, so the last call decides first and
 * earlier ones only break ties. Within one call, the first field decides first.
 */
public class RealmQuery<E> {
    private final Realm realm;
    private final RealmStore store;
    private final Class<?> type;
    private final Supplier<List<E>> source;
    private final LongSupplier stamp;
    /** Open groups; each is a list of alternatives, each alternative a list of conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.store = realm.store;
        this.type = type;
        this.source = () -> store.rows(type);
        this.stamp = () -> store.modCount;
        groups.push(newGroup());
    }

    RealmQuery(RealmList<E> list) {
        this.realm = null;
        this.store = list.store;
        this.type = list.elementType;
        this.source = () -> new ArrayList<>(list.items);
        this.stamp = list::stamp;
        groups.push(newGroup());
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // A field of another type than the value simply never matches, here and in the other
        // conditions. Realm Java throws IllegalArgumentException while building the query when the
        // field's type does not fit the value.
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return where(fieldName, v -> value == null ? v == null : v != null && compare(v, value) == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, ObjectId value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return where(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return where(fieldName, Objects::nonNull);
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        if (value == null) {
            throw new IllegalArgumentException("Non-null value required for contains()");
        }
        boolean sensitive = casing != Case.INSENSITIVE;
        String part = sensitive ? value : value.toLowerCase(Locale.ROOT);
        return where(fieldName, v -> v instanceof String
                && (sensitive ? (String) v : ((String) v).toLowerCase(Locale.ROOT)).contains(part));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return where(fieldName, v -> v != null && compare(v, value) >= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return where(fieldName, v -> v != null && value != null && compare(v, value) < 0);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        return add(combine(groups.pop()));
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        order = then(comparator(fieldName, sortOrder), order);
        return this;
    }

    public RealmQuery<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        order = then(comparator(fieldName1, sortOrder1).thenComparing(comparator(fieldName2, sortOrder2)), order);
        return this;
    }

    public RealmResults<E> findAll() {
        return results(true);
    }

    /** Results that load on the calling thread's Looper; until then they are empty. */
    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = results(false);
        Realm.post(results::markLoaded);
        return results;
    }

    public E findFirst() {
        List<E> rows = results(true).current();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmResults<E> results(boolean loaded) {
        if (realm != null) {
            realm.checkOpen();
        }
        if (groups.size() != 1) {
            throw new IllegalStateException("beginGroup() without a matching endGroup()");
        }
        return new RealmResults<>(realm, store, source, stamp, combine(groups.peek()), order, loaded);
    }

    private RealmQuery<E> where(String path, Predicate<Object> test) {
        // A path cannot pass through a RealmList field. checkPath rejects it, and when the type is
        // unknown valueAt throws as the query runs. Realm Java accepts such a path and matches
        // when any element of the list matches.
        if (type != null) {
            RealmStore.checkPath(type, path);
        }
        return add(object -> test.test(RealmStore.valueAt(object, path)));
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    /** A fixed copy of a group: true if all conditions of any alternative hold. */
    private static Predicate<Object> combine(List<List<Predicate<Object>>> group) {
        List<List<Predicate<Object>>> alternatives = new ArrayList<>();
        group.forEach(conditions -> alternatives.add(new ArrayList<>(conditions)));
        return object -> alternatives.stream().anyMatch(conditions -> conditions.stream().allMatch(c -> c.test(object)));
    }

    static Comparator<Object> then(Comparator<Object> first, Comparator<Object> tieBreaker) {
        return tieBreaker == null ? first : first.thenComparing(tieBreaker);
    }

    /** Orders by a field; null sorts before any value when ascending. */
    static Comparator<Object> comparator(String path, Sort sortOrder) {
        Comparator<Object> ascending = (a, b) -> compare(RealmStore.valueAt(a, path), RealmStore.valueAt(b, path));
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }

    /** Compares strings, numbers, booleans, dates and ObjectIds; null is smallest. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("Cannot compare " + a.getClass().getName() + " with " + b.getClass().getName());
    }
}
