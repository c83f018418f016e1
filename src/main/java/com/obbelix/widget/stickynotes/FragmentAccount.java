/*
 * Builds the account screen from the account app's current user. With no user it toasts and asks
 * for the sign-in screen; otherwise it fills in the email and status and wires log out and delete.
 * Every outcome reaches ActivitySync2 as a local broadcast, and delete wraps its server call in
 * two "progress" broadcasts, so the overlay is shown and then hidden.
 */
package com.obbelix.widget.stickynotes;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import io.realm.mongodb.App;
import io.realm.mongodb.User;

import org.bson.Document;

import java.util.Collections;

/**
 * Account screen of ActivitySync2 (a non-zero "frag" extra): the signed-in email and the "status"
 * text the activity hands over, log out ("logout") and delete the account ("delete"). Without a
 * signed-in account it tells so and sends "open_login", which puts the sign-in screen over it.
 */
public class FragmentAccount extends Fragment {

    // set by ActivitySync2 from the "status" extra; may be null
    String status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sync_account, container, false);
        // The application context is captured so that the async callbacks below can still toast
        // and broadcast after the fragment's view is gone.
        final Context context = inflater.getContext().getApplicationContext();
        final App app = FragmentLogin.accountApp();
        final User user = app.currentUser();
        if (user == null) {
            Toast.makeText(context, R.string.g2_sync_signed_out, Toast.LENGTH_SHORT).show();
            FragmentLogin.send(context, "open_login");
            // The unfilled layout is still returned, so the fragment always has a view.
            return view;
        }
        ((TextView) view.findViewById(R.id.tvSyncEmail)).setText(user.getProfile().getEmail());
        ((TextView) view.findViewById(R.id.tvSyncStatus)).setText(status == null ? "" : status);
        view.findViewById(R.id.btnSyncLogout).setOnClickListener(v -> {
            // The user is logged out locally before the activity hears "logout".
            user.logOut();
            FragmentLogin.send(context, "logout");
        });
        view.findViewById(R.id.btnSyncDelete).setOnClickListener(v -> {
            FragmentLogin.send(context, "progress");
            app.getFunctions(user).callFunctionAsync("deleteUserFunc", Collections.emptyList(), Document.class, result -> {
                // Sent for both outcomes, so the overlay is hidden whether or not the deletion
                // worked.
                FragmentLogin.send(context, "progress");
                if (result.isSuccess()) {
                    FragmentLogin.send(context, "delete");
                } else {
                    Toast.makeText(context, result.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        });
        return view;
    }
}
