// Stand-in for the Atlas App Services app configuration. The real service is a remote sign-in
// and sync server that is not served here; the stand-in only needs the app id, which keys the
// locally kept accounts.
package io.realm.mongodb;

public class AppConfiguration {
    final String appId;

    private AppConfiguration(String appId) {
        this.appId = appId;
    }

    public static class Builder {
        private final String appId;

        public Builder(String appId) {
            if (appId == null || appId.isEmpty()) {
                throw new IllegalArgumentException("Non-empty 'appId' required.");
            }
            this.appId = appId;
        }

        /**
         * Keeps only the app id, while Realm's builder also takes a base URL, timeouts and more.
         */
        public AppConfiguration build() {
            return new AppConfiguration(appId);
        }
    }
}
