// Part of the stand-in for Atlas App Services (a remote sign-in and sync server that is not
// served here): the email/password accounts of one app id and its logged-in user, kept in memory
// and, when an Application is running, saved to a small properties file under its files dir so a
// logged-in user survives a restart. Robolectric gives every test its own files dir, so tests do
// not see each other's accounts.
package io.realm.mongodb;

import android.app.ActivityThread;
import android.app.Application;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import org.bson.types.ObjectId;

final class AccountStore {
    private static final Map<String, AccountStore> STORES = new HashMap<>();
    private static final String ACCOUNT = "account.";
    private static final String CURRENT = "current";

    private final File file;
    // "account.<email>" -> "<user id> <password hash>"; "current" -> email of the logged-in user
    private final Properties data = new Properties();

    private AccountStore(File file) {
        this.file = file;
        if (file != null && file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                data.load(in);
            } catch (IOException e) {
                data.clear();
            }
        }
    }

    static synchronized AccountStore forApp(String appId) {
        File file = null;
        try {
            Application application = ActivityThread.currentApplication();
            if (application != null) {
                String safeName = appId.replaceAll("[^A-Za-z0-9._-]", "_");
                file = new File(new File(application.getFilesDir(), "app-services-stand-in"),
                        safeName + ".properties");
            }
        } catch (RuntimeException | LinkageError e) {
            file = null; // no running Application: memory only
        }
        String key = file != null ? file.getAbsolutePath() : "memory:" + appId;
        final File storeFile = file;
        return STORES.computeIfAbsent(key, k -> new AccountStore(storeFile));
    }

    /** Returns the new user's id. */
    synchronized String register(String email, String password) {
        if (email == null || email.trim().isEmpty() || !email.contains("@")) {
            throw new AppException(ErrorCode.INVALID_EMAIL_PASSWORD, "email invalid");
        }
        if (password == null || password.length() < 6 || password.length() > 128) {
            throw new AppException(ErrorCode.INVALID_PASSWORD, "password must be between 6 and 128 characters");
        }
        if (data.containsKey(ACCOUNT + email)) {
            throw new AppException(ErrorCode.ACCOUNT_NAME_IN_USE, "name already in use");
        }
        String id = new ObjectId().toHexString();
        data.setProperty(ACCOUNT + email, id + " " + hash(password));
        save();
        return id;
    }

    /** Logs the account in and returns its id. */
    synchronized String login(String email, String password) {
        String[] account = account(email);
        if (account == null || !account[1].equals(hash(password))) {
            throw new AppException(ErrorCode.INVALID_EMAIL_PASSWORD, "invalid username/password");
        }
        // Only one login is kept: signing in another account replaces the current one, whereas
        // Realm keeps every logged-in user and makes the newest the current one.
        data.setProperty(CURRENT, email);
        save();
        return account[0];
    }

    synchronized void checkKnown(String email) {
        if (account(email) == null) {
            throw new AppException(ErrorCode.USER_NOT_FOUND, "user not found");
        }
    }

    /** Email of the logged-in user, or null. */
    synchronized String currentEmail() {
        String email = data.getProperty(CURRENT);
        return email != null && account(email) != null ? email : null;
    }

    synchronized String idOf(String email) {
        String[] account = account(email);
        return account == null ? null : account[0];
    }

    synchronized void logOut(String email) {
        if (email != null && email.equals(data.getProperty(CURRENT))) {
            data.remove(CURRENT);
            save();
        }
    }

    /** Removes the account (and its login). */
    synchronized void delete(String email) {
        logOut(email);
        if (data.remove(ACCOUNT + email) != null) {
            save();
        }
    }

    private String[] account(String email) {
        String value = email == null ? null : data.getProperty(ACCOUNT + email);
        return value == null ? null : value.split(" ", 2);
    }

    private void save() {
        if (file == null) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            data.store(out, "App Services stand-in accounts");
        } catch (IOException e) {
            // the accounts stay in memory
        }
    }

    private static String hash(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
