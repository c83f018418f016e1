// Stand-in for a Realm flexible-sync subscription set being edited. Real sync talks to a remote
// Atlas server that is not served here; a logged-in user's realm is a plain local realm (see
// SyncConfiguration), so the set only keeps the subscriptions by name.
package io.realm.mongodb.sync;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Realm's set can also find and remove subscriptions, but this one only adds them.
 */
public class MutableSubscriptionSet {
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();

    MutableSubscriptionSet() {
    }

    /** Adds the subscription, replacing any with the same name. */
    public Subscription addOrUpdate(Subscription subscription) {
        subscriptions.put(subscription.name, subscription);
        return subscription;
    }
}
