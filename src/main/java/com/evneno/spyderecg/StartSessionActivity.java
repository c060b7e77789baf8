/*
 * Gathers four session entries (name, age, gender, duration) into the four-slot sessionEntryValues
 * array and sends their values to APIUtil.startSession. Typing in the name and age fields writes
 * each slot through a TextWatcher. Gender and duration are picked from list dialogs built from two
 * JSON arrays in string resources, and the chosen entry goes into its slot. refreshSelections
 * copies each slot's "name" back into its field. The start button checks that every slot has a
 * nonblank "value", that a Bluetooth device name is selected and that a login token exists before
 * calling the API, and the reply comes back through onResponse.
 */
package com.evneno.spyderecg;

import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.evneno.spyderecg.databinding.ActivityStartSessionBinding;
import com.valdavio.SpyderHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartSessionActivity extends AppCompatActivity implements APIUtil.APIInterface {

    /**
     * Set on every onCreate and cleared when that instance is destroyed; used as the Context for
     * dialogs and as the APIUtil callback target.
     */
    static StartSessionActivity thisActivity;
    /**
     * True only between onResume and onPause. genderSelected and durationSelected read it so they
     * touch views only once the layout exists and the activity is on screen.
     */
    boolean resumed = false;
    /**
     * Four slots in fixed order: 0 name, 1 age, 2 gender, 3 duration. Each is a JSONObject whose
     * "name" is the text shown in the field and whose "value" is what is sent. A slot without a
     * nonblank "value" fails the start button's check.
     */
    private JSONArray sessionEntryValues;
    /**
     * Parsed from R.string.duration_selection in onCreate. Each entry supplies a "name" label for
     * the dialog and, once chosen, the "value" that is sent; dialog item i maps to entry i.
     */
    private JSONArray durationSelection;
    /**
     * Parsed from R.string.gender_selection and used exactly like durationSelection, for slot 2.
     */
    private JSONArray genderSelection;

    private ActivityStartSessionBinding binding;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The fields show what the slots hold and send: the defaults set in onCreate, also over
        // text restored after a recreation.
        refreshSelections();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if the static still points at this instance, so a newer instance created
        // before this one is destroyed keeps its reference.
        if (thisActivity == this)
            thisActivity = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        thisActivity = this;

        try {
            // A resource that is not a valid JSON array throws JSONException here, which is
            // rethrown below and ends onCreate with a RuntimeException.
            durationSelection = new JSONArray(getResources().getString(R.string.duration_selection));
            genderSelection = new JSONArray(getResources().getString(R.string.gender_selection));

            // The slots are created empty, so optJSONObject(i) finds an object for every index
            // from 0 to 3; the watchers and selection methods write into these positions.
            sessionEntryValues = new JSONArray();
            sessionEntryValues.put(new JSONObject()); // to hold name
            sessionEntryValues.put(new JSONObject()); // to hold age
            sessionEntryValues.put(new JSONObject()); // to hold gender
            sessionEntryValues.put(new JSONObject()); // to hold duration
            // getJSONObject(0) throws on an empty list, and this is rethrown as RuntimeException.
            // These calls run before binding is inflated. Since resumed is still false here, they
            // fill slots 3 and 2 without touching any view; onResume shows them.
            durationSelected(0);
            genderSelected(0);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // The binding is inflated only after the default selections, so any view access in this
        // method must come after this line.
        binding = ActivityStartSessionBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.patientInfoEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rewrites slot 0 after every edit. Blank or whitespace-only text removes both
                // keys, so validation fails. Otherwise the untrimmed text goes into both keys: "
                // Ann" is kept with its leading space, while "   " empties the slot.
                try {
                    if (sessionEntryValues != null) {
                        JSONObject entryValue = sessionEntryValues.optJSONObject(0);
                        if (entryValue != null) {
                            // valid
                            if (binding.patientInfoEt.getText().toString().trim().equalsIgnoreCase("")) {
                                if (entryValue.has("name")) {
                                    entryValue.remove("name");
                                }
                                if (entryValue.has("value")) {
                                    entryValue.remove("value");
                                }
                            }
                            else {
                                entryValue.put("name", binding.patientInfoEt.getText().toString());
                                entryValue.put("value", binding.patientInfoEt.getText().toString());
                            }
                            sessionEntryValues.put(0, entryValue);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Runs on each insertion into the age field. If any character of the inserted range is not
        // a digit, returning "" drops the whole insertion; returning null keeps it unchanged.
        // Pasting "4a" therefore inserts nothing, and deletions have an empty range and always
        // pass.
        InputFilter ageFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Allow only numbers
                for (int i = start; i < end; i++) {
                    if (!Character.isDigit(source.charAt(i))) {
                        return "";
                    }
                }
                return null;
            }
        };
        // setFilters replaces any filters the field already had with this single one.
        binding.ageEt.setFilters(new InputFilter[]{ageFilter});
        binding.ageEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the name watcher, for slot 1. Because of the filter above, a stored
                // age holds only digits.
                try {
                    if (sessionEntryValues != null) {
                        JSONObject entryValue = sessionEntryValues.optJSONObject(1);
                        if (entryValue != null) {
                            // valid
                            if (binding.ageEt.getText().toString().trim().equalsIgnoreCase("")) {
                                if (entryValue.has("name")) {
                                    entryValue.remove("name");
                                }
                                if (entryValue.has("value")) {
                                    entryValue.remove("value");
                                }
                            }
                            else {
                                entryValue.put("name", binding.ageEt.getText().toString());
                                entryValue.put("value", binding.ageEt.getText().toString());
                            }
                            sessionEntryValues.put(1, entryValue);
                        }
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

        // Both fields open a list dialog instead of the soft keyboard, and their text is set only
        // through refreshSelections.
        binding.genderEt.setShowSoftInputOnFocus(false);
        binding.durationEt.setShowSoftInputOnFocus(false);
        binding.genderEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops focus from whichever view holds it and hides the keyboard for that view's
                // window before the dialog opens.
                View currentFocusedEditText = getCurrentFocus();
                if (currentFocusedEditText != null) {
                    currentFocusedEditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(currentFocusedEditText.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(StartSessionActivity.thisActivity);
                // Item i of the dialog is entry i of genderSelection, because genderSelections
                // keeps the array's order and length.
                String[] selections = genderSelections();
                builder.setItems(selections, (dialogInterface, i) -> genderSelected(i));
                builder.create().show();
            }
        });
        binding.durationEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View currentFocusedEditText = getCurrentFocus();
                if (currentFocusedEditText != null) {
                    currentFocusedEditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(currentFocusedEditText.getWindowToken(), 0);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(StartSessionActivity.thisActivity);
                // Same index mapping as for gender: item i picks entry i of durationSelection.
                String[] selections = durationSelections();
                builder.setItems(selections, (dialogInterface, i) -> durationSelected(i));
                builder.create().show();
            }
        });

        binding.closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        binding.startSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validate
                boolean validationPass = true;
                // Checks all four slots. The first slot that is null or has a blank "value" ends
                // the loop and marks the form as failed.
                for (int i = 0; i < sessionEntryValues.length(); i++) {
                    JSONObject entryValue = sessionEntryValues.optJSONObject(i);
                    if (entryValue == null || entryValue.optString("value").trim().equalsIgnoreCase("")) {
                        validationPass = false;
                        break;
                    }
                }
                if (!validationPass) {
                    // some fields are empty
                    new AlertDialog.Builder(StartSessionActivity.thisActivity)
                            .setTitle(getResources().getString(R.string.error))
                            .setMessage(getResources().getString(R.string.error_empty_validation))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // close button
                                }
                            })
                            .show();
                } else {
                    // Get Bluetooth
                    String selectedDeviceName = SpyderHelper.getSelectedBluetoothName(StartSessionActivity.thisActivity);
                    // The checks run in order: filled fields, then a selected Bluetooth device
                    // name, then a login token. Each failure shows its own error dialog, and
                    // nothing is sent.
                    if (selectedDeviceName == null) {
                        new AlertDialog.Builder(StartSessionActivity.thisActivity)
                                .setTitle(getResources().getString(R.string.error))
                                .setMessage(getResources().getString(R.string.error_device_not_connected))
                                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // close button
                                    }
                                })
                                .show();
                    } else {
                        String loginToken = CommonUtil.getLoginToken();
                        if (loginToken == null) {
                            new AlertDialog.Builder(StartSessionActivity.thisActivity)
                                    .setTitle(getResources().getString(R.string.error))
                                    .setMessage(getResources().getString(R.string.error_session_login_validation))
                                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // close button
                                        }
                                    })
                                    .show();
                        } else {
                            // START
                            JSONObject nameEntryValue = sessionEntryValues.optJSONObject(0);
                            JSONObject ageEntryValue = sessionEntryValues.optJSONObject(1);
                            JSONObject genderEntryValue = sessionEntryValues.optJSONObject(2);
                            JSONObject durationEntryValue = sessionEntryValues.optJSONObject(3);

                            // Each value defaults to the empty string if its slot is missing.
                            // optString also gives "" for a missing key, though validation above
                            // has already required nonblank values.
                            String nameValue = "";
                            String ageValue = "";
                            String genderValue = "";
                            String durationValue = "";

                            if (nameEntryValue != null) {
                                nameValue = nameEntryValue.optString("value");
                            }
                            if (ageEntryValue != null) {
                                ageValue = ageEntryValue.optString("value");
                            }
                            if (genderEntryValue != null) {
                                genderValue = genderEntryValue.optString("value");
                            }
                            if (durationEntryValue != null) {
                                durationValue = durationEntryValue.optString("value");
                            }

                            // The reply is handled by onResponse, which acts only on the tag
                            // "startSession".
                            APIUtil.startSession(StartSessionActivity.thisActivity, nameValue, ageValue, genderValue, durationValue, SpyderHelper.getSelectedBluetoothName(StartSessionActivity.thisActivity));
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A tap outside the focused text field clears its focus and hides the keyboard.
        // getGlobalVisibleRect and getRawX/getRawY both give screen coordinates, so they can be
        // compared directly. The event is still passed on, so the tapped view receives it as
        // usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocusedEditText = getCurrentFocus();
            if (currentFocusedEditText instanceof EditText) {
                Rect outRect = new Rect();
                currentFocusedEditText.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    currentFocusedEditText.clearFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(currentFocusedEditText.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Builds the dialog labels from each entry's "name" and keeps the array length, so index i
     * matches durationSelection index i. An entry that is not an object leaves null at its index,
     * and a null durationSelection makes the result null.
     */
    private String[] durationSelections() {
        String[] selection = null;
        if (durationSelection != null) {
            selection = new String[durationSelection.length()];
            for (int i = 0; i < durationSelection.length(); i++) {
                JSONObject entryNameObj = durationSelection.optJSONObject(i);
                if (entryNameObj != null) {
                    selection[i] = entryNameObj.optString("name");
                }
            }
        }
        return selection;
    }
    /**
     * Same as durationSelections, for genderSelection.
     */
    private String[] genderSelections() {
        String[] selection = null;
        if (genderSelection != null) {
            selection = new String[genderSelection.length()];
            for (int i = 0; i < genderSelection.length(); i++) {
                JSONObject entryNameObj = genderSelection.optJSONObject(i);
                if (entryNameObj != null) {
                    selection[i] = entryNameObj.optString("name");
                }
            }
        }
        return selection;
    }
    /**
     * Stores genderSelection entry index in slot 2. An index outside the array, or an entry that
     * is not an object, makes getJSONObject throw, and that is rethrown as RuntimeException. The
     * field is redrawn only while resumed, because during onCreate the binding does not exist yet.
     */
    private void genderSelected(int index) {
        if (genderSelection != null) {
            if (sessionEntryValues != null) {
                try {
                    JSONObject entryValue = genderSelection.getJSONObject(index);
                    sessionEntryValues.put(2, entryValue); // Gender is 2nd
                    if (resumed) {
                        refreshSelections();
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
    /**
     * Counterpart of genderSelected, for slot 3 and durationSelection.
     */
    private void durationSelected(int index) {
        if (durationSelection != null) {
            if (sessionEntryValues != null) {
                try {
                    JSONObject entryValue = durationSelection.getJSONObject(index);
                    sessionEntryValues.put(3, entryValue); // Duration is 3rd
                    if (resumed) {
                        refreshSelections();
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Copies each slot's "name" into the matching field by index. A blank name leaves the field's
     * text as it is, so an emptied slot never clears its field. Setting text on the name and age
     * fields fires their watchers, which rewrite the same slot with the same text.
     */
    public void refreshSelections() {
        if (sessionEntryValues != null) {
            for (int i = 0; i < sessionEntryValues.length(); i++) {
                JSONObject entryValue = sessionEntryValues.optJSONObject(i);
                if (entryValue != null) {
                    String entryName = entryValue.optString("name");
                    // EditText
                    EditText editText = null;
                    if (i == 0) {
                        editText = binding.patientInfoEt;
                    }
                    else if (i == 1) {
                        editText = binding.ageEt;
                    }
                    else if (i == 2) {
                        editText = binding.genderEt;
                    }
                    else if (i == 3) {
                        editText = binding.durationEt;
                    }
                    if (editText != null) {
                        if (!entryName.trim().equalsIgnoreCase("")) {
                            editText.setText(entryName);
                        }
                    }
                }
            }
        }
    }

    /**
     * On "200" a success dialog is shown, and OK closes the activity. Any other code shows the
     * server's "message", or a generic one for a reply without it.
     */
    @Override
    public void onResponse(JSONObject response, String code, String tag) {
        try {
            // Replies with any other tag are ignored.
            if (tag.equalsIgnoreCase("startSession")) {
                if (code.equalsIgnoreCase("200")) {
                    new AlertDialog.Builder(this)
                            .setMessage(getResources().getString(R.string.success_start_session))
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // close
                                        finish();
                                    }
                                }
                            })
                            .show();
                } else {
                    String message = response.has("message") ? response.getString("message") : "Generic Error Occurred";
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.error))
                            .setMessage(message)
                            .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // close button
                                }
                            })
                            .show();
                }
            }
        } catch (JSONException e) {
            // A JSONException from reading the reply is only logged, and no dialog is shown.
            e.printStackTrace();
        }
    }
}
