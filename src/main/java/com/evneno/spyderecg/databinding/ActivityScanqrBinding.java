/*
 * Binds the QR scanning layout, whose only required child is a cancel button under a
 * CoordinatorLayout root. inflate builds the tree and hands it to bind, which either returns the
 * binding or throws when the button is absent.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

public final class ActivityScanqrBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button qrcancelButton;

  private ActivityScanqrBinding(@NonNull CoordinatorLayout rootView,
      @NonNull Button qrcancelButton) {
    this.rootView = rootView;
    this.qrcancelButton = qrcancelButton;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScanqrBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScanqrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_scanqr, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScanqrBinding bind(@NonNull View rootView) {
    // With a single required view there is no labeled block, so the check and the error are
    // inline, and the message names qrcancel_button by its resource name.
    int id = R.id.qrcancel_button;
    Button qrcancelButton = ViewBindings.findChildViewById(rootView, id);
    if (qrcancelButton == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Reached only after the button is found; the cast fails if the layout root is not a
    // CoordinatorLayout.
    return new ActivityScanqrBinding((CoordinatorLayout) rootView, qrcancelButton);
  }
}
