// Stand-in for a Realm Sync session. Real sync talks to a remote Atlas server that is not served
// here; a logged-in user's realm is a plain local realm (see SyncConfiguration), so a session
// never reports errors and stopping it does nothing.
package io.realm.mongodb.sync;

import io.realm.mongodb.AppException;

public class SyncSession {
    SyncSession() {
    }

    public void stop() {
    }

    public interface ErrorHandler {
        void onError(SyncSession session, AppException error);
    }
}
