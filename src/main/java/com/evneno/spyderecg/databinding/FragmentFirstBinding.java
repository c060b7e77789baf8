/*
 * Binds the fragment_first layout, whose root is a NestedScrollView, to final public fields for
 * twenty-two required descendants plus the root itself. The descendants are of several classes,
 * including buttons, text labels and layout containers. inflate builds the tree and passes it to
 * bind, which checks each descendant by ID in ID-name order and only then calls the private
 * constructor, which stores the references unchanged. A missing descendant makes bind throw a
 * NullPointerException naming its ID, so no binding ever holds a null field.
 */
package com.evneno.spyderecg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evneno.spyderecg.R;

public final class FragmentFirstBinding implements ViewBinding {
  /**
   * Held privately and returned by getRoot; bind casts the root to NestedScrollView, which fixes
   * this type.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Same object as rootView, exposed publicly; bind fills both from the cast of the root view.
   */
  @NonNull
  public final NestedScrollView FirstFragment;

  @NonNull
  public final Button addEventButton;

  @NonNull
  public final TextView cannotStartSessionLabel;

  @NonNull
  public final Button channel1btn;

  @NonNull
  public final Button channel2btn;

  @NonNull
  public final Button channel3btn;

  @NonNull
  public final LinearLayout channelButtonContainer;

  @NonNull
  public final TextView connectionStatusLabel;

  @NonNull
  public final LinearLayout disconnectedInfoContainer;

  /**
   * Typed as plain View, so the layout may use any view class under this ID without failing a cast
   * on assignment.
   */
  @NonNull
  public final View flashingIndicator;

  @NonNull
  public final ImageView heartTopImg;

  @NonNull
  public final TextView heartrateBottom;

  @NonNull
  public final TextView heartrateTop;

  @NonNull
  public final FrameLayout indicator;

  @NonNull
  public final TextView indicatorTv;

  @NonNull
  public final LinearLayout infoContainer;

  /**
   * Requires the ConstraintLayout library class; the view under main_container must be a
   * ConstraintLayout or a subclass, or its assignment in bind throws.
   */
  @NonNull
  public final ConstraintLayout mainContainer;

  @NonNull
  public final TextView patientInfoLabel;

  @NonNull
  public final TextView sessionIdLabel;

  @NonNull
  public final LinearLayout sessionNotStartedInfoContainer;

  @NonNull
  public final Button startSessionButton;

  @NonNull
  public final Button stopSessionButton;

  @NonNull
  public final FrameLayout waveformContainer;

  /**
   * Private, with bind as the only caller, and bind has already checked every argument. The
   * argument order here must match the order bind passes them, because neighbouring parameters
   * such as the three channel buttons share a type, and a swap would still compile.
   */
  private FragmentFirstBinding(@NonNull NestedScrollView rootView,
      @NonNull NestedScrollView FirstFragment, @NonNull Button addEventButton,
      @NonNull TextView cannotStartSessionLabel, @NonNull Button channel1btn,
      @NonNull Button channel2btn, @NonNull Button channel3btn,
      @NonNull LinearLayout channelButtonContainer, @NonNull TextView connectionStatusLabel,
      @NonNull LinearLayout disconnectedInfoContainer, @NonNull View flashingIndicator,
      @NonNull ImageView heartTopImg, @NonNull TextView heartrateBottom,
      @NonNull TextView heartrateTop, @NonNull FrameLayout indicator, @NonNull TextView indicatorTv,
      @NonNull LinearLayout infoContainer, @NonNull ConstraintLayout mainContainer,
      @NonNull TextView patientInfoLabel, @NonNull TextView sessionIdLabel,
      @NonNull LinearLayout sessionNotStartedInfoContainer, @NonNull Button startSessionButton,
      @NonNull Button stopSessionButton, @NonNull FrameLayout waveformContainer) {
    this.rootView = rootView;
    this.FirstFragment = FirstFragment;
    this.addEventButton = addEventButton;
    this.cannotStartSessionLabel = cannotStartSessionLabel;
    this.channel1btn = channel1btn;
    this.channel2btn = channel2btn;
    this.channel3btn = channel3btn;
    this.channelButtonContainer = channelButtonContainer;
    this.connectionStatusLabel = connectionStatusLabel;
    this.disconnectedInfoContainer = disconnectedInfoContainer;
    this.flashingIndicator = flashingIndicator;
    this.heartTopImg = heartTopImg;
    this.heartrateBottom = heartrateBottom;
    this.heartrateTop = heartrateTop;
    this.indicator = indicator;
    this.indicatorTv = indicatorTv;
    this.infoContainer = infoContainer;
    this.mainContainer = mainContainer;
    this.patientInfoLabel = patientInfoLabel;
    this.sessionIdLabel = sessionIdLabel;
    this.sessionNotStartedInfoContainer = sessionNotStartedInfoContainer;
    this.startSessionButton = startSessionButton;
    this.stopSessionButton = stopSessionButton;
    this.waveformContainer = waveformContainer;
  }

  /**
   * Returns the same view as the FirstFragment field.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for a detached inflate with no parent, so the root receives no container layout
   * parameters.
   */
  @NonNull
  public static FragmentFirstBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated with attachToRoot false and then added by hand, because an attaching
   * inflate returns parent rather than the new root, and bind must receive the root. Passing
   * parent still lets the inflater create matching layout parameters. A non-null parent is needed
   * when attachToParent is true.
   */
  @NonNull
  public static FragmentFirstBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_first, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails fast on the first problem found. A root that is not a NestedScrollView throws
   * ClassCastException at the first cast, a missing descendant throws NullPointerException, and a
   * descendant of the wrong class throws ClassCastException at its assignment.
   */
  @NonNull
  public static FragmentFirstBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Taken by cast rather than searched, since findChildViewById searches only below the view
      // it receives.
      NestedScrollView FirstFragment = (NestedScrollView) rootView;

      id = R.id.add_event_button;
      // The generic lookup result is cast to the local variable's declared type on assignment, so
      // a view with this ID that is not a Button throws ClassCastException here rather than
      // breaking out of the block.
      Button addEventButton = ViewBindings.findChildViewById(rootView, id);
      if (addEventButton == null) {
        break missingId;
      }

      id = R.id.cannot_start_session_label;
      TextView cannotStartSessionLabel = ViewBindings.findChildViewById(rootView, id);
      if (cannotStartSessionLabel == null) {
        break missingId;
      }

      // The three channel buttons are checked in numeric order, so if channel2btn and channel3btn
      // are both absent, the message names channel2btn.
      id = R.id.channel1btn;
      Button channel1btn = ViewBindings.findChildViewById(rootView, id);
      if (channel1btn == null) {
        break missingId;
      }

      id = R.id.channel2btn;
      Button channel2btn = ViewBindings.findChildViewById(rootView, id);
      if (channel2btn == null) {
        break missingId;
      }

      id = R.id.channel3btn;
      Button channel3btn = ViewBindings.findChildViewById(rootView, id);
      if (channel3btn == null) {
        break missingId;
      }

      id = R.id.channel_button_container;
      LinearLayout channelButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelButtonContainer == null) {
        break missingId;
      }

      id = R.id.connection_status_label;
      TextView connectionStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatusLabel == null) {
        break missingId;
      }

      id = R.id.disconnected_info_container;
      LinearLayout disconnectedInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (disconnectedInfoContainer == null) {
        break missingId;
      }

      id = R.id.flashing_indicator;
      View flashingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (flashingIndicator == null) {
        break missingId;
      }

      id = R.id.heart_top_img;
      ImageView heartTopImg = ViewBindings.findChildViewById(rootView, id);
      if (heartTopImg == null) {
        break missingId;
      }

      id = R.id.heartrate_bottom;
      TextView heartrateBottom = ViewBindings.findChildViewById(rootView, id);
      if (heartrateBottom == null) {
        break missingId;
      }

      id = R.id.heartrate_top;
      TextView heartrateTop = ViewBindings.findChildViewById(rootView, id);
      if (heartrateTop == null) {
        break missingId;
      }

      // indicator and indicator_tv are separate IDs; indicator is checked first, so a layout
      // lacking both reports indicator.
      id = R.id.indicator;
      FrameLayout indicator = ViewBindings.findChildViewById(rootView, id);
      if (indicator == null) {
        break missingId;
      }

      id = R.id.indicator_tv;
      TextView indicatorTv = ViewBindings.findChildViewById(rootView, id);
      if (indicatorTv == null) {
        break missingId;
      }

      id = R.id.info_container;
      LinearLayout infoContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoContainer == null) {
        break missingId;
      }

      id = R.id.main_container;
      ConstraintLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.patient_info_label;
      TextView patientInfoLabel = ViewBindings.findChildViewById(rootView, id);
      if (patientInfoLabel == null) {
        break missingId;
      }

      id = R.id.session_id_label;
      TextView sessionIdLabel = ViewBindings.findChildViewById(rootView, id);
      if (sessionIdLabel == null) {
        break missingId;
      }

      id = R.id.session_not_started_info_container;
      LinearLayout sessionNotStartedInfoContainer = ViewBindings.findChildViewById(rootView, id);
      if (sessionNotStartedInfoContainer == null) {
        break missingId;
      }

      id = R.id.start_session_button;
      Button startSessionButton = ViewBindings.findChildViewById(rootView, id);
      if (startSessionButton == null) {
        break missingId;
      }

      id = R.id.stop_session_button;
      Button stopSessionButton = ViewBindings.findChildViewById(rootView, id);
      if (stopSessionButton == null) {
        break missingId;
      }

      // Last lookup; when only waveform_container is missing, the earlier views were all found but
      // are discarded when the block is left.
      id = R.id.waveform_container;
      FrameLayout waveformContainer = ViewBindings.findChildViewById(rootView, id);
      if (waveformContainer == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups returned non-null; the repeated cast of rootView
      // matches the one already done and cannot fail here.
      return new FragmentFirstBinding((NestedScrollView) rootView, FirstFragment, addEventButton,
          cannotStartSessionLabel, channel1btn, channel2btn, channel3btn, channelButtonContainer,
          connectionStatusLabel, disconnectedInfoContainer, flashingIndicator, heartTopImg,
          heartrateBottom, heartrateTop, indicator, indicatorTv, infoContainer, mainContainer,
          patientInfoLabel, sessionIdLabel, sessionNotStartedInfoContainer, startSessionButton,
          stopSessionButton, waveformContainer);
    }
    // id still holds the ID whose lookup broke out. For example, if start_session_button was found
    // but stop_session_button is absent, id is R.id.stop_session_button, and getResourceName turns
    // it into a name ending in id/stop_session_button.
    String missingId = rootView.getResources().getResourceName(id);
    // The resource name is appended to a fixed prefix, giving a message that ends with that name,
    // for example id/stop_session_button.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
