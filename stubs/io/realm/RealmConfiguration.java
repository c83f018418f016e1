// Stand-in for Realm Java's io.realm.RealmConfiguration, written for this project because Realm
// cannot run here.
package io.realm;

import android.content.Context;
import java.io.File;
import java.io.IOException;

/**
 * Names the file of a realm: {@code name} (default "default.realm") inside {@code directory}
 * (default: the directory of Context.getFilesDir() given to {@link Realm#init}). All realms opened
 * with configurations naming the same file share their data.
 */
public class RealmConfiguration {
    private final File directory;
    private final String name;
    final boolean deleteRealmIfMigrationNeeded;

    /** For subclasses such as SyncConfiguration, which build from a configured Builder. */
    protected RealmConfiguration(Builder builder) {
        directory = builder.directory;
        name = builder.name;
        deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    /** Absolute path of the realm file. */
    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    /** Key under which realms share one in-memory store. */
    String canonicalPath() {
        try {
            return new File(directory, name).getCanonicalPath();
        } catch (IOException e) {
            return getPath();
        }
    }

    public static class Builder {
        private File directory;
        private String name = "default.realm";
        private boolean deleteRealmIfMigrationNeeded;

        public Builder() {
            Context context = Realm.applicationContext();
            if (context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            directory = context.getFilesDir();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        public Builder directory(File directory) {
            // Only null is rejected here. Realm Java's builder also throws
            // IllegalArgumentException when the path is an existing regular file. Here such a path
            // fails only when the store first opens it, with RealmFileException.
            if (directory == null) {
                throw new IllegalArgumentException("Non-null 'directory' required.");
            }
            this.directory = directory;
            return this;
        }

        /** Accepted for compatibility: the stand-in lets every realm hold every model class. */
        public Builder modules(Object baseModule, Object... additionalModules) {
            if (baseModule == null) {
                throw new IllegalArgumentException("Non-null 'baseModule' required.");
            }
            return this;
        }

        /** When the stored schema differs from the model classes, start empty instead of failing. */
        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        /** Accepted for compatibility: the stand-in does not restrict writes on the UI thread. */
        public Builder allowWritesOnUiThread(boolean allowWritesOnUiThread) {
            return this;
        }

        /** Accepted for compatibility: the stand-in does not restrict queries on the UI thread. */
        public Builder allowQueriesOnUiThread(boolean allowQueriesOnUiThread) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
