// Stand-in for a Realm flexible-sync subscription. Real sync talks to a remote Atlas server that
// is not served here; a logged-in user's realm is a plain local realm (see SyncConfiguration),
// so a subscription only records its name and query.
package io.realm.mongodb.sync;

import io.realm.RealmQuery;

/**
 * No getters here, unlike Realm's getName and getQuery.
 */
public class Subscription {
    final String name;
    final RealmQuery<?> query;

    private Subscription(String name, RealmQuery<?> query) {
        this.name = name;
        this.query = query;
    }

    public static Subscription create(String name, RealmQuery<?> query) {
        return new Subscription(name, query);
    }
}
