/*
 * Binds the user profile form: a CoordinatorLayout root with a page title, eight text inputs, a
 * close image, a register button, a custom navbar, a disclosure arrow with its section, and an
 * optional container. inflate produces the tree, and bind resolves fifteen children in a fixed
 * order and builds the binding only if none is missing. Several ids, such as age_et, password_et
 * and username_et, also appear in other layouts here. Each lookup stays inside this root, so those
 * other layouts do not interfere.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

public final class ActivityUserProfileBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final EditText ageEt;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final EditText contactEt;

  @NonNull
  public final LinearLayout customNavbar;

  @NonNull
  public final ImageView disclosureArrowBtn;

  @NonNull
  public final LinearLayout disclosureArrowSection;

  @NonNull
  public final EditText genderEt;

  /**
   * bind treats this container as required, the same as every other field.
   */
  @NonNull
  public final LinearLayout optionalContainer;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final EditText passwordEt;

  @NonNull
  public final EditText patientInfoEt;

  @NonNull
  public final Button registerButton;

  @NonNull
  public final EditText smokerEt;

  @NonNull
  public final EditText usernameEt;

  @NonNull
  public final EditText weightEt;

  /**
   * Takes sixteen arguments in the same order bind passes them. Since many share the EditText
   * type, swapping two would still compile, so the order here and the order at the call in bind
   * must match.
   */
  private ActivityUserProfileBinding(@NonNull CoordinatorLayout rootView, @NonNull EditText ageEt,
      @NonNull ImageView closeBtn, @NonNull EditText contactEt,
      @NonNull LinearLayout customNavbar, @NonNull ImageView disclosureArrowBtn,
      @NonNull LinearLayout disclosureArrowSection, @NonNull EditText genderEt,
      @NonNull LinearLayout optionalContainer, @NonNull TextView pageTitle,
      @NonNull EditText passwordEt, @NonNull EditText patientInfoEt, @NonNull Button registerButton,
      @NonNull EditText smokerEt, @NonNull EditText usernameEt, @NonNull EditText weightEt) {
    this.rootView = rootView;
    this.ageEt = ageEt;
    this.closeBtn = closeBtn;
    this.contactEt = contactEt;
    this.customNavbar = customNavbar;
    this.disclosureArrowBtn = disclosureArrowBtn;
    this.disclosureArrowSection = disclosureArrowSection;
    this.genderEt = genderEt;
    this.optionalContainer = optionalContainer;
    this.pageTitle = pageTitle;
    this.passwordEt = passwordEt;
    this.patientInfoEt = patientInfoEt;
    this.registerButton = registerButton;
    this.smokerEt = smokerEt;
    this.usernameEt = usernameEt;
    this.weightEt = weightEt;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // This overload is for a standalone tree: no parent, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only for layout params at this point. It is attached
    // afterwards only if attachToParent is true, and in that case it must be non-null because
    // addView is called on it.
    View root = inflater.inflate(R.layout.activity_user_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserProfileBinding bind(@NonNull View rootView) {
    int id;
    // All fifteen lookups share one exit: the first null breaks to the throw below and skips the
    // rest, so a layout missing both contact_et and weight_et reports contact_et.
    missingId: {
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

      id = R.id.contact_et;
      EditText contactEt = ViewBindings.findChildViewById(rootView, id);
      if (contactEt == null) {
        break missingId;
      }

      id = R.id.custom_navbar;
      LinearLayout customNavbar = ViewBindings.findChildViewById(rootView, id);
      if (customNavbar == null) {
        break missingId;
      }

      id = R.id.disclosure_arrow_btn;
      ImageView disclosureArrowBtn = ViewBindings.findChildViewById(rootView, id);
      if (disclosureArrowBtn == null) {
        break missingId;
      }

      id = R.id.disclosure_arrow_section;
      LinearLayout disclosureArrowSection = ViewBindings.findChildViewById(rootView, id);
      if (disclosureArrowSection == null) {
        break missingId;
      }

      id = R.id.gender_et;
      EditText genderEt = ViewBindings.findChildViewById(rootView, id);
      if (genderEt == null) {
        break missingId;
      }

      id = R.id.optional_container;
      LinearLayout optionalContainer = ViewBindings.findChildViewById(rootView, id);
      if (optionalContainer == null) {
        break missingId;
      }

      id = R.id.page_title;
      TextView pageTitle = ViewBindings.findChildViewById(rootView, id);
      if (pageTitle == null) {
        break missingId;
      }

      id = R.id.password_et;
      EditText passwordEt = ViewBindings.findChildViewById(rootView, id);
      if (passwordEt == null) {
        break missingId;
      }

      id = R.id.patient_info_et;
      EditText patientInfoEt = ViewBindings.findChildViewById(rootView, id);
      if (patientInfoEt == null) {
        break missingId;
      }

      id = R.id.register_button;
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.smoker_et;
      EditText smokerEt = ViewBindings.findChildViewById(rootView, id);
      if (smokerEt == null) {
        break missingId;
      }

      id = R.id.username_et;
      EditText usernameEt = ViewBindings.findChildViewById(rootView, id);
      if (usernameEt == null) {
        break missingId;
      }

      id = R.id.weight_et;
      EditText weightEt = ViewBindings.findChildViewById(rootView, id);
      if (weightEt == null) {
        break missingId;
      }

      // Reached only when all fifteen views are non-null, which is what lets every field be
      // declared @NonNull. The root cast fails if the top element is not a CoordinatorLayout.
      return new ActivityUserProfileBinding((CoordinatorLayout) rootView, ageEt, closeBtn,
          contactEt, customNavbar, disclosureArrowBtn, disclosureArrowSection, genderEt,
          optionalContainer, pageTitle, passwordEt, patientInfoEt, registerButton, smokerEt,
          usernameEt, weightEt);
    }
    // At this point id holds the failed lookup's id, and getResourceName turns it into a
    // package-qualified name such as one ending in id/weight_et.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
