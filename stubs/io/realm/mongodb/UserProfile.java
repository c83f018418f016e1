// Stand-in for an Atlas App Services user's profile. The real service is a remote sign-in
// server that is not served here; the stand-in profile carries the account's email.
package io.realm.mongodb;

public class UserProfile {
    private final String email;

    UserProfile(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
