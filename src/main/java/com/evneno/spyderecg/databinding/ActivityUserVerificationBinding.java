/*
 * Binds the user verification layout: a CoordinatorLayout root with a close image, a custom navbar
 * container and a resend button. inflate builds the tree, and bind resolves the three children in
 * that order. bind returns a binding only when all three are found; otherwise it throws with the
 * first missing id's name.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

public final class ActivityUserVerificationBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final LinearLayout customNavbar;

  @NonNull
  public final Button resendButton;

  /**
   * Only bind calls this, after checking that each view is non-null.
   */
  private ActivityUserVerificationBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView closeBtn, @NonNull LinearLayout customNavbar,
      @NonNull Button resendButton) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.customNavbar = customNavbar;
    this.resendButton = resendButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserVerificationBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attach false, the combination that needs no parent at all.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserVerificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_user_verification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserVerificationBinding bind(@NonNull View rootView) {
    int id;
    // Each branch leaves id set to the view just searched. For example, if close_btn and
    // custom_navbar exist but resend_button does not, id ends as R.id.resend_button and the
    // message names it.
    missingId: {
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

      id = R.id.resend_button;
      Button resendButton = ViewBindings.findChildViewById(rootView, id);
      if (resendButton == null) {
        break missingId;
      }

      return new ActivityUserVerificationBinding((CoordinatorLayout) rootView, closeBtn,
          customNavbar, resendButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
