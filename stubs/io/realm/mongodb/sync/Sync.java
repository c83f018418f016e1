// Stand-in for Realm Sync's session registry (io.realm.mongodb.sync.Sync). Real sync talks to a
// remote Atlas server that is not served here, and a logged-in user's realm is a plain local
// realm (see SyncConfiguration), so there are no sessions to manage; the class exists only
// because the tree names the type.
package io.realm.mongodb.sync;

public final class Sync {
    private Sync() {
    }
}
