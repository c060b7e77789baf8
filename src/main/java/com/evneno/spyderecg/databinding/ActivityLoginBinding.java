/*
 * Holds the login layout's root and typed references to its two text inputs, one button and two
 * other text views, so callers read them as fields instead of searching by id. An instance comes
 * either from inflate, which builds the tree and passes it to bind, or from bind called directly
 * on an existing tree. bind looks up each required child and builds the binding only if all five
 * are present.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button loginBtn;

  @NonNull
  public final EditText passwordEt;

  @NonNull
  public final TextView signupBtn;

  @NonNull
  public final TextView standaloneBtn;

  @NonNull
  public final EditText usernameEt;

  private ActivityLoginBinding(@NonNull CoordinatorLayout rootView, @NonNull Button loginBtn,
      @NonNull EditText passwordEt, @NonNull TextView signupBtn, @NonNull TextView standaloneBtn,
      @NonNull EditText usernameEt) {
    this.rootView = rootView;
    this.loginBtn = loginBtn;
    this.passwordEt = passwordEt;
    this.signupBtn = signupBtn;
    this.standaloneBtn = standaloneBtn;
    this.usernameEt = usernameEt;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so its layout params can apply to the root, but attach is false and
    // attaching happens below, so bind always gets the layout's own root. A null parent is allowed
    // only when attachToParent is false, because addView would otherwise be called on null.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id in id, so when a lookup returns null and breaks out of this
    // block, id still names that view. For example, if login_btn is found but password_et is not,
    // the error below names password_et and the later views are never searched.
    missingId: {
      id = R.id.login_btn;
      Button loginBtn = ViewBindings.findChildViewById(rootView, id);
      if (loginBtn == null) {
        break missingId;
      }

      id = R.id.password_et;
      EditText passwordEt = ViewBindings.findChildViewById(rootView, id);
      if (passwordEt == null) {
        break missingId;
      }

      id = R.id.signup_btn;
      TextView signupBtn = ViewBindings.findChildViewById(rootView, id);
      if (signupBtn == null) {
        break missingId;
      }

      id = R.id.standalone_btn;
      TextView standaloneBtn = ViewBindings.findChildViewById(rootView, id);
      if (standaloneBtn == null) {
        break missingId;
      }

      id = R.id.username_et;
      EditText usernameEt = ViewBindings.findChildViewById(rootView, id);
      if (usernameEt == null) {
        break missingId;
      }

      return new ActivityLoginBinding((CoordinatorLayout) rootView, loginBtn, passwordEt,
          signupBtn, standaloneBtn, usernameEt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
