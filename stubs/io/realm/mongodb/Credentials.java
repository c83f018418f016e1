// Stand-in for Atlas App Services login credentials. The real service is a remote sign-in
// server that is not served here; only email/password credentials are used by the app and
// checked by the stand-in App against its locally kept accounts.
package io.realm.mongodb;

public final class Credentials {
    final String email;
    final String password;

    private Credentials(String email, String password) {
        this.email = email;
        this.password = password;
    }

    /**
     * Realm also offers anonymous, API-key and other credentials.
     */
    public static Credentials emailPassword(String email, String password) {
        return new Credentials(email, password);
    }
}
