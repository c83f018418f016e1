// Stand-in for Realm Java's io.realm.RealmList, written for this project because Realm cannot run
// here.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * A list field of a model class: of strings or other values, or of links to objects. Unmanaged
 * lists are plain lists. A managed list (a field of a stored object) can only be changed in a
 * write transaction, and objects added to it are stored in the realm first.
 */
public class RealmList<E> extends AbstractList<E> {
    ArrayList<E> items = new ArrayList<>();
    /** Store of the object owning this list; null while unmanaged. */
    RealmStore store;
    /** Element class, known for managed lists. */
    Class<?> elementType;
    /** Grows on every change, so results of where() know to re-run. */
    private long edits;

    public RealmList() {
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        E stored = prepare(element);
        return items.set(index, stored);
    }

    @Override
    public void add(int index, E element) {
        E stored = prepare(element);
        items.add(index, stored);
        modCount++;
    }

    @Override
    public E remove(int index) {
        prepare(null);
        E removed = items.remove(index);
        modCount++;
        return removed;
    }

    /** A query over the objects of this list. */
    public RealmQuery<E> where() {
        // This also works on an unmanaged list, and then no field is checked because elementType
        // is null. Realm Java's where() and sort() throw UnsupportedOperationException on an
        // unmanaged list.
        return new RealmQuery<>(this);
    }

    /** The objects of this list sorted by a field, as live results. */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return where().sort(fieldName, sortOrder).findAll();
    }

    long stamp() {
        return edits + (store == null ? 0 : store.modCount);
    }

    /** Checks a change is allowed and returns the element to keep: the stored copy of an object. */
    @SuppressWarnings("unchecked")
    private E prepare(E element) {
        edits++;
        if (store == null) {
            return element;
        }
        store.requireWrite();
        store.touch();
        if (element instanceof RealmObject) {
            RealmObject stored = store.copyIn((RealmObject) element, true, new IdentityHashMap<>());
            if (stored == null) {
                throw new IllegalArgumentException("A deleted object cannot be added to a list.");
            }
            return (E) stored;
        }
        return element;
    }
}
