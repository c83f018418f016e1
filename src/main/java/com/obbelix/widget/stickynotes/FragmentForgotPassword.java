/*
 * Reads a trimmed, lowercased email and, if it is not empty, asks the account service for a reset
 * mail, with the overlay shown around the call. Success toasts and pops this screen off the back
 * stack; failure toasts the server's message and the screen stays open.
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

/**
 * Forgot-password screen of ActivitySync2 (opened by the "forgot" broadcast): asks the account
 * service to mail a reset link and goes back to the sign-in screen once it is sent.
 */
public class FragmentForgotPassword extends Fragment {

    private EditText etEmail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_forgot, container, false);
        etEmail = view.findViewById(R.id.etSyncEmail);
        view.findViewById(R.id.btnSyncSend).setOnClickListener(v -> sendReset());
        return view;
    }

    private void sendReset() {
        // The application context is captured before the async call, so the toasts still have a
        // context if the fragment detaches.
        final Context context = getContext().getApplicationContext();
        String email = etEmail.getText().toString().trim().toLowerCase();
        if (email.isEmpty()) {
            Toast.makeText(context, R.string.g2_sync_fill_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        FragmentLogin.send(context, "progress");
        FragmentLogin.accountApp().getEmailPassword().sendResetPasswordEmailAsync(email, result -> {
            // This second "progress" hides the overlay raised before the call, on success and
            // failure alike.
            FragmentLogin.send(context, "progress");
            if (result.isSuccess()) {
                Toast.makeText(context, R.string.g2_sync_reset_sent, Toast.LENGTH_SHORT).show();
                // isAdded guards the pop, since the reply may arrive after the fragment has left
                // its manager.
                if (isAdded()) getParentFragmentManager().popBackStack();
            } else {
                Toast.makeText(context, result.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
