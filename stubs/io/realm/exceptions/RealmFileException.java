// Stand-in for Realm Java's io.realm.exceptions.RealmFileException, written for this project
// because Realm cannot run here.
package io.realm.exceptions;

/** A realm file could not be read or written, or is not a realm file. */
public class RealmFileException extends RuntimeException {
    /**
     * Unlike Realm's, this stub carries no Kind and has no getKind().
     */
    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
