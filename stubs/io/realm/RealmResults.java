// Stand-in for Realm Java's io.realm.RealmResults, written for this project because Realm cannot
// run here.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import io.realm.internal.OsCollectionChangeSet;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;

/**
 * The live answer of a query: the query re-runs whenever the realm's contents changed since it
 * last ran (on commit, cancel, and objects or list elements added or deleted in a transaction;
 * plain field writes inside an open transaction show after the commit). Iterating walks a copy,
 * so deleting while iterating is safe.
 *
 * <p>Listeners run on the Looper of the thread that added them (at once on a thread without one):
 * first with an INITIAL change set, then after each commit that changed the results, with the
 * deletions, insertions and modified objects since the previous call. As in Realm, that thread's
 * own commits call them at once, and outside a write transaction that thread reads the results as
 * its listeners were last given them until their call for another thread's commit runs.
 */
public class RealmResults<E> extends AbstractList<E> {
    final Realm realm;
    private final RealmStore store;
    private final Supplier<List<E>> source;
    private final LongSupplier stamp;
    private final Predicate<Object> filter;
    private final Comparator<Object> order;
    private boolean loaded;
    private List<E> rows;
    private long evaluatedAt;
    private final List<Listener<E>> listeners = new ArrayList<>();
    private Handler handler;
    private boolean deliveryPending;
    /** What the listeners saw last, and the commit it was taken at. */
    private List<E> delivered;
    private long deliveredVersion;

    private static final class Listener<E> {
        final OrderedRealmCollectionChangeListener<RealmResults<E>> callback;
        boolean initialized;

        Listener(OrderedRealmCollectionChangeListener<RealmResults<E>> callback) {
            this.callback = callback;
        }
    }

    RealmResults(Realm realm, RealmStore store, Supplier<List<E>> source, LongSupplier stamp,
            Predicate<Object> filter, Comparator<Object> order, boolean loaded) {
        this.realm = realm;
        this.store = store;
        this.source = source;
        this.stamp = stamp;
        this.filter = filter;
        this.order = order;
        this.loaded = loaded;
    }

    @Override
    public E get(int index) {
        // Rows stay readable after the Realm is closed here. Realm Java's get() checks that the
        // Realm is still open and throws IllegalStateException otherwise.
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(current()).iterator();
    }

    /** The same objects sorted by a field first, with the current order breaking ties. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, store, source, stamp, filter,
                RealmQuery.then(RealmQuery.comparator(fieldName, sortOrder), order), true);
    }

    /** Deletes every object of the results; needs a write transaction. */
    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(current());
        for (E object : all) {
            ((RealmObject) object).deleteFromRealm();
        }
        return !all.isEmpty();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (realm != null) {
            realm.checkOpen();
        }
        synchronized (this) {
            listeners.add(new Listener<>(listener));
            // Realm Java throws IllegalStateException when a listener is added on a thread without
            // a Looper. Here handler stays null, and the calls run on whichever thread triggers
            // them.
            if (handler == null && Looper.myLooper() != null) {
                handler = new Handler(Looper.myLooper());
            }
        }
        if (store != null) {
            store.listen(this);
        }
        scheduleDelivery();
    }

    public void removeAllChangeListeners() {
        synchronized (this) {
            listeners.clear();
        }
        if (store != null) {
            store.unlisten(this);
        }
    }

    synchronized void markLoaded() {
        loaded = true;
    }

    /** The rows, re-evaluated if the source changed; empty until an async query has loaded. */
    synchronized List<E> current() {
        if (!loaded) {
            return Collections.emptyList();
        }
        if (deliveryPending && delivered != null && handler != null && handler.getLooper().isCurrentThread()
                && (store == null || !store.inTransaction())) {
            return delivered;
        }
        long now = stamp.getAsLong();
        if (rows == null || now != evaluatedAt) {
            List<E> result = new ArrayList<>();
            for (E object : source.get()) {
                if (filter.test(object)) {
                    result.add(object);
                }
            }
            if (order != null) {
                result.sort(order);
            }
            rows = result;
            evaluatedAt = now;
        }
        return rows;
    }

    /** Queues one call of the listeners; repeated requests before it runs are merged. */
    void scheduleDelivery() {
        Handler target;
        synchronized (this) {
            if (deliveryPending || listeners.isEmpty()) {
                return;
            }
            deliveryPending = true;
            target = handler;
        }
        if (target == null) {
            deliver();
        } else {
            target.post(this::deliver);
        }
    }

    /** After a commit: at once if it was made on the listeners' Looper thread, else queued there. */
    void committed() {
        Handler target;
        synchronized (this) {
            target = handler;
        }
        if (target != null && target.getLooper().isCurrentThread()) {
            deliver();
        } else {
            scheduleDelivery();
        }
    }

    private void deliver() {
        List<Listener<E>> targets;
        OsCollectionChangeSet update;
        synchronized (this) {
            deliveryPending = false;
            if (realm != null && realm.closed || listeners.isEmpty()) {
                return;
            }
            loaded = true;
            List<E> now = new ArrayList<>(current());
            update = delivered == null ? null : diff(delivered, now, deliveredVersion);
            delivered = now;
            deliveredVersion = store == null ? 0 : store.version;
            targets = new ArrayList<>(listeners);
        }
        for (Listener<E> listener : targets) {
            synchronized (this) {
                if (!listeners.contains(listener)) {
                    continue;
                }
            }
            if (!listener.initialized) {
                listener.initialized = true;
                int[] none = new int[0];
                listener.callback.onChange(this, new OsCollectionChangeSet(OrderedCollectionChangeSet.State.INITIAL, none, none, none));
            } else if (update != null) {
                listener.callback.onChange(this, update);
            }
        }
    }

    /**
     * Change set from {@code before} to {@code after}, matching objects by identity. The longest
     * run of objects kept in the same relative order stays put; other objects count as deleted
     * and inserted. Kept objects changed by a commit after {@code since} count as changes. Null
     * when nothing changed.
     */
    private static OsCollectionChangeSet diff(List<?> before, List<?> after, long since) {
        Map<Object, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < before.size(); i++) {
            oldIndex.put(before.get(i), i);
        }
        int[] oldPos = new int[after.size()];
        int[] newPos = new int[after.size()];
        int common = 0;
        for (int j = 0; j < after.size(); j++) {
            Integer i = oldIndex.get(after.get(j));
            if (i != null) {
                oldPos[common] = i;
                newPos[common++] = j;
            }
        }
        // Longest increasing subsequence of old positions (patience sorting).
        int[] tail = new int[common];
        int[] previous = new int[common];
        int length = 0;
        for (int k = 0; k < common; k++) {
            int low = 0;
            int high = length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (oldPos[tail[middle]] < oldPos[k]) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            previous[k] = low > 0 ? tail[low - 1] : -1;
            tail[low] = k;
            if (low == length) {
                length++;
            }
        }
        boolean[] keptOld = new boolean[before.size()];
        boolean[] keptNew = new boolean[after.size()];
        for (int k = length > 0 ? tail[length - 1] : -1; k >= 0; k = previous[k]) {
            keptOld[oldPos[k]] = true;
            keptNew[newPos[k]] = true;
        }
        int[] deletions = IntStream.range(0, before.size()).filter(i -> !keptOld[i]).toArray();
        int[] insertions = IntStream.range(0, after.size()).filter(j -> !keptNew[j]).toArray();
        // Only a change in the object's own field snapshot counts here. A write inside an object
        // it links to leaves it out, while Realm Java also reports objects whose linked objects
        // changed.
        int[] changes = IntStream.range(0, after.size())
                .filter(j -> keptNew[j] && after.get(j) instanceof RealmObject && ((RealmObject) after.get(j)).realmVersion > since)
                .toArray();
        if (deletions.length == 0 && insertions.length == 0 && changes.length == 0) {
            return null;
        }
        return new OsCollectionChangeSet(OrderedCollectionChangeSet.State.UPDATE, deletions, insertions, changes);
    }
}
