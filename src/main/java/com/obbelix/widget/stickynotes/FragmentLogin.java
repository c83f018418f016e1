/*
 * Reads the email and password, checks both are filled and signs in through the account app, with
 * the overlay raised for the call. The two static helpers serve the other sync fragments too:
 * accountApp builds the account app and send broadcasts an action locally to ActivitySync2. A
 * failed sign-in toasts the server's message and keeps the screen open.
 */
package com.obbelix.widget.stickynotes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.realm.mongodb.App;
import io.realm.mongodb.AppConfiguration;
import io.realm.mongodb.Credentials;

/**
 * Sign-in screen of ActivitySync2. It talks to the activity only by local broadcasts: "register"
 * and "forgot" open those screens, "progress" flips the overlay (once before and once after a
 * call), "start_sync_after_login_sign" closes the screen after a sign-in.
 */
public class FragmentLogin extends Fragment {

    private EditText etEmail, etPassword;

    // The app's account service (the same app id as data/RealmManager).
    static App accountApp() {
        // A new App is built on every call rather than cached.
        return new App(new AppConfiguration.Builder("your-realm-app-id").build());
    }

    static void send(Context context, String action) {
        // The intent carries only the action, so receivers tell the messages apart by action
        // alone.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_login, container, false);
        etEmail = view.findViewById(R.id.etSyncEmail);
        etPassword = view.findViewById(R.id.etSyncPassword);
        view.findViewById(R.id.tvSyncRegister).setOnClickListener(v -> send(getContext(), "register"));
        view.findViewById(R.id.tvSyncForgot).setOnClickListener(v -> send(getContext(), "forgot"));
        view.findViewById(R.id.btnSyncSignIn).setOnClickListener(v -> signIn());
        return view;
    }

    private void signIn() {
        final Context context = getContext().getApplicationContext();
        // The email is trimmed and lowercased; the password is taken exactly as typed, spaces
        // included.
        String email = etEmail.getText().toString().trim().toLowerCase();
        String password = etPassword.getText().toString();
        // An empty field stops here with a toast, and no network call is made.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(context, R.string.g2_sync_fill_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        send(context, "progress");
        accountApp().loginAsync(Credentials.emailPassword(email, password), result -> {
            // Sent before the result is checked, so the overlay always closes.
            send(context, "progress");
            if (result.isSuccess()) {
                send(context, "start_sync_after_login_sign");
            } else {
                Toast.makeText(context, result.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
