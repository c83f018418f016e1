// Stand-in for Realm Java's io.realm.log.RealmLog, written for this project because Realm cannot
// run here.
package io.realm.log;

import android.util.Log;
import java.util.Locale;

/** Writes the database's messages to the Android log under the tag "REALM_JAVA". */
public final class RealmLog {
    private static final String TAG = "REALM_JAVA";

    private RealmLog() {
    }

    /**
     * Logs every call, ignoring Realm's log level and added loggers.
     */
    public static void error(Throwable throwable, String message, Object... args) {
        Log.e(TAG, args.length == 0 ? message : String.format(Locale.US, message, args), throwable);
    }
}
