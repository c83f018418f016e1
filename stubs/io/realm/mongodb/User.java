// Stand-in for an Atlas App Services user (io.realm.mongodb.User). The real service is a remote
// sign-in server that is not served here; this user is one of the stand-in App's locally kept
// email/password accounts.
package io.realm.mongodb;

public class User {
    private final App app;
    private final String id;
    final String email;

    User(App app, String id, String email) {
        this.app = app;
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public UserProfile getProfile() {
        return new UserProfile(email);
    }

    public void logOut() {
        // Clears the login only if this user is the current one, while Realm logs out whichever
        // user it is called on.
        app.store.logOut(email);
    }

    public void logOutAsync(App.Callback<User> callback) {
        App.run(() -> {
            logOut();
            return this;
        }, callback);
    }
}
