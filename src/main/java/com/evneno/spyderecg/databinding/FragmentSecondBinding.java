/*
 * Binds the devices layout. inflate creates the layout without attaching it, and bind then looks
 * up the RecyclerView and casts the root. Either step throws if the layout differs.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

/**
 * Binding for fragment_second, the saved devices list.
 */
public final class FragmentSecondBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The RecyclerView for the device rows. It is never null once bind returns.
   */
  @NonNull
  public final RecyclerView devicesListView;

  private FragmentSecondBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView devicesListView) {
    this.rootView = rootView;
    this.devicesListView = devicesListView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSecondBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout root gets no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSecondBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. Attaching happens only below, when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_second, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSecondBinding bind(@NonNull View rootView) {
    // A missing view throws NullPointerException naming it, e.g. "Missing required view with ID:
    // <package>:id/devices_list_view".
    int id = R.id.devices_list_view;
    // The search covers the root's children, not the root itself.
    RecyclerView devicesListView = ViewBindings.findChildViewById(rootView, id);
    if (devicesListView == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Throws ClassCastException if the layout root is not a ConstraintLayout.
    return new FragmentSecondBinding((ConstraintLayout) rootView, devicesListView);
  }
}
