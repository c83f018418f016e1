// Stand-in for Atlas App Services email/password authentication. The real service is a remote
// sign-in server that is not served here; accounts are registered in the stand-in App's local
// store (no confirmation step), an email already registered is refused with ACCOUNT_NAME_IN_USE,
// and a reset-password email is "sent" for a known account and refused (USER_NOT_FOUND) for an
// unknown one.
package io.realm.mongodb;

public class EmailPasswordAuth {
    private final App app;

    EmailPasswordAuth(App app) {
        this.app = app;
    }

    public void registerUser(String email, String password) {
        app.store.register(email, password);
    }

    public void registerUserAsync(String email, String password, App.Callback<Void> callback) {
        App.run(() -> {
            registerUser(email, password);
            return null;
        }, callback);
    }

    public void sendResetPasswordEmail(String email) {
        // Nothing is mailed: only the account's existence is checked, while Realm asks the server
        // to send the mail.
        app.store.checkKnown(email);
    }

    public void sendResetPasswordEmailAsync(String email, App.Callback<Void> callback) {
        App.run(() -> {
            sendResetPasswordEmail(email);
            return null;
        }, callback);
    }
}
