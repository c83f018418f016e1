// Stand-in for Realm Sync's SyncConfiguration. Real sync replicates a user's realm with a remote
// Atlas server, which is not served here (no network), so a logged-in user's "sync" realm is a
// plain LOCAL realm of the io.realm stand-in, one file per user ("sync-<user id>.realm" in the
// default realm directory). The error handler is never called (there is no server to fail) and
// the initial subscriptions are kept but not run (a local realm holds everything anyway).
package io.realm.mongodb.sync;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.mongodb.User;

public class SyncConfiguration extends RealmConfiguration {
    private final User user;
    private final SyncSession.ErrorHandler errorHandler;
    private final InitialFlexibleSyncSubscriptions initialSubscriptions;

    private SyncConfiguration(Builder builder) {
        super(builder.local);
        user = builder.user;
        errorHandler = builder.errorHandler;
        initialSubscriptions = builder.initialSubscriptions;
    }

    public interface InitialFlexibleSyncSubscriptions {
        void configure(Realm realm, MutableSubscriptionSet subscriptions);
    }

    public static class Builder {
        private final User user;
        private final RealmConfiguration.Builder local;
        private SyncSession.ErrorHandler errorHandler;
        private InitialFlexibleSyncSubscriptions initialSubscriptions;

        public Builder(User user) {
            // Only a null user or id is refused, while Realm also refuses a user who has logged
            // out.
            if (user == null || user.getId() == null) {
                throw new IllegalArgumentException("A logged-in user is required.");
            }
            this.user = user;
            this.local = new RealmConfiguration.Builder().name("sync-" + user.getId() + ".realm");
        }

        public Builder errorHandler(SyncSession.ErrorHandler errorHandler) {
            this.errorHandler = errorHandler;
            return this;
        }

        public Builder initialSubscriptions(InitialFlexibleSyncSubscriptions subscriptions) {
            this.initialSubscriptions = subscriptions;
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            local.modules(baseModule, additionalModules);
            return this;
        }

        public SyncConfiguration build() {
            return new SyncConfiguration(this);
        }
    }
}
