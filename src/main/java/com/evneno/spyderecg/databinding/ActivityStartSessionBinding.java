/*
 * Binds the session start form: a CoordinatorLayout root holding four text inputs, a close image,
 * a custom navigation bar container and a start button. Callers use inflate to build the tree, or
 * bind to wrap one already inflated. Both give a binding only when all seven children are present;
 * otherwise they throw a NullPointerException naming the first missing id. The fields are public
 * and final and are read directly by the code that owns the binding, while getRoot gives the tree
 * to attach or display.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

public final class ActivityStartSessionBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final EditText ageEt;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final LinearLayout customNavbar;

  @NonNull
  public final EditText durationEt;

  @NonNull
  public final EditText genderEt;

  @NonNull
  public final EditText patientInfoEt;

  @NonNull
  public final Button startSessionButton;

  /**
   * Stores views that bind has already resolved and null-checked; it checks nothing itself.
   */
  private ActivityStartSessionBinding(@NonNull CoordinatorLayout rootView, @NonNull EditText ageEt,
      @NonNull ImageView closeBtn, @NonNull LinearLayout customNavbar, @NonNull EditText durationEt,
      @NonNull EditText genderEt, @NonNull EditText patientInfoEt,
      @NonNull Button startSessionButton) {
    this.rootView = rootView;
    this.ageEt = ageEt;
    this.closeBtn = closeBtn;
    this.customNavbar = customNavbar;
    this.durationEt = durationEt;
    this.genderEt = genderEt;
    this.patientInfoEt = patientInfoEt;
    this.startSessionButton = startSessionButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityStartSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStartSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false and adding the view afterwards means bind always gets the
    // layout's own root. With attach true, the inflater would return the parent, and the root cast
    // in bind would be applied to the wrong view.
    View root = inflater.inflate(R.layout.activity_start_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStartSessionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups follow the field order, so when several views are absent the error reports the
      // earliest in this sequence. For example, with duration_et and gender_et both missing, only
      // duration_et is named.
      id = R.id.age_et;
      EditText ageEt = ViewBindings.findChildViewById(rootView, id);
      if (ageEt == null) {
        break missingId;
      }

      id = R.id.close_btn;
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.custom_navbar;
      LinearLayout customNavbar = ViewBindings.findChildViewById(rootView, id);
      if (customNavbar == null) {
        break missingId;
      }

      id = R.id.duration_et;
      EditText durationEt = ViewBindings.findChildViewById(rootView, id);
      if (durationEt == null) {
        break missingId;
      }

      id = R.id.gender_et;
      EditText genderEt = ViewBindings.findChildViewById(rootView, id);
      if (genderEt == null) {
        break missingId;
      }

      id = R.id.patient_info_et;
      EditText patientInfoEt = ViewBindings.findChildViewById(rootView, id);
      if (patientInfoEt == null) {
        break missingId;
      }

      id = R.id.start_session_button;
      Button startSessionButton = ViewBindings.findChildViewById(rootView, id);
      if (startSessionButton == null) {
        break missingId;
      }

      return new ActivityStartSessionBinding((CoordinatorLayout) rootView, ageEt, closeBtn,
          customNavbar, durationEt, genderEt, patientInfoEt, startSessionButton);
    }
    // getResourceName needs an id that exists in the app's resources, which holds here because id
    // is only ever set from R.id constants.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
