/*
 * Wraps one inflated devices_connected_item_view layout and holds direct references to its fifteen
 * required child views, so callers read fields instead of searching the tree again. inflate builds
 * the view tree and hands it to bind, which resolves each child by ID and only then calls the
 * private constructor. bind can also be called on its own for a view tree that already exists.
 * Once built, the binding holds nothing but final view references, and getRoot returns the
 * LinearLayout at the top of the tree. A layout missing any required ID fails in bind with an
 * exception naming that ID, so no binding is ever created with a null field.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

public final class DevicesConnectedItemViewBinding implements ViewBinding {
  /**
   * Root of the inflated tree, held privately and exposed through getRoot; it is typed
   * LinearLayout because bind casts the root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View batteryLevelBar;

  @NonNull
  public final FrameLayout batteryLevelContainer;

  @NonNull
  public final TextView batteryLevelTv;

  @NonNull
  public final Button changeModeBtn;

  @NonNull
  public final TextView connectedLabel;

  @NonNull
  public final Button disconnectBtn;

  @NonNull
  public final TextView firmwareVersionTv;

  @NonNull
  public final TextView firstTv;

  @NonNull
  public final TextView fourthTv;

  @NonNull
  public final Button restartRecordingBtn;

  @NonNull
  public final TextView secondTv;

  @NonNull
  public final View storageLevelBar;

  @NonNull
  public final FrameLayout storageLevelContainer;

  @NonNull
  public final TextView storageLevelTv;

  @NonNull
  public final TextView thirdTv;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null;
   * the constructor just stores the references.
   */
  private DevicesConnectedItemViewBinding(@NonNull LinearLayout rootView,
      @NonNull View batteryLevelBar, @NonNull FrameLayout batteryLevelContainer,
      @NonNull TextView batteryLevelTv, @NonNull Button changeModeBtn,
      @NonNull TextView connectedLabel, @NonNull Button disconnectBtn,
      @NonNull TextView firmwareVersionTv, @NonNull TextView firstTv, @NonNull TextView fourthTv,
      @NonNull Button restartRecordingBtn, @NonNull TextView secondTv,
      @NonNull View storageLevelBar, @NonNull FrameLayout storageLevelContainer,
      @NonNull TextView storageLevelTv, @NonNull TextView thirdTv) {
    this.rootView = rootView;
    this.batteryLevelBar = batteryLevelBar;
    this.batteryLevelContainer = batteryLevelContainer;
    this.batteryLevelTv = batteryLevelTv;
    this.changeModeBtn = changeModeBtn;
    this.connectedLabel = connectedLabel;
    this.disconnectBtn = disconnectBtn;
    this.firmwareVersionTv = firmwareVersionTv;
    this.firstTv = firstTv;
    this.fourthTv = fourthTv;
    this.restartRecordingBtn = restartRecordingBtn;
    this.secondTv = secondTv;
    this.storageLevelBar = storageLevelBar;
    this.storageLevelContainer = storageLevelContainer;
    this.storageLevelTv = storageLevelTv;
    this.thirdTv = thirdTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent, so the root gets no layout parameters from a container
   * and stays detached.
   */
  @NonNull
  public static DevicesConnectedItemViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false even when attachToParent is true, because LayoutInflater
   * returns the parent instead of the layout root when it attaches, and bind needs the layout
   * root. Passing parent still lets the inflater build matching layout parameters. When
   * attachToParent is true, parent must be non-null, since addView is called on it.
   */
  @NonNull
  public static DevicesConnectedItemViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.devices_connected_item_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves each child below rootView in ID-name order and either returns a complete binding or
   * throws. rootView must be a LinearLayout, or the cast in the final return throws
   * ClassCastException.
   */
  @NonNull
  public static DevicesConnectedItemViewBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // The labeled block stands in for a chain of early returns: a failed lookup breaks out with id
    // still set to the ID that failed, so the code after the block knows which one to report.
    missingId: {
      // Each id assignment comes before its lookup, so id always names the view whose check broke
      // out of the block.
      id = R.id.battery_level_bar;
      // findChildViewById searches the descendants of rootView but not rootView itself, and
      // returns null when no descendant carries the ID.
      View batteryLevelBar = ViewBindings.findChildViewById(rootView, id);
      if (batteryLevelBar == null) {
        break missingId;
      }

      id = R.id.battery_level_container;
      FrameLayout batteryLevelContainer = ViewBindings.findChildViewById(rootView, id);
      if (batteryLevelContainer == null) {
        break missingId;
      }

      id = R.id.battery_level_tv;
      TextView batteryLevelTv = ViewBindings.findChildViewById(rootView, id);
      if (batteryLevelTv == null) {
        break missingId;
      }

      id = R.id.change_mode_btn;
      Button changeModeBtn = ViewBindings.findChildViewById(rootView, id);
      if (changeModeBtn == null) {
        break missingId;
      }

      id = R.id.connected_label;
      TextView connectedLabel = ViewBindings.findChildViewById(rootView, id);
      if (connectedLabel == null) {
        break missingId;
      }

      id = R.id.disconnect_btn;
      Button disconnectBtn = ViewBindings.findChildViewById(rootView, id);
      if (disconnectBtn == null) {
        break missingId;
      }

      id = R.id.firmware_version_tv;
      TextView firmwareVersionTv = ViewBindings.findChildViewById(rootView, id);
      if (firmwareVersionTv == null) {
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

      id = R.id.restart_recording_btn;
      Button restartRecordingBtn = ViewBindings.findChildViewById(rootView, id);
      if (restartRecordingBtn == null) {
        break missingId;
      }

      id = R.id.second_tv;
      TextView secondTv = ViewBindings.findChildViewById(rootView, id);
      if (secondTv == null) {
        break missingId;
      }

      id = R.id.storage_level_bar;
      View storageLevelBar = ViewBindings.findChildViewById(rootView, id);
      if (storageLevelBar == null) {
        break missingId;
      }

      id = R.id.storage_level_container;
      FrameLayout storageLevelContainer = ViewBindings.findChildViewById(rootView, id);
      if (storageLevelContainer == null) {
        break missingId;
      }

      id = R.id.storage_level_tv;
      TextView storageLevelTv = ViewBindings.findChildViewById(rootView, id);
      if (storageLevelTv == null) {
        break missingId;
      }

      id = R.id.third_tv;
      TextView thirdTv = ViewBindings.findChildViewById(rootView, id);
      if (thirdTv == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeeded.
      return new DevicesConnectedItemViewBinding((LinearLayout) rootView, batteryLevelBar,
          batteryLevelContainer, batteryLevelTv, changeModeBtn, connectedLabel, disconnectBtn,
          firmwareVersionTv, firstTv, fourthTv, restartRecordingBtn, secondTv, storageLevelBar,
          storageLevelContainer, storageLevelTv, thirdTv);
    }
    // getResourceName turns the numeric ID into a readable name of the form
    // package:id/battery_level_tv. If both battery_level_tv and third_tv are absent, only
    // battery_level_tv is reported, since it is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure surfaces as a NullPointerException carrying the resource name, so a caller that
    // wants to recover must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
