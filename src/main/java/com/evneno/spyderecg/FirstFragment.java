/*
 * Runs the live ECG screen: it shows a waveform surface that the host activity supplies, three
 * channel buttons, a connection indicator, a heart-rate readout and session panels. In
 * onViewCreated it takes MainActivity.thisMainActivity as its FragmentInterface callback and sends
 * taps and lifecycle events to it. The activity pushes state back through public methods such as
 * changeConnectedIndicatorColor, updateHeartRate and refreshInfoContainer. Channel availability
 * and selection are kept in static fields that every instance shares, and SpyderHelper is told
 * which channels to draw. Orientation decides the layout through hideShowViews, and the state
 * methods do nothing once the view is destroyed and binding is null.
 */
package com.evneno.spyderecg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.evneno.spyderecg.databinding.FragmentFirstBinding;
import com.valdavio.SpyderHelper;

public class FirstFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView; the null checks on it keep late calls from
     * the activity from touching views that no longer exist.
     */
    private FragmentFirstBinding binding;

    /**
     * Stays null until onViewCreated runs, so each use checks it before forwarding.
     */
    FragmentInterface callback;
    /**
     * Holds the most recently created instance; the stop-session dialog and refreshInfoContainer
     * take their Context from it.
     */
    static FirstFragment thisFragment;

    /**
     * Bound to the main looper, so the delayed heart-rate reset can change views directly.
     */
    final Handler heartHandler = new Handler(Looper.getMainLooper());

    /**
     * True while the landscape layout is in effect; refreshInfoContainer then hides all three
     * panels whatever the connection or session state.
     */
    static boolean infoContainersHidden;

    /**
     * All three start false and are set for each connection state by
     * changeConnectedIndicatorColor; a channel tap does nothing unless its channel is available.
     */
    static boolean channel1Available, channel2Available, channel3Available;

    /**
     * Only channel 2 starts enabled, and each channel tap or connected state sets exactly one of
     * the three true, so one channel is selected at a time.
     */
    static boolean channel1Enabled, channel2Enabled = true, channel3Enabled;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        // The root is not attached here because the fragment manager adds the returned view to the
        // container itself.
        binding = FragmentFirstBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Landscape hides the panels and enlarges the waveform, portrait restores them, and an
     * undefined orientation leaves the layout as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            hideShowViews(false);
        else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
            hideShowViews(true);
    }

    /**
     * Each return to the foreground asks the host to show the waveform, redraw and refresh any
     * current session; onPause undoes only the waveform part.
     */
    @Override
    public void onResume(){
        super.onResume();
        if (callback != null){
            callback.showWaveform();
            callback.updateDisplay();
            callback.refreshSessionIfExists();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if (callback != null){
            callback.hideWaveform();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback comes from the activity's static reference rather than getActivity(); since
        // onResume follows onViewCreated, it is set by the first resume.
        callback = MainActivity.thisMainActivity;
        thisFragment = this;

        binding.channel1btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                channel1ButtonClicked(view);
            }
        });

        binding.channel2btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                channel2ButtonClicked(view);
            }
        });

        binding.channel3btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                channel3ButtonClicked(view);
            }
        });

        binding.stopSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both dialog buttons share this listener; only the positive one stops the
                // session, and Cancel just lets the dialog close.
                DialogInterface.OnClickListener confirmListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked
                            if (callback != null)
                                callback.stopSession();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            //Cancel button clicked
                            break;
                    }
                };

                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(thisFragment.getContext());

                builder.setTitle("Stop Session")
                        .setMessage("Do you wish to stop the session?")
                        .setPositiveButton("Yes", confirmListener)
                        .setNegativeButton("Cancel", confirmListener)
                        .show();
            }
        });

        binding.startSessionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null)
                    callback.startSession();
            }
        });

        // Applies the layout for the orientation at creation, since onConfigurationChanged reports
        // only later changes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            hideShowViews(false);
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            hideShowViews(true);

        binding.addEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Markers are ignored while no channel is available, which holds while connecting,
                // disconnected and before the first connected state.
                if (!channel1Available && !channel2Available && !channel3Available)
                    return;

                if (callback != null)
                    callback.addMarker();
            }
        });
    }

    /**
     * Sizes the host's surface to fill the container and sets the chart background. Outline
     * clipping on both the surface and the container keeps drawing inside the background's
     * outline. Needs binding and an attached activity.
     */
    public void addWaveformView(SurfaceView waveform){
        waveform.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        waveform.setBackground(getActivity().getDrawable(R.drawable.chartbg2));
        waveform.setClipToOutline(true);
        binding.waveformContainer.setClipToOutline(true);
        binding.waveformContainer.setClipChildren(true);
        binding.waveformContainer.addView(waveform);
    }

    /**
     * Gives the host the container that holds the waveform surface.
     */
    public ViewGroup getWaveformContainer(){
        return binding.waveformContainer;
    }

    @Override
    public void onDestroyView() {
        // Hides the waveform only while the display service reports it is running, then clears
        // binding after super so later calls stop at the null checks.
        if (callback != null && SpyderHelper.getServiceStatusCode() == SpyderHelper.DISPLAY_SERVICE_RUNNING)
            callback.hideWaveform();
        super.onDestroyView();
        binding = null;
    }

    /**
     * Each call flips the dot between visible and gone, so the blink rate is set by how often the
     * caller calls it.
     */
    public void showHideConnectedIndicator(){
        if (binding == null)
            return;

        binding.flashingIndicator.setVisibility(binding.flashingIndicator.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the value in both labels and tints the heart red, then restarts a one-second timer. If
     * no new value arrives in time, the labels go back to "-" and the heart turns gray. For
     * example, with values at 0 ms and 600 ms, the first reset is cancelled and the reset happens
     * at 1600 ms.
     */
    public void updateHeartRate(String heartrate){
        if (binding == null)
            return;

        binding.heartrateTop.setText(heartrate);
        binding.heartrateBottom.setText(heartrate);
        binding.heartTopImg.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.thisMainActivity, R.color.red));

        // Clearing pending resets is what restarts the timer on each value; without it an older
        // reset would blank a fresh reading.
        heartHandler.removeCallbacksAndMessages(null);
        heartHandler.postDelayed(() -> {
            // The reset is skipped unless the fragment is resumed, so a paused screen keeps the
            // last value.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                binding.heartrateTop.setText("-");
                binding.heartrateBottom.setText("-");
                binding.heartTopImg.setBackgroundTintList(ContextCompat.getColorStateList(MainActivity.thisMainActivity, R.color.gray));
            }
        }, 1000);
    }

    /**
     * A state of 1 shows connected in green and sets channel availability from the device's
     * waveform type. A state of 2 shows connecting in yellow and 3 shows disconnected in red, and
     * both make every channel unavailable. Any other value changes no views or flags, but the
     * buttons are still refreshed at the end.
     */
    public void changeConnectedIndicatorColor(int state){
        if (binding == null)
            return;

        if (state == 1) {
            binding.flashingIndicator.setBackgroundResource(R.drawable.indicator_inner);
            binding.indicator.setBackgroundResource(R.drawable.indicator);
            binding.indicatorTv.setText(getResources().getString(R.string.connected_label));
            binding.indicatorTv.setTextColor(getResources().getColor(R.color.green));
            binding.connectionStatusLabel.setText(getResources().getString(R.string.connected_label));
            // With a Gen2 waveform, all three channels are available, channel 2 is selected and
            // the buttons are shown; otherwise only channel 1 is available and selected, and the
            // buttons are hidden. Either way, the user's earlier choice is overwritten.
            if (SpyderHelper.is_Gen2Waveform()) {
                channel1Available = true;
                channel2Available = true;
                channel3Available = true;

                channel1Enabled = false;
                channel2Enabled = true;
                channel3Enabled = false;

                // Keeps SpyderHelper's drawing in step with the flags; states 2 and 3 leave both
                // the enabled flags and the drawing unchanged.
                SpyderHelper.setDrawWaveform(1, channel1Enabled);
                SpyderHelper.setDrawWaveform(2, channel2Enabled);
                SpyderHelper.setDrawWaveform(3, channel3Enabled);

                binding.channelButtonContainer.setVisibility(View.VISIBLE);
            }
            else{
                channel1Available = true;
                channel2Available = false;
                channel3Available = false;

                channel1Enabled = true;
                channel2Enabled = false;
                channel3Enabled = false;

                SpyderHelper.setDrawWaveform(1, channel1Enabled);
                SpyderHelper.setDrawWaveform(2, channel2Enabled);
                SpyderHelper.setDrawWaveform(3, channel3Enabled);

                binding.channelButtonContainer.setVisibility(View.GONE);
            }
        }
        else if (state == 2){
            // The enabled flags are kept here, but with nothing available refreshChannelButtons
            // shows every button as disabled.
            binding.flashingIndicator.setBackgroundResource(R.drawable.indicator_inner_yellow);
            binding.indicator.setBackgroundResource(R.drawable.indicator_yellow);
            binding.indicatorTv.setText(getResources().getString(R.string.connecting_label) + "...");
            binding.indicatorTv.setTextColor(getResources().getColor(R.color.yellow));
            binding.connectionStatusLabel.setText(getResources().getString(R.string.connecting_label));
            channel1Available = false;
            channel2Available = false;
            channel3Available = false;
        }
        else if (state == 3){
            binding.flashingIndicator.setBackgroundResource(R.drawable.indicator_inner_red);
            binding.indicator.setBackgroundResource(R.drawable.indicator_red);
            binding.indicatorTv.setText(getResources().getString(R.string.disconnected_label));
            binding.indicatorTv.setTextColor(getResources().getColor(R.color.red));
            binding.connectionStatusLabel.setText(getResources().getString(R.string.disconnected_label));
            channel1Available = false;
            channel2Available = false;
            channel3Available = false;
        }
        // Runs for every state so the button look always matches the new availability.
        refreshChannelButtons();
    }

    /**
     * Shows at most one of three panels. None appear in landscape, the disconnected panel appears
     * when no device is selected, the session panel appears when a session exists, and otherwise
     * the not-started panel appears. The login token decides which action button shows.
     */
    public void refreshInfoContainer(){
        if (binding == null)
            return;

        if (infoContainersHidden){
            binding.disconnectedInfoContainer.setVisibility(View.GONE);
            binding.sessionNotStartedInfoContainer.setVisibility(View.GONE);
            binding.infoContainer.setVisibility(View.GONE);
        }
        else {
            String selectedDeviceName = SpyderHelper.getSelectedBluetoothName(thisFragment.getContext());

            if (selectedDeviceName == null) {
                binding.disconnectedInfoContainer.setVisibility(View.VISIBLE);
                binding.sessionNotStartedInfoContainer.setVisibility(View.GONE);
                binding.infoContainer.setVisibility(View.GONE);
            } else {
                if (CommonUtil.getCurrentSession() != null) {
                    binding.disconnectedInfoContainer.setVisibility(View.GONE);
                    binding.sessionNotStartedInfoContainer.setVisibility(View.GONE);
                    binding.infoContainer.setVisibility(View.VISIBLE);
                    binding.sessionIdLabel.setText(CommonUtil.getCurrentSessionId());
                    binding.patientInfoLabel.setText(CommonUtil.getCurrentSessionName());
                    // Without a login token the session details still show, but the stop button is
                    // hidden.
                    if (CommonUtil.getLoginToken() != null){
                        binding.stopSessionButton.setVisibility(View.VISIBLE);
                    }
                    else{
                        binding.stopSessionButton.setVisibility(View.GONE);
                    }
                } else {
                    binding.disconnectedInfoContainer.setVisibility(View.GONE);
                    binding.sessionNotStartedInfoContainer.setVisibility(View.VISIBLE);
                    binding.infoContainer.setVisibility(View.GONE);
                    // Without a token, the start button is swapped for the label explaining that a
                    // session cannot be started.
                    if (CommonUtil.getLoginToken() != null){
                        binding.cannotStartSessionLabel.setVisibility(View.GONE);
                        binding.startSessionButton.setVisibility(View.VISIBLE);
                    }
                    else{
                        binding.cannotStartSessionLabel.setVisibility(View.VISIBLE);
                        binding.startSessionButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * true gives the portrait layout: panels back, waveform 250 dp high and channel buttons below
     * it. false gives landscape: panels hidden, the waveform filling the screen height less the
     * toolbar and margin, and the buttons overlaid on its bottom edge with side margins.
     */
    public void hideShowViews(boolean show){
        if (binding == null)
            return;

        if (show) {
            infoContainersHidden = false;
            refreshInfoContainer();
            float dp = 250f;
            // Converts dp to pixels; at density 2.625 this gives 656.25, which the int cast below
            // truncates to 656 px.
            float fpixels = getActivity().getResources().getDisplayMetrics().density * dp;

            binding.waveformContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)fpixels));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) binding.mainContainer.getLayoutParams();
            params.topMargin = 0;
            binding.mainContainer.setLayoutParams(params);

            // Anchors the buttons below the waveform and clears the bottom constraint and margins
            // that landscape sets.
            ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) binding.channelButtonContainer.getLayoutParams();
            buttonParams.topToBottom = binding.waveformContainer.getId();
            buttonParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            buttonParams.bottomMargin = 0;
            buttonParams.leftMargin = 0;
            buttonParams.rightMargin = 0;
            binding.channelButtonContainer.setLayoutParams(buttonParams);
        }
        else{
            infoContainersHidden = true;
            refreshInfoContainer();
            binding.infoContainer.setVisibility(View.GONE);
            binding.disconnectedInfoContainer.setVisibility(View.GONE);
            binding.sessionNotStartedInfoContainer.setVisibility(View.GONE);

            DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
            float toolbar_dp = 25f;
            // Rounded up with ceil, while the other conversions here truncate.
            int toolbar_pixels = (int)Math.ceil(getActivity().getResources().getDisplayMetrics().density * toolbar_dp);
            int buttonbottom_dp = 20;
            // The product is cast, rounding down. At density 2.625 this gives 52 px, and the side
            // margin below gives 105 px.
            int buttonbottom_pixels = (int)(getActivity().getResources().getDisplayMetrics().density * buttonbottom_dp);
            int side_margin = (int)(getActivity().getResources().getDisplayMetrics().density * 40);

            // The waveform takes the screen height minus the toolbar and bottom margin. For
            // example, 1080 − 66 − 52 = 962 px.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,metrics.heightPixels - toolbar_pixels - buttonbottom_pixels);
            binding.waveformContainer.setLayoutParams(params);
            params = (FrameLayout.LayoutParams) binding.mainContainer.getLayoutParams();
            // The main container is pushed down by the same amount as the buttons' bottom margin.
            params.topMargin = buttonbottom_pixels;
            binding.mainContainer.setLayoutParams(params);

            ConstraintLayout.LayoutParams buttonParams = (ConstraintLayout.LayoutParams) binding.channelButtonContainer.getLayoutParams();
            // The top constraint is dropped so the buttons sit on the waveform's bottom edge,
            // inset by the margins, instead of below it.
            buttonParams.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            buttonParams.bottomToBottom = binding.waveformContainer.getId();
            buttonParams.bottomMargin = buttonbottom_pixels;
            buttonParams.leftMargin = side_margin;
            buttonParams.rightMargin = side_margin;
            binding.channelButtonContainer.setLayoutParams(buttonParams);
        }
    }

    /**
     * Ignored unless channel 1 is available, and a tap on the selected channel changes nothing.
     * Otherwise it selects channel 1 alone, redraws the buttons and tells SpyderHelper to draw
     * only channel 1.
     */
    public void channel1ButtonClicked(View view){
        if (channel1Available){
            if (channel1Enabled)
                return;

            channel1Enabled = true;
            channel2Enabled = false;
            channel3Enabled = false;
            refreshChannelButtons();
            SpyderHelper.setDrawWaveform(1, channel1Enabled);
            SpyderHelper.setDrawWaveform(2, channel2Enabled);
            SpyderHelper.setDrawWaveform(3, channel3Enabled);
        }
    }

    /**
     * Same rule as channel 1, selecting channel 2 alone.
     */
    public void channel2ButtonClicked(View view){
        if (channel2Available){
            if (channel2Enabled)
                return;

            channel1Enabled = false;
            channel2Enabled = true;
            channel3Enabled = false;
            refreshChannelButtons();
            SpyderHelper.setDrawWaveform(1, channel1Enabled);
            SpyderHelper.setDrawWaveform(2, channel2Enabled);
            SpyderHelper.setDrawWaveform(3, channel3Enabled);
        }
    }

    /**
     * Same rule as channel 1, selecting channel 3 alone.
     */
    public void channel3ButtonClicked(View view){
        if (channel3Available){
            if (channel3Enabled)
                return;

            channel1Enabled = false;
            channel2Enabled = false;
            channel3Enabled = true;
            refreshChannelButtons();
            SpyderHelper.setDrawWaveform(1, channel1Enabled);
            SpyderHelper.setDrawWaveform(2, channel2Enabled);
            SpyderHelper.setDrawWaveform(3, channel3Enabled);
        }
    }

    /**
     * A channel button gets its own color only when it is both enabled and available, otherwise
     * the disabled look. The add-event button looks disabled exactly when its tap guard ignores
     * taps.
     */
    private void refreshChannelButtons(){
        if (binding == null)
            return;

        if (channel1Enabled && channel1Available)
            binding.channel1btn.setBackground(getActivity().getResources().getDrawable(R.drawable.buttonbg1, null));
        else
            binding.channel1btn.setBackground(getActivity().getResources().getDrawable(R.drawable.buttonbgdisabled, null));

        if (channel2Enabled && channel2Available)
            binding.channel2btn.setBackground(getActivity().getResources().getDrawable(R.drawable.buttonbg2, null));
        else
            binding.channel2btn.setBackground(getActivity().getResources().getDrawable(R.drawable.buttonbgdisabled, null));

        if (channel3Enabled && channel3Available)
            binding.channel3btn.setBackground(getActivity().getResources().getDrawable(R.drawable.buttonbg3, null));
        else
            binding.channel3btn.setBackground(getActivity().getResources().getDrawable(R.drawable.buttonbgdisabled, null));

        if (channel1Available == false && channel2Available == false && channel3Available == false)
            binding.addEventButton.setBackground(getActivity().getResources().getDrawable(R.drawable.buttonbgdisabled, null));
        else
            binding.addEventButton.setBackground(getActivity().getResources().getDrawable(R.drawable.buttonbg4, null));
    }
}
