/*
 * Waits for the user account named by the "verificationUserId" intent extra to be verified. While
 * the activity is in the foreground and verification is not done, a Timer calls
 * APIUtil.checkUserVerification at once and then every 5 seconds. onPause stops the timer and
 * onResume starts a fresh one. A "200" reply to the check stops polling and shows the server's
 * message, whose OK returns RESULT_OK with "verificationSuccess" true. The resend button asks for
 * a new verification email, and its reply is shown as a success or error dialog.
 */
package com.evneno.spyderecg;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evneno.spyderecg.databinding.ActivityUserVerificationBinding;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UserVerificationActivity extends AppCompatActivity implements APIUtil.APIInterface {

    static UserVerificationActivity thisActivity;
    /**
     * At most one timer exists at a time. It is cancelled and set to null before each new one
     * starts, in onPause, and on a successful check.
     */
    Timer checkVerificationTimer;
    boolean resumed = false;
    /**
     * Set once the check succeeds; after that, onResume no longer restarts polling.
     */
    boolean verificationDone = false;
    /**
     * Null if the extra is absent, in which case neither polling nor resend runs.
     */
    String verificationUserId;
    private ActivityUserVerificationBinding binding;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (verificationUserId != null) {
            if (!verificationDone) {
                // Cancels any leftover timer before scheduling, so two timers never poll together.
                if (checkVerificationTimer != null) {
                    checkVerificationTimer.cancel();
                    checkVerificationTimer.purge();
                    checkVerificationTimer = null;
                }
                checkVerificationTimer = new Timer();
                // A delay of 0 and a period of 5000 ms mean the first check runs right away, then
                // every 5 seconds. TimerTask runs on the timer's own thread, so the API call is
                // posted to the main thread.
                checkVerificationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        UserVerificationActivity.this.runOnUiThread(() -> {
                            // Check verification
                            APIUtil.checkUserVerification(UserVerificationActivity.thisActivity, verificationUserId);
                        });
                    }
                }, 0, 5000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        // Stops polling while the activity is not in the foreground. cancel ends future runs, and
        // purge removes the cancelled task from the timer's queue.
        if (checkVerificationTimer != null) {
            checkVerificationTimer.cancel();
            checkVerificationTimer.purge();
            checkVerificationTimer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Static reference used as the APIUtil callback target for the polling and resend calls.
        thisActivity = this;

        binding = ActivityUserVerificationBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        verificationUserId = getIntent().getStringExtra("verificationUserId");

        binding.closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(); // close
            }
        });

        binding.resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (verificationUserId != null) {
                    APIUtil.requestVerificationEmail(UserVerificationActivity.thisActivity, verificationUserId);
                }
            }
        });
    }

    @Override
    public void onResponse(JSONObject response, String code, String tag) {
        try {
            // Any code other than "200" is ignored here, so polling simply continues.
            if (tag.equalsIgnoreCase("checkUserVerification")) {
                if (code.equalsIgnoreCase("200")) {

                    // Polling stops first, so no further checks run while the success dialog is
                    // open.
                    if (checkVerificationTimer != null) {
                        checkVerificationTimer.cancel();
                        checkVerificationTimer.purge();
                        checkVerificationTimer = null;
                    }
                    verificationDone = true;

                    // A missing "message" throws JSONException here, which the catch below only
                    // logs, so no dialog appears. By then polling has already stopped and
                    // verificationDone is set.
                    String message = response.getString("message");
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // close button

                                Intent intent = new Intent();
                                intent.putExtra("verificationSuccess", true);

                                // The caller receives RESULT_OK with the "verificationSuccess"
                                // extra. Closing the activity any other way leaves the result
                                // unset, which Android reports as RESULT_CANCELED.
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    };
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.success_verification))
                            .setMessage(message)
                            .setPositiveButton(getResources().getString(R.string.ok), listener)
                            .show();
                }
            }
            else if (tag.equalsIgnoreCase("requestVerificationEmail")) {
                if (code.equalsIgnoreCase("200")) {
                    String message = response.getString("message");

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // ok
                        }
                    };
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.email_verification))
                            .setMessage(message)
                            .setPositiveButton(getResources().getString(R.string.ok), listener)
                            .show();
                } else {
                    // Without a "message" key, getString throws and the catch only logs it, so no
                    // error dialog is shown.
                    String message = response.getString("message");
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // close button
                        }
                    };
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.error))
                            .setMessage(message)
                            .setPositiveButton(getResources().getString(R.string.ok), listener)
                            .show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
