/*
 * Binds the fragment_add_device layout, whose root is a NestedScrollView, to final fields for its
 * nine required descendants plus the root itself. inflate builds the tree and passes it to bind,
 * which checks each descendant by ID before the private constructor stores them. bind can also
 * wrap a tree inflated elsewhere. A missing descendant ends in a NullPointerException naming its
 * ID, while a root of another class fails at the cast at the start of bind.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

public final class FragmentAddDeviceBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Refers to the same object as rootView; bind fills both from one cast of the root view.
   */
  @NonNull
  public final NestedScrollView AddDevicesFragment;

  @NonNull
  public final LinearLayout addDeviceLayout;

  @NonNull
  public final RecyclerView addDevicesListView;

  @NonNull
  public final Button adddeviceButton;

  @NonNull
  public final EditText deviceaddrEdittext;

  @NonNull
  public final EditText deviceidEdittext;

  @NonNull
  public final EditText nameEditext;

  @NonNull
  public final Button scandevicesButton;

  @NonNull
  public final Button scanqrButton;

  @NonNull
  public final LinearLayout searchDeviceLayout;

  /**
   * Receives the root twice, once as rootView and once as AddDevicesFragment, so getRoot and the
   * public field return the same view.
   */
  private FragmentAddDeviceBinding(@NonNull NestedScrollView rootView,
      @NonNull NestedScrollView AddDevicesFragment, @NonNull LinearLayout addDeviceLayout,
      @NonNull RecyclerView addDevicesListView, @NonNull Button adddeviceButton,
      @NonNull EditText deviceaddrEdittext, @NonNull EditText deviceidEdittext,
      @NonNull EditText nameEditext, @NonNull Button scandevicesButton,
      @NonNull Button scanqrButton, @NonNull LinearLayout searchDeviceLayout) {
    this.rootView = rootView;
    this.AddDevicesFragment = AddDevicesFragment;
    this.addDeviceLayout = addDeviceLayout;
    this.addDevicesListView = addDevicesListView;
    this.adddeviceButton = adddeviceButton;
    this.deviceaddrEdittext = deviceaddrEdittext;
    this.deviceidEdittext = deviceidEdittext;
    this.nameEditext = nameEditext;
    this.scandevicesButton = scandevicesButton;
    this.scanqrButton = scanqrButton;
    this.searchDeviceLayout = searchDeviceLayout;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates detached and attaches by hand so that bind receives the layout root, not the parent
   * that an attaching inflate would return. A non-null parent is required when attachToParent is
   * true.
   */
  @NonNull
  public static FragmentAddDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_add_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddDeviceBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // The root is taken by cast rather than looked up, because findChildViewById searches only
      // below the view it is given. This cast throws ClassCastException when the root is not a
      // NestedScrollView, before any child is searched.
      NestedScrollView AddDevicesFragment = (NestedScrollView) rootView;

      // Lookups proceed in ID-name order, so when several IDs are absent the exception names the
      // first in this sequence; for example, add_device_layout is reported before scanqr_button.
      id = R.id.add_device_layout;
      LinearLayout addDeviceLayout = ViewBindings.findChildViewById(rootView, id);
      if (addDeviceLayout == null) {
        break missingId;
      }

      id = R.id.add_devices_list_view;
      RecyclerView addDevicesListView = ViewBindings.findChildViewById(rootView, id);
      if (addDevicesListView == null) {
        break missingId;
      }

      id = R.id.adddevice_button;
      Button adddeviceButton = ViewBindings.findChildViewById(rootView, id);
      if (adddeviceButton == null) {
        break missingId;
      }

      id = R.id.deviceaddr_edittext;
      EditText deviceaddrEdittext = ViewBindings.findChildViewById(rootView, id);
      if (deviceaddrEdittext == null) {
        break missingId;
      }

      id = R.id.deviceid_edittext;
      EditText deviceidEdittext = ViewBindings.findChildViewById(rootView, id);
      if (deviceidEdittext == null) {
        break missingId;
      }

      id = R.id.name_editext;
      EditText nameEditext = ViewBindings.findChildViewById(rootView, id);
      if (nameEditext == null) {
        break missingId;
      }

      id = R.id.scandevices_button;
      Button scandevicesButton = ViewBindings.findChildViewById(rootView, id);
      if (scandevicesButton == null) {
        break missingId;
      }

      id = R.id.scanqr_button;
      Button scanqrButton = ViewBindings.findChildViewById(rootView, id);
      if (scanqrButton == null) {
        break missingId;
      }

      id = R.id.search_device_layout;
      LinearLayout searchDeviceLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchDeviceLayout == null) {
        break missingId;
      }

      // Reached only once all nine descendants were found; this second cast repeats the first and
      // cannot fail here.
      return new FragmentAddDeviceBinding((NestedScrollView) rootView, AddDevicesFragment,
          addDeviceLayout, addDevicesListView, adddeviceButton, deviceaddrEdittext,
          deviceidEdittext, nameEditext, scandevicesButton, scanqrButton, searchDeviceLayout);
    }
    // id still holds the ID whose lookup broke out of the block, and getResourceName gives its
    // readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
