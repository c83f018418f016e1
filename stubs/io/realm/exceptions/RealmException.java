// Stand-in for Realm Java's io.realm.exceptions.RealmException, written for this project because
// Realm cannot run here.
package io.realm.exceptions;

/** A failure inside the database, such as a failed async transaction or a duplicate primary key. */
public class RealmException extends RuntimeException {
    public RealmException(String message) {
        super(message);
    }

    public RealmException(String message, Throwable cause) {
        super(message, cause);
    }
}
