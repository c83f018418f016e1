/*
 * Runs a sign-in screen whose content is swapped by local broadcasts. onCreate picks a login or
 * account fragment from the launching intent's "frag" extra and registers one receiver for eight
 * actions. handleIntent dispatches on the action: two actions push a fragment onto the back stack,
 * one toggles the progress overlay, four send a follow-up broadcast and close the activity, and
 * one adds a login fragment. The receiver lives from onCreate to onDestroy, and the frag field
 * only ever holds the most recent transaction.
 */
package com.obbelix.widget.stickynotes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ActivitySync2 extends FragmentActivity {
    //PRIVATE
    private FragmentTransaction frag;
    private ImageButton button;
    /**
     * Overlay that the "progress" action shows and hides; its first visibility comes from the
     * layout.
     */
    private RelativeLayout mProgress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate adds the first fragment only on a fresh start; a recreated activity keeps the
        // one its fragment manager restores. The locked orientation prevents rotation from
        // recreating the activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        //Make the status bar transparent
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // Registering before setContentView is fine because LocalBroadcastManager delivers
        // sendBroadcast through the main looper, so no handler runs before onCreate has assigned
        // mProgress.
        registerReceiver();

        setContentView(R.layout.activity_sync2);


        button = findViewById(R.id.ibClose);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevents a second finish call if the activity is already closing.
                if (!isFinishing()) {
                    finish();
                }
            }
        });

        // Sets the first fragment
        mProgress = findViewById(R.id.rlProgress);
        if (savedInstanceState != null) {
            // The fragment manager restored the screen; the account screen takes its status again.
            Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fLayout);
            if (restored instanceof FragmentAccount) {
                ((FragmentAccount) restored).status = getIntent().getStringExtra("status");
            }
        } else if (getIntent().getIntExtra("frag", 0) == 0) {
            FragmentLogin fragment = new FragmentLogin();
            frag = getSupportFragmentManager().beginTransaction();
            frag.add(R.id.fLayout, fragment);
            frag.commit();
        } else {
            FragmentAccount fragment = new FragmentAccount();
            fragment.status = getIntent().getStringExtra("status");
            frag = getSupportFragmentManager().beginTransaction();
            frag.add(R.id.fLayout, fragment);
            frag.commit();
        }
    }

    @Override
    protected void onDestroy() {
        // A single unregister call removes the receiver from all eight filters it was registered
        // under.
        LocalBroadcastManager.getInstance(ActivitySync2.this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private void registerReceiver() {
        // The same receiver object is registered once per action, so each of these actions reaches
        // handleIntent.
        LocalBroadcastManager.getInstance(ActivitySync2.this).registerReceiver(receiver, new IntentFilter("register"));
        LocalBroadcastManager.getInstance(ActivitySync2.this).registerReceiver(receiver, new IntentFilter("forgot"));
        LocalBroadcastManager.getInstance(ActivitySync2.this).registerReceiver(receiver, new IntentFilter("progress"));
        LocalBroadcastManager.getInstance(ActivitySync2.this).registerReceiver(receiver, new IntentFilter("start_sync_after_login_reg"));
        LocalBroadcastManager.getInstance(ActivitySync2.this).registerReceiver(receiver, new IntentFilter("start_sync_after_login_sign"));
        LocalBroadcastManager.getInstance(ActivitySync2.this).registerReceiver(receiver, new IntentFilter("logout"));
        LocalBroadcastManager.getInstance(ActivitySync2.this).registerReceiver(receiver, new IntentFilter("delete"));
        LocalBroadcastManager.getInstance(ActivitySync2.this).registerReceiver(receiver, new IntentFilter("open_login"));

    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(context, intent);
        }
    };

    private void handleIntent(Context context, Intent intent) {
        // Only the eight registered actions reach here, so getAction is non-null and exactly one
        // branch runs.
        if (intent.getAction().equals("register")) {
            FragmentRegister fragment = new FragmentRegister();
            frag = getSupportFragmentManager().beginTransaction();
            frag.add(R.id.fLayout, fragment);
            // The fragment is added rather than replaced, so the previous screen stays underneath,
            // and Back pops this one to reveal it again.
            frag.addToBackStack(null);
            frag.commit();
        } else if (intent.getAction().equals("forgot")) {
            FragmentForgotPassword fragment = new FragmentForgotPassword();
            frag = getSupportFragmentManager().beginTransaction();
            frag.add(R.id.fLayout, fragment);
            frag.addToBackStack(null);
            frag.commit();
        } else if (intent.getAction().equals("progress")) {
            // Toggles the overlay: GONE becomes VISIBLE, while VISIBLE or INVISIBLE becomes GONE,
            // so show and hide requests must come in pairs.
            mProgress.setVisibility(mProgress.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
        } else if (intent.getAction().equals("start_sync_after_login_reg")) {
            // Both the post-register and post-sign-in actions send the same
            // "start_sync_after_login" broadcast before closing.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("start_sync_after_login"));
            if (!isFinishing()) {
                finish();
            }

        } else if (intent.getAction().equals("start_sync_after_login_sign")) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("start_sync_after_login"));
            if (!isFinishing()) {
                finish();
            }
        } else if (intent.getAction().equals("logout")) {
            // Hands the logout on as "logout_main" to whichever receiver listens for it, then
            // closes this screen.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("logout_main"));
            if (!isFinishing()) {
                finish();
            }
        } else if (intent.getAction().equals("delete")) {
            // Hands account deletion on as "delete_account", then closes this screen.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("delete_account"));
            if (!isFinishing()) {
                finish();
            }
        } else if (intent.getAction().equals("open_login")) {
            // Adds a login fragment on top of whatever the container holds, without a back-stack
            // entry, so Back does not remove it.
            FragmentLogin fragment = new FragmentLogin();
            frag = getSupportFragmentManager().beginTransaction();
            frag.add(R.id.fLayout, fragment);
            frag.commit();
        }
    }
}
