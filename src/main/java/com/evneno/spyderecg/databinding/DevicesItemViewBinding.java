/*
 * Binds the devices_item_view layout. inflate builds the view tree, bind resolves five required
 * TextViews by ID below a LinearLayout root, and the private constructor stores them as final
 * fields that callers read directly. It follows the same flow and failure rule as
 * DevicesConnectedItemViewBinding, but has only the label and four text views, with no buttons or
 * level bars.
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

public final class DevicesItemViewBinding implements ViewBinding {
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

  private DevicesItemViewBinding(@NonNull LinearLayout rootView, @NonNull TextView connectedLabel,
      @NonNull TextView firstTv, @NonNull TextView fourthTv, @NonNull TextView secondTv,
      @NonNull TextView thirdTv) {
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
  public static DevicesItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated detached and added by hand, because inflating with attachToRoot true
   * would return parent instead of the layout root. parent must be non-null whenever
   * attachToParent is true.
   */
  @NonNull
  public static DevicesItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.devices_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in ID-name order, so with first_tv and third_tv both missing, the exception names
   * first_tv. Once every lookup succeeds, the root is cast to LinearLayout.
   */
  @NonNull
  public static DevicesItemViewBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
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

      return new DevicesItemViewBinding((LinearLayout) rootView, connectedLabel, firstTv, fourthTv,
          secondTv, thirdTv);
    }
    // id still holds the ID whose lookup broke out of the block; getResourceName converts it to a
    // readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
