// Stand-in for Realm Java's io.realm.Sort, written for this project because Realm cannot run here.
package io.realm;

/** Direction of a sort in {@link RealmQuery#sort(String, Sort)} and {@link RealmResults#sort(String, Sort)}. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
