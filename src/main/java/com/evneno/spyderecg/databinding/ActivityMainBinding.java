/*
 * Binds the main screen layout: it inflates or accepts a CoordinatorLayout root and exposes a
 * toolbar, three frame containers, a title and a username text view, and two linear sections as
 * final fields. inflate hands off to bind, and bind either returns a fully populated binding or
 * throws, so a caller holding an instance can use every field without null checks. The lookups run
 * in a fixed order, and the first one that fails decides which id the exception reports.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;
import com.google.android.material.appbar.MaterialToolbar;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final LinearLayout addDevices;

  @NonNull
  public final TextView loginUsernameTv;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final FrameLayout toolbar1;

  @NonNull
  public final FrameLayout toolbar2;

  @NonNull
  public final TextView toolbar2Title;

  @NonNull
  public final FrameLayout toolbar3;

  @NonNull
  public final LinearLayout userCredentials;

  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull LinearLayout addDevices, @NonNull TextView loginUsernameTv,
      @NonNull MaterialToolbar toolbar, @NonNull FrameLayout toolbar1,
      @NonNull FrameLayout toolbar2, @NonNull TextView toolbar2Title,
      @NonNull FrameLayout toolbar3, @NonNull LinearLayout userCredentials) {
    this.rootView = rootView;
    this.addDevices = addDevices;
    this.loginUsernameTv = loginUsernameTv;
    this.toolbar = toolbar;
    this.toolbar1 = toolbar1;
    this.toolbar2 = toolbar2;
    this.toolbar2Title = toolbar2Title;
    this.toolbar3 = toolbar3;
    this.userCredentials = userCredentials;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes have no container to generate layout params
    // from, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // It is assigned before each lookup instead of being declared per view, because it must
    // survive the break out of the labeled block so it can be turned into a readable name for the
    // error.
    int id;
    missingId: {
      id = R.id.add_devices;
      LinearLayout addDevices = ViewBindings.findChildViewById(rootView, id);
      if (addDevices == null) {
        break missingId;
      }

      id = R.id.login_username_tv;
      TextView loginUsernameTv = ViewBindings.findChildViewById(rootView, id);
      if (loginUsernameTv == null) {
        break missingId;
      }

      id = R.id.toolbar;
      // findChildViewById searches the views below rootView but not rootView itself, so an id
      // placed on the root element would not be found here.
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar1;
      FrameLayout toolbar1 = ViewBindings.findChildViewById(rootView, id);
      if (toolbar1 == null) {
        break missingId;
      }

      id = R.id.toolbar2;
      FrameLayout toolbar2 = ViewBindings.findChildViewById(rootView, id);
      if (toolbar2 == null) {
        break missingId;
      }

      id = R.id.toolbar2_title;
      TextView toolbar2Title = ViewBindings.findChildViewById(rootView, id);
      if (toolbar2Title == null) {
        break missingId;
      }

      id = R.id.toolbar3;
      FrameLayout toolbar3 = ViewBindings.findChildViewById(rootView, id);
      if (toolbar3 == null) {
        break missingId;
      }

      id = R.id.user_credentials;
      LinearLayout userCredentials = ViewBindings.findChildViewById(rootView, id);
      if (userCredentials == null) {
        break missingId;
      }

      // The cast assumes the layout's top element is a CoordinatorLayout. A root of any other type
      // passed to bind fails here with ClassCastException, and only after all eight lookups have
      // succeeded.
      return new ActivityMainBinding((CoordinatorLayout) rootView, addDevices, loginUsernameTv,
          toolbar, toolbar1, toolbar2, toolbar2Title, toolbar3, userCredentials);
    }
    // Reached only through a break, this turns the numeric id into its package-qualified resource
    // name, for example one ending in id/toolbar2_title, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
