// Stand-in for Realm Java's io.realm.OrderedRealmCollectionChangeListener, written for this
// project because Realm cannot run here.
package io.realm;

/** Told about the changes of a {@link RealmResults}; see {@link RealmResults#addChangeListener}. */
public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T collection, OrderedCollectionChangeSet changeSet);
}
