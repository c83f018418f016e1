// Stand-in for Realm Java's io.realm.Case, written for this project because Realm cannot run here.
package io.realm;

/** Whether a string condition of {@link RealmQuery} tells upper and lower case apart. */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
