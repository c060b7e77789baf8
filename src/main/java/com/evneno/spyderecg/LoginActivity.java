/*
 * Logs a user in by sending the form's credentials through APIUtil.dsLogin and handling the reply
 * in onResponse. Sign-up opens UserProfileActivity in registration mode, and the email and
 * password it returns are filled into the form and logged in at once. A success code stores the
 * token with the username and closes the screen. Code "209" opens UserVerificationActivity, and a
 * successful verification repeats the login, while any other code shows the server's message.
 * Standalone closes without logging in.
 */
package com.evneno.spyderecg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evneno.spyderecg.databinding.ActivityLoginBinding;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements APIUtil.APIInterface {

    /**
     * Passed to dsLogin as the object that receives the response.
     */
    static LoginActivity thisActivity;
    private ActivityLoginBinding binding;

    /**
     * Username of the latest attempt, set before each dsLogin call on both paths so onResponse can
     * store it with the token.
     */
    String tempUsername;

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = this;

        binding = ActivityLoginBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.signupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
                intent.putExtra("registration", true);
                registrationLauncher.launch(intent);
            }
        });

        binding.standaloneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        binding.loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = binding.usernameEt.getText().toString();
                tempUsername = username;
                String password = binding.passwordEt.getText().toString();

                // Blank or whitespace-only fields stop the request, but the values are sent
                // untrimmed.
                if (username.trim().equalsIgnoreCase("") || password.trim().equalsIgnoreCase("")) {
                    return;
                }

                APIUtil.dsLogin(thisActivity, username, password);
            }
        });
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    ActivityResultLauncher<Intent> verificationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        boolean verificationSuccess = data.getBooleanExtra("verificationSuccess", false);
                        // Repeats the login using the form text, which still holds the typed or
                        // registered credentials.
                        if (verificationSuccess)
                            binding.loginBtn.performClick();
                    }
                }
            }
    );

    ActivityResultLauncher<Intent> registrationLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // Both extras are needed; without them nothing happens and the form stays
                        // as it was.
                        if (data.getStringExtra("userEmail") != null && data.getStringExtra("userPassword") != null) {
                            String username = data.getStringExtra("userEmail");
                            String password = data.getStringExtra("userPassword");
                            tempUsername = username;
                            // Kept in the form, which a login retried after verification reads.
                            binding.usernameEt.setText(username);
                            binding.passwordEt.setText(password);
                            APIUtil.dsLogin(thisActivity, username, password);
                        }
                    }
                }
            }
    );

    @Override
    public void onResponse(JSONObject data, String code, String action) {
        try {
            // Only replies for the dsLogin action are handled; others are ignored.
            if (action.equalsIgnoreCase("dsLogin")) {
                if (code.equalsIgnoreCase("200")) {
                    // "result" holds the token for code 200 and the user id for 209.
                    String token = data.getString("result");
                    CommonUtil.updateLoginToken(token, tempUsername);
                    finish();
                }
                else if (code.equalsIgnoreCase("209")) {
                    String userId = data.getString("result");
                    Intent intent = new Intent(getApplicationContext(), UserVerificationActivity.class);
                    intent.putExtra("verificationUserId", userId);
                    verificationLauncher.launch(intent);
                }
                else{
                    // For other codes the server's message is shown, and the empty OK listener
                    // just lets the dialog close.
                    String message = data.getString("message");
                    DialogInterface.OnClickListener alertListener = (dialog, which) -> {

                    };
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.invalid_login))
                            .setMessage(message)
                            .setPositiveButton(getResources().getString(R.string.ok), alertListener)
                            .show();
                }
            }
        }
        catch (JSONException e){
            // A missing "result" or "message" field ends up here: the stack trace is printed and
            // the screen is left as it was.
            e.printStackTrace();
        }
    }
}
