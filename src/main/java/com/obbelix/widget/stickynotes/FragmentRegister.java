/*
 * Checks the email and both password fields, then registers the account and, on success, signs in
 * with the same credentials. One "progress" goes out before registering and exactly one after the
 * chain ends, whether it stops at registration, stops at sign-in or succeeds. Errors are toasted
 * from the server's message and the screen stays open.
 */
package com.obbelix.widget.stickynotes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import io.realm.mongodb.App;
import io.realm.mongodb.Credentials;

/**
 * Register screen of ActivitySync2 (opened by the "register" broadcast): creates the account,
 * signs in and sends "start_sync_after_login_reg", which closes the screen.
 */
public class FragmentRegister extends Fragment {

    private EditText etEmail, etPassword, etPassword2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_register, container, false);
        etEmail = view.findViewById(R.id.etSyncEmail);
        etPassword = view.findViewById(R.id.etSyncPassword);
        etPassword2 = view.findViewById(R.id.etSyncPassword2);
        view.findViewById(R.id.btnSyncRegister).setOnClickListener(v -> register());
        return view;
    }

    private void register() {
        final Context context = getContext().getApplicationContext();
        final String email = etEmail.getText().toString().trim().toLowerCase();
        // The passwords are compared exactly as typed and untrimmed; only the email is normalized.
        final String password = etPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(context, R.string.g2_sync_fill_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(etPassword2.getText().toString())) {
            Toast.makeText(context, R.string.g2_sync_passwords_differ, Toast.LENGTH_SHORT).show();
            return;
        }
        FragmentLogin.send(context, "progress");
        final App app = FragmentLogin.accountApp();
        app.getEmailPassword().registerUserAsync(email, password, result -> {
            // A failed registration hides the overlay here and skips the sign-in.
            if (!result.isSuccess()) {
                FragmentLogin.send(context, "progress");
                Toast.makeText(context, result.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                return;
            }
            // The same app instance and credentials that registered are used to sign in.
            app.loginAsync(Credentials.emailPassword(email, password), login -> {
                // Hides the overlay for both sign-in outcomes; if sign-in fails, the account
                // exists but is not signed in.
                FragmentLogin.send(context, "progress");
                if (login.isSuccess()) {
                    FragmentLogin.send(context, "start_sync_after_login_reg");
                } else {
                    Toast.makeText(context, login.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
}
