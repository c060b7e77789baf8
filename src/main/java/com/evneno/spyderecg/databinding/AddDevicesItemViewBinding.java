/*
 * Binds a small item layout: a LinearLayout root holding five text views, four numbered ones and a
 * connected label. Unlike the screen bindings, its root is a LinearLayout, so getRoot returns that
 * type and bind casts to it. The three-argument inflate lets a caller inflate the item against a
 * parent container, whose layout params it then takes, and choose whether to attach it.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

public final class AddDevicesItemViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView connectedLabel;

  @NonNull
  public final TextView firstTv;

  @NonNull
  public final TextView fourthTv;

  @NonNull
  public final TextView secondTv;

  @NonNull
  public final TextView thirdTv;

  private AddDevicesItemViewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView connectedLabel, @NonNull TextView firstTv, @NonNull TextView fourthTv,
      @NonNull TextView secondTv, @NonNull TextView thirdTv) {
    this.rootView = rootView;
    this.connectedLabel = connectedLabel;
    this.firstTv = firstTv;
    this.fourthTv = fourthTv;
    this.secondTv = secondTv;
    this.thirdTv = thirdTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddDevicesItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AddDevicesItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent here lets its layout params apply to the item even when attachToParent is
    // false. Attaching now would make the inflater return the parent instead of the item.
    View root = inflater.inflate(R.layout.add_devices_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddDevicesItemViewBinding bind(@NonNull View rootView) {
    int id;
    // Five lookups run in field order, and the first null ends the block with the message
    // reporting that id. For example, fourth_tv is reported if connected_label and first_tv are
    // present and it is not.
    missingId: {
      id = R.id.connected_label;
      TextView connectedLabel = ViewBindings.findChildViewById(rootView, id);
      if (connectedLabel == null) {
        break missingId;
      }

      id = R.id.first_tv;
      TextView firstTv = ViewBindings.findChildViewById(rootView, id);
      if (firstTv == null) {
        break missingId;
      }

      id = R.id.fourth_tv;
      TextView fourthTv = ViewBindings.findChildViewById(rootView, id);
      if (fourthTv == null) {
        break missingId;
      }

      id = R.id.second_tv;
      TextView secondTv = ViewBindings.findChildViewById(rootView, id);
      if (secondTv == null) {
        break missingId;
      }

      id = R.id.third_tv;
      TextView thirdTv = ViewBindings.findChildViewById(rootView, id);
      if (thirdTv == null) {
        break missingId;
      }

      return new AddDevicesItemViewBinding((LinearLayout) rootView, connectedLabel, firstTv,
          fourthTv, secondTv, thirdTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
