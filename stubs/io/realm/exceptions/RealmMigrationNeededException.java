// Stand-in for Realm Java's io.realm.exceptions.RealmMigrationNeededException, written for this
// project because Realm cannot run here.
package io.realm.exceptions;

/**
 * The model classes no longer match the schema stored in a realm file, and its configuration does
 * not allow deleting the data (RealmConfiguration.Builder.deleteRealmIfMigrationNeeded()).
 */
public class RealmMigrationNeededException extends RuntimeException {
    /**
     * Unlike Realm's, this stub takes no realm path and has no getPath().
     */
    public RealmMigrationNeededException(String message) {
        super(message);
    }
}
