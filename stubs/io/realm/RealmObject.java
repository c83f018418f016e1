// Stand-in for Realm Java's io.realm.RealmObject, written for this project because Realm cannot
// run here.
package io.realm;

/**
 * Base class of the model classes. A managed object is the very instance the realm stores, so its
 * Kotlin setters write the stored values directly; they are saved on the next commit. Objects
 * created with a constructor stay unmanaged until copied in (copyToRealm, insert...).
 */
public abstract class RealmObject {
    /** Store holding this object; null while unmanaged. */
    transient RealmStore realmStore;
    /** Set once the object is deleted from its realm. */
    transient boolean realmDeleted;
    /** Number of the commit that last changed this object's fields (see RealmResults change sets). */
    transient long realmVersion;

    /** False once the object has been deleted from its realm; an unmanaged object is always valid. */
    public final boolean isValid() {
        // Here this stays true after the object's Realm is closed, unlike Realm Java, where
        // closing the Realm makes its objects invalid.
        return !realmDeleted;
    }

    /** Deletes this managed object; needs a write transaction on the current thread. */
    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("This object is not managed by a Realm, so it cannot be deleted from one.");
        }
        realmStore.delete(this);
    }
}
