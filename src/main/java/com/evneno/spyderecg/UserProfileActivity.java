/*
 * Runs one screen that serves both sign-up and profile editing, chosen by a "registration" intent
 * extra that defaults to sign-up. Eight JSON slots in profileEntryFields hold the form state: text
 * watchers and the two pick-list dialogs write into the slots, refreshSelections copies slot
 * labels back into the fields, and the register button turns the slots into a map for APIUtil. In
 * edit mode the stored profile is requested at creation, and the reply arrives in onResponse,
 * which fills the slots. A sign-up that the server answers with code 209 opens
 * UserVerificationActivity, and a confirmed verification hands the entered email and password back
 * to this activity's caller. The resumed flag decides whether slot changes are pushed to the views
 * at once or left for onResume.
 */
package com.evneno.spyderecg;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evneno.spyderecg.databinding.ActivityUserProfileBinding;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity implements APIUtil.APIInterface
{
    /**
     * Set in onCreate and used as the dialog context inside anonymous listeners, where "this"
     * would be the listener rather than the activity.
     */
    static UserProfileActivity thisActivity;

    private ActivityUserProfileBinding binding;
    /**
     * Both pick lists are parsed from string resources; the code reads each entry's "name" as the
     * label shown in the dialog and its "value" as the key matched against server data and sent
     * back.
     */
    private JSONArray smokingSelection;
    private JSONArray genderSelection;
    /**
     * Eight ordered slots: 0 email, 1 password, 2 contact, 3 patient info, 4 age, 5 weight, 6 sex,
     * 7 smoker. Each slot's "name" is what the field shows and "value" is what gets sent, so the
     * indexes here, in refreshSelections and in the register handler must stay in step.
     */
    private JSONArray profileEntryFields;
    /**
     * True only between onResume and onPause; while false, slot changes are not pushed to the
     * views and onResume does it instead.
     */
    boolean resumed = false;
    /**
     * True shows sign-up labels and always calls registerUser; false shows update labels and loads
     * the current profile.
     */
    boolean registrationMode = false;
    /**
     * Kept from the last registerUser call so the verification result can return them to the
     * caller.
     */
    String userEmail;
    String userPassword;

    @Override
    protected void onResume()
    {
        super.onResume();
        // Set before refreshing so any reply handled after this point updates the views directly.
        resumed = true;
        refreshOptionalSection();
        // A reply that came while paused filled only the slots.
        refreshSelections();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        thisActivity = this;
        // A missing extra means sign-up mode, because the default passed here is true.
        registrationMode = getIntent().getBooleanExtra("registration", true);

        try
        {
            // Throws JSONException, rethrown below as a RuntimeException, if either resource is
            // not a valid JSON array.
            smokingSelection = new JSONArray(getResources().getString(R.string.smoking_selection));
            genderSelection = new JSONArray(getResources().getString(R.string.gender_selection2));

            // Every slot starts as an empty object, so the watchers' optJSONObject calls always
            // find a slot to write into.
            profileEntryFields = new JSONArray();
            profileEntryFields.put(new JSONObject());    // email
            profileEntryFields.put(new JSONObject());    // password
            profileEntryFields.put(new JSONObject());    // Contact
            profileEntryFields.put(new JSONObject());    // pinfo
            profileEntryFields.put(new JSONObject());    // age
            profileEntryFields.put(new JSONObject());    // weight
            profileEntryFields.put(new JSONObject());    // sex
            profileEntryFields.put(new JSONObject());    // smoker

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        binding = ActivityUserProfileBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Runs after setContentView because it sets texts on the bound views; in edit mode it also
        // starts the detail request whose reply fills the slots.
        populateProfilePage();

        // Username
        binding.usernameEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            // Runs after each edit, including edits made by refreshSelections through setText, and
            // keeps slot 0 matching the field text.
            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    if (profileEntryFields != null)
                    {
                        JSONObject jsonObject = profileEntryFields.optJSONObject(0);
                        if (jsonObject != null)
                        {
                            // Blank or whitespace-only text removes both keys, so
                            // getValueFromObject returns null and the email is left out of the
                            // request map rather than sent empty.
                            if (binding.usernameEt.getText().toString().trim().equalsIgnoreCase(""))
                            {
                                if (jsonObject.has("name")) jsonObject.remove("name");
                                if (jsonObject.has("value")) jsonObject.remove("value");
                            }
                            else
                            {
                                // Stores the untrimmed text as both label and value; the trim is
                                // used only for the blank test.
                                jsonObject.put("name", binding.usernameEt.getText().toString());
                                jsonObject.put("value", binding.usernameEt.getText().toString());
                            }
                            // Writes back the same object that was changed in place, so the slot
                            // keeps the same instance.
                            profileEntryFields.put(0, jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Password
        binding.passwordEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    if (profileEntryFields != null)
                    {
                        JSONObject jsonObject = profileEntryFields.optJSONObject(1);
                        if (jsonObject != null)
                        {
                            // Same rule as the email field: a blank password empties slot 1, which
                            // the register button's check then reports.
                            if (binding.passwordEt.getText().toString().trim().equalsIgnoreCase(""))
                            {
                                if (jsonObject.has("name")) jsonObject.remove("name");
                                if (jsonObject.has("value")) jsonObject.remove("value");
                            }
                            else
                            {
                                jsonObject.put("name", binding.passwordEt.getText().toString());
                                jsonObject.put("value", binding.passwordEt.getText().toString());
                            }
                            profileEntryFields.put(1, jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Contact
        binding.contactEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    if (profileEntryFields != null)
                    {
                        JSONObject jsonObject = profileEntryFields.optJSONObject(2);
                        if (jsonObject != null)
                        {
                            // A blank contact clears slot 2, leaving "contact" out of the map so
                            // the update does not send an empty value.
                            if (binding.contactEt.getText().toString().trim().equalsIgnoreCase(""))
                            {
                                if (jsonObject.has("name")) jsonObject.remove("name");
                                if (jsonObject.has("value")) jsonObject.remove("value");
                            }
                            else
                            {
                                jsonObject.put("name", binding.contactEt.getText().toString());
                                jsonObject.put("value", binding.contactEt.getText().toString());
                            }
                            profileEntryFields.put(2, jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Patient Information
        binding.patientInfoEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    if (profileEntryFields != null)
                    {
                        JSONObject jsonObject = profileEntryFields.optJSONObject(3);
                        if (jsonObject != null)
                        {
                            // Same blank rule for slot 3, sent as "pinfo".
                            if (binding.patientInfoEt.getText().toString().trim().equalsIgnoreCase(""))
                            {
                                if (jsonObject.has("name")) jsonObject.remove("name");
                                if (jsonObject.has("value")) jsonObject.remove("value");
                            }
                            else
                            {
                                jsonObject.put("name", binding.patientInfoEt.getText().toString());
                                jsonObject.put("value", binding.patientInfoEt.getText().toString());
                            }
                            profileEntryFields.put(3, jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Digits only, for age and weight
        InputFilter filter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // Rejects the whole inserted chunk if any character is not a digit; for example,
                // typing "5" passes, while pasting "7a" inserts nothing.
                for (int i = start; i < end; i++)
                {
                    if (!Character.isDigit(source.charAt(i)))
                    {
                        // An empty result tells the EditText to insert nothing from this change.
                        return "";
                    }
                }
                // Null accepts the change unaltered.
                return null;
            }
        };
        // Age
        binding.ageEt.setFilters(new InputFilter[] { filter });
        // Age is restricted by the digit filter above and stored as text in slot 4; no numeric
        // range is enforced here.
        binding.ageEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    if (profileEntryFields != null)
                    {
                        JSONObject jsonObject = profileEntryFields.optJSONObject(4);
                        if (jsonObject != null)
                        {
                            if (binding.ageEt.getText().toString().trim().equalsIgnoreCase(""))
                            {
                                if (jsonObject.has("name")) jsonObject.remove("name");
                                if (jsonObject.has("value")) jsonObject.remove("value");
                            }
                            else
                            {
                                jsonObject.put("name", binding.ageEt.getText().toString());
                                jsonObject.put("value", binding.ageEt.getText().toString());
                            }
                            profileEntryFields.put(4, jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Weight
        binding.weightEt.setFilters(new InputFilter[] { filter });
        // Weight uses the same digit filter, so decimals cannot be typed, and is stored in slot 5.
        binding.weightEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                try
                {
                    if (profileEntryFields != null)
                    {
                        JSONObject jsonObject = profileEntryFields.optJSONObject(5);
                        if (jsonObject != null)
                        {
                            if (binding.weightEt.getText().toString().trim().equalsIgnoreCase(""))
                            {
                                if (jsonObject.has("name")) jsonObject.remove("name");
                                if (jsonObject.has("value")) jsonObject.remove("value");
                            }
                            else
                            {
                                jsonObject.put("name", binding.weightEt.getText().toString());
                                jsonObject.put("value", binding.weightEt.getText().toString());
                            }
                            profileEntryFields.put(5, jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // These two fields are filled only through the pick-list dialogs, so focusing them never
        // raises the keyboard.
        binding.genderEt.setShowSoftInputOnFocus(false);
        binding.smokerEt.setShowSoftInputOnFocus(false);
        // Gender selection
        binding.genderEt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hides the keyboard of whatever field had focus so it does not stay open behind
                // the dialog.
                View focus = getCurrentFocus();
                if (focus != null)
                {
                    focus.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                // The dialog passes the tapped row's position, which is the index into
                // genderSelection because both lists are built in the same order.
                builder.setItems(genderSelections(), (dialog, which) ->
                {
                    genderSelected(which);
                });
                builder.create().show();
            }
        });
        // Smoker selection
        binding.smokerEt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                View focus = getCurrentFocus();
                if (focus != null)
                {
                    focus.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                // The position again indexes smokingSelection directly.
                builder.setItems(smokingSelections(), (dialog, which) ->
                {
                    smokingSelected(which);
                });
                builder.create().show();
            }
        });

        // Close Btn
        binding.closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closes without setting a result, so a caller waiting for credentials gets none.
                finish();
            }
        });

        // Disclosure Btn
        binding.disclosureArrowSection.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The flag also survives pause, since onResume reapplies it through
                // refreshOptionalSection.
                optionalFieldsShown = !optionalFieldsShown;
                refreshOptionalSection();
            }
        });

        // Register button
        binding.registerButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Email and password are required only when a new account is being created: with
                // no login token, or when sign-up mode was requested.
                if (CommonUtil.getLoginToken() == null || registrationMode)
                {
                    JSONObject jsonObject = profileEntryFields.optJSONObject(0);
                    String strUserName = ((jsonObject != null) ? jsonObject.optString("value") : "");
                    JSONObject passwordObject = profileEntryFields.optJSONObject(1);
                    String strPassword = ((jsonObject != null) ? passwordObject.optString("value") : "");

                    // Both are trimmed for the blank test, so whitespace-only input is treated as
                    // missing and the request is not sent.
                    if (strUserName.trim().equalsIgnoreCase("") || strPassword.trim().equalsIgnoreCase(""))
                    {
                        // show error
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        builder.setTitle(getResources().getString(R.string.error));
                        builder.setMessage(getResources().getString(R.string.prompt_mandatory_email));
                        builder.setPositiveButton(getResources().getString(R.string.ok), okListener);
                        builder.show();
                        return;
                    }
                }
                // Each field is read through getValueFromObject, so blank or absent slots become
                // null and are left out of the map.
                if (profileEntryFields != null)
                {
                    Map<String, String> map = new HashMap<>();

                    String strEmail = getValueFromObject(profileEntryFields.optJSONObject(0));
                    String strPassword = getValueFromObject(profileEntryFields.optJSONObject(1));
                    String strContact = getValueFromObject(profileEntryFields.optJSONObject(2));
                    String strPatientInfo = getValueFromObject(profileEntryFields.optJSONObject(3));
                    String strAge = getValueFromObject(profileEntryFields.optJSONObject(4));
                    String strWeight = getValueFromObject(profileEntryFields.optJSONObject(5));
                    // Slots 6 and 7 hold the chosen selection object, so their "value" key is sent
                    // rather than the label shown on screen.
                    String strSex = getValueFromObject(profileEntryFields.optJSONObject(6));
                    String strSmoker = getValueFromObject(profileEntryFields.optJSONObject(7));

                    if (strEmail != null) map.put("email", strEmail);
                    if (strPassword != null) map.put("password", strPassword);
                    if (strContact != null) map.put("contact", strContact);
                    if (strPatientInfo != null) map.put("pinfo", strPatientInfo);
                    if (strAge != null) map.put("age", strAge);
                    if (strWeight != null) map.put("weight", strWeight);
                    if (strSex != null) map.put("sex", strSex);
                    if (strSmoker != null) map.put("smoker", strSmoker);

                    // Only an existing login outside sign-up mode updates the account; every other
                    // case registers, matching the validation above.
                    if (CommonUtil.getLoginToken() != null && registrationMode == false)
                        APIUtil.updateUser(thisActivity, map);
                    else
                    {
                        // Remembered before the call so the verification callback can return them
                        // if the server asks for verification.
                        userEmail = strEmail;
                        userPassword = strPassword;
                        APIUtil.registerUser(thisActivity, map);
                    }
                }
            }
        });
    }

    // User Verification Activity Reply
    ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                // Registered as a field initializer so it exists before the activity starts, as
                // registerForActivityResult requires. The result is accepted only when it is
                // RESULT_OK and carries verificationSuccess set to true.
                @Override
                public void onActivityResult(ActivityResult result) {
                    // There are no request codes
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData().getBooleanExtra("verificationSuccess", false))
                    {
                        // hand the credentials back to the caller
                        if (userEmail != null && userPassword != null)
                        {
                            // Passes back exactly what was submitted in the last registerUser
                            // call, then closes this screen.
                            Intent intent = new Intent();
                            intent.putExtra("userEmail", userEmail);
                            intent.putExtra("userPassword", userPassword);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                }
            });

    /**
     * Returns the slot's "value" only when it is present, not JSON null and not blank after
     * trimming; the returned string itself is not trimmed. For example, "abc" comes back as "abc",
     * while "   " or a missing key gives null.
     */
    private String getValueFromObject(JSONObject jsonObject)
    {
        String str = null;

        if (jsonObject != null)
        {
            if (jsonObject.has("value") && jsonObject.isNull("value") == false &&
                    !jsonObject.optString("value").trim().equalsIgnoreCase(""))
            {
                str = jsonObject.optString("value");
            }
        }
        return str;
    }

    private void populateProfilePage()
    {
        // Only labels change in sign-up mode; no data is requested because there is no account
        // yet.
        if(registrationMode){
            binding.registerButton.setText(getResources().getString(R.string.register));
            binding.pageTitle.setText(getResources().getString(R.string.user_signup));
        }else{
            binding.registerButton.setText(getResources().getString(R.string.update));
            binding.pageTitle.setText(getResources().getString(R.string.user_profile));
            // Asynchronous request whose reply reaches onResponse with the function name
            // "getUserDetail".
            APIUtil.getUserDetail(this);
        }

    }

    /**
     * Maps server keys UserName, Contact, pinfo, age and weight to slots 0, 2, 3, 4 and 5 as fresh
     * objects whose label and value are the same text; optString turns numbers into text, so an
     * age of 42 becomes "42". Slot 1 is never filled, so the password field stays empty in edit
     * mode. Sex and smoker are matched case-insensitively against the pick lists' values, and an
     * unmatched or absent key leaves the slot as it was.
     */
    private void populateEntryFieldsFromUserDetail(JSONObject jsonObject)
    {
        if (jsonObject != null)
        {
            try
            {
                // Username
                if (jsonObject.has("UserName") && jsonObject.isNull("UserName") == false)
                {
                    JSONObject jObject = new JSONObject();
                    jObject.put("name", jsonObject.optString("UserName"));
                    jObject.put("value", jsonObject.optString("UserName"));
                    profileEntryFields.put(0, jObject);
                }
                // Contact
                if (jsonObject.has("Contact") && jsonObject.isNull("Contact") == false)
                {
                    JSONObject jObject = new JSONObject();
                    jObject.put("name", jsonObject.optString("Contact"));
                    jObject.put("value", jsonObject.optString("Contact"));
                    profileEntryFields.put(2, jObject);
                }
                // pinfo
                if (jsonObject.has("pinfo") && jsonObject.isNull("pinfo") == false)
                {
                    JSONObject jObject = new JSONObject();
                    jObject.put("name", jsonObject.optString("pinfo"));
                    jObject.put("value", jsonObject.optString("pinfo"));
                    profileEntryFields.put(3, jObject);
                }
                // Age
                if (jsonObject.has("age") && jsonObject.isNull("age") == false)
                {
                    JSONObject jObject = new JSONObject();
                    jObject.put("name", jsonObject.optString("age"));
                    jObject.put("value", jsonObject.optString("age"));
                    profileEntryFields.put(4, jObject);
                }
                // Weight
                if (jsonObject.has("weight") && jsonObject.isNull("weight") == false)
                {
                    JSONObject jObject = new JSONObject();
                    jObject.put("name", jsonObject.optString("weight"));
                    jObject.put("value", jsonObject.optString("weight"));
                    profileEntryFields.put(5, jObject);
                }
                // Sex
                if (jsonObject.has("sex") && jsonObject.isNull("sex") == false)
                    genderSelected(jsonObject.optString("sex"));
                // Smoker
                if (jsonObject.has("smoker") && jsonObject.isNull("smoker") == false)
                    smokingSelected(jsonObject.optString("smoker"));

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // While paused, only the slots change and onResume copies them into the views later.
            if (resumed)
                refreshSelections();
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Acts only on the first touch of a gesture, and only when an EditText holds focus.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            View view = getCurrentFocus();
            if (view instanceof EditText)
            {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                // Raw coordinates are used because getGlobalVisibleRect gives screen-space bounds;
                // a touch inside the focused field leaves focus and keyboard alone.
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY()))
                {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) UserProfileActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // Always passed on, so the touch still reaches whatever view it landed on.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Starts hidden, so the optional fields are collapsed when the screen opens.
     */
    boolean optionalFieldsShown = false;

    /**
     * Applies the flag to the container's visibility and swaps the chevron icon to match; GONE
     * also frees the container's layout space.
     */
    private void refreshOptionalSection()
    {
        if (optionalFieldsShown)
        {
            binding.optionalContainer.setVisibility(View.VISIBLE);
            binding.disclosureArrowBtn.setBackground(getResources().getDrawable(R.drawable.chevron_up_solid,null));
        }
        else
        {
            binding.optionalContainer.setVisibility(View.GONE);
            binding.disclosureArrowBtn.setBackground(getResources().getDrawable(R.drawable.chevron_down_solid,null));
        }
    }
    /**
     * Builds the dialog labels in list order; an entry that is not an object leaves a null at its
     * position. Returns null if the list was never parsed.
     */
    private String[] smokingSelections()
    {
        if (smokingSelection != null)
        {
            String[] strList = new String[smokingSelection.length()];
            for (int index=0; index<smokingSelection.length(); index++)
            {
                JSONObject jObject = smokingSelection.optJSONObject(index);
                if (jObject != null)
                    strList[index] = jObject.optString("name");
            }
            return strList;
        }
        return null;
    }

    /**
     * Same as smokingSelections, for the gender list.
     */
    private String[] genderSelections()
    {
        if (genderSelection != null)
        {
            String[] strList = new String[genderSelection.length()];
            for (int index=0; index<genderSelection.length(); index++)
            {
                JSONObject jObject = genderSelection.optJSONObject(index);
                if (jObject != null)
                    strList[index] = jObject.optString("name");
            }
            return strList;
        }
        return null;
    }

    /**
     * getJSONObject throws for an out-of-range index or a non-object entry, which is rethrown as a
     * RuntimeException.
     */
    private void genderSelected(int index)
    {
        if (genderSelection != null && profileEntryFields != null)
        {
            try
            {
                JSONObject jsonObject = genderSelection.getJSONObject(index);
                // Stores the list entry itself, so the field shows its "name" while the register
                // button sends its "value".
                profileEntryFields.put(6, jsonObject);
                // While paused, the view update waits for onResume.
                if (resumed == true)
                    refreshSelections();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Same as genderSelected(int), storing into slot 7.
     */
    private void smokingSelected(int index)
    {
        if (smokingSelection != null && profileEntryFields != null)
        {
            try
            {
                JSONObject jsonObject = smokingSelection.getJSONObject(index);
                profileEntryFields.put(7, jsonObject);
                if (resumed == true)
                    refreshSelections();
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Finds the first entry whose "value" equals the server string, ignoring case, and selects it
     * by index; with no match, slot 7 is left as it was.
     */
    private void smokingSelected(String strSmoker)
    {
        if (smokingSelection != null)
        {
            for (int i=0; i<smokingSelection.length(); i++)
            {
                JSONObject jObject = smokingSelection.optJSONObject(i);
                if (jObject != null && jObject.optString("value").equalsIgnoreCase(strSmoker))
                {
                    smokingSelected(i);
                    return;
                }
            }
        }
    }

    /**
     * Same lookup for the gender list and slot 6.
     */
    private void genderSelected(String strGender)
    {
        if (genderSelection != null)
        {
            for (int i=0; i<genderSelection.length(); i++)
            {
                JSONObject jObject = genderSelection.optJSONObject(i);
                if (jObject != null && jObject.optString("value").equalsIgnoreCase(strGender))
                {
                    genderSelected(i);
                    return;
                }
            }
        }
    }

    /**
     * Copies each slot's label into its field by index; slots past 7 would have no field and are
     * skipped.
     */
    public void refreshSelections()
    {
        if (profileEntryFields != null)
        {
            for (int i=0; i<profileEntryFields.length(); i++)
            {
                JSONObject jsonObject = profileEntryFields.optJSONObject(i);
                if (jsonObject != null)
                {
                    // optString gives an empty string when "name" is missing, which the blank
                    // check below treats as nothing to show.
                    String entryName = jsonObject.optString("name");
                    EditText editText = null;
                    if (i == 0)
                        editText = binding.usernameEt;
                    else if (i == 1)
                        editText = binding.passwordEt;
                    else if (i == 2)
                        editText = binding.contactEt;
                    else if (i == 3)
                        editText = binding.patientInfoEt;
                    else if (i == 4)
                        editText = binding.ageEt;
                    else if (i == 5)
                        editText = binding.weightEt;
                    else if (i == 6)
                        editText = binding.genderEt;
                    else if (i == 7)
                        editText = binding.smokerEt;

                    if (editText != null)
                    {
                        // A blank label leaves the field's current text as it is, so clearing a
                        // slot never clears its field from here. setText on fields with a text
                        // watcher writes the same text back into the slot, so the slot stays
                        // unchanged.
                        if (!entryName.trim().equalsIgnoreCase(""))
                            editText.setText(entryName);
                    }
                }
            }
        }
    }

    /**
     * Serves as the APIUtil callback for all three requests, telling them apart by function name
     * and by response code compared as a string. A JSONException from a reply without the expected
     * key is only logged, so no dialog appears in that case.
     */
    @Override
    public void onResponse(JSONObject jsonObject, String strResponseCode, String functionName)
    {
        try
        {
            if (functionName.equalsIgnoreCase("getUserDetail"))
            {
                // Any code other than 200 is treated as an error carrying a "message" text.
                if (strResponseCode.equalsIgnoreCase("200"))
                {
                    JSONObject result = jsonObject.optJSONObject("result");
                    if (result != null)
                        populateEntryFieldsFromUserDetail(result);
                }
                else
                {
                    String strMessage = jsonObject.getString("message");
                    // show error
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.error));
                    builder.setMessage(strMessage);
                    builder.setPositiveButton(getResources().getString(R.string.ok), okListener);
                    builder.show();
                }
            }
            else if (functionName.equalsIgnoreCase("updateUser"))
            {
                // The success dialog leaves the screen open so the user can keep editing.
                if (strResponseCode.equalsIgnoreCase("200"))
                {
                    // show success
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.update_user_success));
                    builder.setPositiveButton(getResources().getString(R.string.ok), okListener);
                    builder.show();
                }
                else
                {
                    String strMessage = jsonObject.getString("message");
                    // show error
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.error));
                    builder.setMessage(strMessage);
                    builder.setPositiveButton(getResources().getString(R.string.ok), okListener);
                    builder.show();
                }
            }
            else if (functionName.equalsIgnoreCase("registerUser"))
            {
                // On plain success the dialog closes the screen when OK is pressed, without
                // setting a result for the caller.
                if (strResponseCode.equalsIgnoreCase("200"))
                {
                    // show success
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(which == AlertDialog.BUTTON_POSITIVE)
                                finish();
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getResources().getString(R.string.signup_success));
                    builder.setPositiveButton(getResources().getString(R.string.ok), okListener);
                    builder.show();
                }
                else if (strResponseCode.equalsIgnoreCase("209"))
                {
                    // start user verification process
                    String strUserId = jsonObject.getString("result");

                    // Under code 209 the "result" string is read as the new user's id, which the
                    // verification screen needs.
                    Intent intent = new Intent(getApplicationContext(), UserVerificationActivity.class);
                    intent.putExtra("verificationUserId", strUserId);
                    // The outcome comes back to resultLauncher's callback, not to onResponse.
                    resultLauncher.launch(intent);
                }
                else
                {
                    // Any other code shows the server's message; the stored email and password
                    // stay as they were.
                    String strMessage = jsonObject.getString("message");
                    // show error
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getResources().getString(R.string.error));
                    builder.setMessage(strMessage);
                    builder.setPositiveButton(getResources().getString(R.string.ok), okListener);
                    builder.show();
                }
            }
        } catch (JSONException e) {
            // Logs the parse failure and continues, leaving the screen as it was.
            e.printStackTrace();
        }
    }
}
