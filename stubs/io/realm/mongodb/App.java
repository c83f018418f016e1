// Stand-in for an Atlas App Services app (io.realm.mongodb.App). The real service is a remote
// sign-in and sync server that cannot be reached here (no network), so this App keeps its
// email/password accounts locally (see AccountStore): users register and log in inside the
// stand-in, a wrong password or unknown user is refused with INVALID_EMAIL_PASSWORD, and a
// logged-in user's "sync" realm is a local realm (see sync.SyncConfiguration).
// Async calls do the work at once and deliver the result through the calling thread's Looper
// when it has one, otherwise directly.
package io.realm.mongodb;

import android.os.Handler;
import android.os.Looper;
import io.realm.mongodb.functions.Functions;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bson.Document;

public class App {
    final AccountStore store;
    private final EmailPasswordAuth emailPassword;
    private final Map<String, User> users = new HashMap<>();

    public App(AppConfiguration configuration) {
        this.store = AccountStore.forApp(configuration.appId);
        this.emailPassword = new EmailPasswordAuth(this);
    }

    /** The logged-in user, or null. */
    public User currentUser() {
        String email = store.currentEmail();
        return email == null ? null : user(email);
    }

    public User login(Credentials credentials) {
        String email = credentials.email;
        store.login(email, credentials.password);
        return user(email);
    }

    public void loginAsync(Credentials credentials, Callback<User> callback) {
        run(() -> login(credentials), callback);
    }

    public EmailPasswordAuth getEmailPassword() {
        return emailPassword;
    }

    public Functions getFunctions(User user) {
        return new Functions() {
            @Override
            public <T> void callFunctionAsync(String name, List<?> args, Class<T> resultClass,
                    Callback<T> callback) {
                // The args are never passed on here, while Realm sends them to the server
                // function.
                run(() -> resultClass.cast(callFunction(user, name)), callback);
            }
        };
    }

    /**
     * The one server function the app calls, "deleteUserFunc", removes the calling user's account
     * and answers {statusCode: 204}; any other name is refused.
     */
    private Object callFunction(User user, String name) {
        if ("deleteUserFunc".equals(name)) {
            store.delete(user.email);
            return new Document("statusCode", 204);
        }
        throw new AppException(ErrorCode.FUNCTION_NOT_FOUND, "function not found: '" + name + "'");
    }

    synchronized User user(String email) {
        User user = users.get(email);
        String id = store.idOf(email);
        if (user == null || !Objects.equals(user.getId(), id)) {
            user = new User(this, id, email);
            users.put(email, user);
        }
        return user;
    }

    /** Runs work now and hands its result or AppException to callback (see class comment). */
    static <T> void run(Work<T> work, Callback<T> callback) {
        Result<T> result;
        try {
            result = new Result<>(work.get(), null);
        } catch (AppException e) {
            result = new Result<>(null, e);
        } catch (RuntimeException e) {
            result = new Result<>(null, new AppException(ErrorCode.UNKNOWN, String.valueOf(e.getMessage()), e));
        }
        final Result<T> delivered = result;
        // The work has already run on the calling thread, not on a background worker as in Realm,
        // and nothing is returned where Realm returns a RealmAsyncTask. Realm refuses async calls
        // from a thread without a Looper, but here such a thread gets the callback directly,
        // before run returns.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(() -> callback.onResult(delivered));
        } else {
            callback.onResult(delivered);
        }
    }

    interface Work<T> {
        T get();
    }

    public interface Callback<T> {
        void onResult(Result<T> result);
    }

    public static class Result<T> {
        private final T value;
        private final AppException error;

        Result(T value, AppException error) {
            this.value = value;
            this.error = error;
        }

        public boolean isSuccess() {
            return error == null;
        }

        public T get() {
            return value;
        }

        public AppException getError() {
            return error;
        }
    }
}
