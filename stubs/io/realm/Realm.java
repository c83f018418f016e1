// Stand-in for Realm Java's io.realm.Realm, written for this project because Realm cannot run
// here (its native libraries are Android-only and its bytecode transformer is Gradle code).
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import io.realm.exceptions.RealmException;
import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * A connection to the object database kept in the file its configuration names. Every instance of
 * the same file shares one in-memory store, which is written to the file on each commit. Each
 * getInstance() call returns a new instance that must be closed. A write transaction belongs to
 * the thread that began it and blocks writers on other threads until it ends.
 *
 * <p>Asynchronous work (executeTransactionAsync, getInstanceAsync, findAllAsync, change listeners)
 * is posted to the Looper of the calling thread; on a thread without a Looper it runs at once.
 */
public class Realm implements Closeable {
    private static Context applicationContext;

    final RealmStore store;
    private final RealmConfiguration configuration;
    volatile boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.store = RealmStore.open(configuration);
    }

    /** Must be called before the first RealmConfiguration.Builder is created. */
    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext();
        // Unlike Realm.init, no default configuration is set; only the context is kept.
        applicationContext = app != null ? app : context;
    }

    static synchronized Context applicationContext() {
        return applicationContext;
    }

    /** Opens the realm file, creating it if missing. */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration);
    }

    /** Opens the realm later on the calling thread's Looper and hands it to the callback. */
    public static void getInstanceAsync(RealmConfiguration configuration, Callback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("A non-null callback must be provided");
        }
        // Realm's getInstanceAsync opens on a background thread and returns a RealmAsyncTask; here
        // the open runs on the caller's Looper and nothing is returned.
        post(() -> {
            Realm realm;
            try {
                realm = getInstance(configuration);
            } catch (Throwable e) {
                callback.onError(e);
                return;
            }
            callback.onSuccess(realm);
        });
    }

    /** Deletes the realm file; every instance of it must be closed first. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public boolean isEmpty() {
        checkOpen();
        return store.isEmpty();
    }

    public void beginTransaction() {
        checkOpen();
        store.begin();
    }

    /** Saves the changes to the file and schedules the change listeners. */
    public void commitTransaction() {
        checkOpen();
        store.commit();
    }

    /** Puts every object back as it was at beginTransaction(). */
    public void cancelTransaction() {
        checkOpen();
        store.cancel();
    }

    /** Runs the transaction and commits it, or cancels it and rethrows if it throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            if (store.inTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
        if (store.inTransaction()) {
            commitTransaction();
        }
    }

    /**
     * Runs the transaction later, on the calling thread's Looper, with its own Realm instance. A
     * failing transaction is rolled back and rethrown there as RealmException("Async transaction
     * failed").
     */
    public void executeTransactionAsync(Transaction transaction) {
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        RealmConfiguration config = configuration;
        // Realm runs async transactions on a background thread and returns a RealmAsyncTask; this
        // one runs on the caller's Looper and returns nothing.
        post(() -> {
            try (Realm realm = getInstance(config)) {
                realm.executeTransaction(transaction);
            } catch (RuntimeException | Error e) {
                throw new RealmException("Async transaction failed", e);
            }
        });
    }

    /** Returns the managed copy; fails if an object with the same primary key exists. */
    public <E extends RealmObject> E copyToRealm(E object) {
        return copyIn(object, false);
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) {
            managed.add(copyIn(object, false));
        }
        return managed;
    }

    /** Like copyToRealm without returning the managed copy. */
    public void insert(RealmObject object) {
        copyIn(object, false);
    }

    /** Adds the object, or overwrites the stored one with the same primary key. */
    public void insertOrUpdate(RealmObject object) {
        copyIn(object, true);
    }

    public void deleteAll() {
        checkOpen();
        store.deleteAll();
    }

    /** The stand-in has no listeners on the Realm itself, so this only checks the Realm is open. */
    public void removeAllChangeListeners() {
        checkOpen();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        store.release(this);
    }

    private <E extends RealmObject> E copyIn(E object, boolean update) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (object.realmStore == store && object.realmDeleted) {
            throw new IllegalArgumentException("This object has been deleted from the Realm.");
        }
        store.requireWrite();
        @SuppressWarnings("unchecked")
        E managed = (E) store.copyIn(object, update, new IdentityHashMap<>());
        return managed;
    }

    void checkOpen() {
        // Only closing is checked; Realm also throws IllegalStateException when an instance is
        // used from a thread other than the one that opened it.
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    /** Runs the task later on the calling thread's Looper, or at once if the thread has none. */
    static void post(Runnable task) {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            task.run();
        } else {
            new Handler(looper).post(task);
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Receives the realm opened by getInstanceAsync. */
    public abstract static class Callback {
        public abstract void onSuccess(Realm realm);

        public void onError(Throwable exception) {
            throw new RealmException("Could not open the Realm", exception);
        }
    }
}
