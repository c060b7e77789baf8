package com.valdavio.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSeekBar;

import app.dialog.MuteWarningDialog;

import app.storage.AlarmVolumes;
import app.storage.AlarmSettings;

/**
 * Seek bar for the stored alarm volume, range 0 to 7. Moving it to 0 does not mute at once: it
 * opens a warning dialog, and only confirming it stores 0.
 */
public class VolumeSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {

    public interface VolumeChangeListener {
    }

    private int lastProgress;
    private AlertDialog dialog;

    public VolumeSeekBar(Context context) {
        super(context);
    }

    public VolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VolumeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setSplitTrack(false);
        initVolume();
    }

    //===============================================================================================================================
    // ###################################### Initialize volume ######################################

    /**
     * Initialize the volume bar from stored alarm volume.
     */
    public void initVolume() {
        // The listener is detached while max and progress are set so loading the stored level
        // neither writes it back nor opens the mute dialog when it is 0.
        setOnSeekBarChangeListener(null);
        setMax(7);
        setProgress(AlarmVolumes.getAlarmVolume(getContext()));
        lastProgress = getProgress();
        setOnSeekBarChangeListener(this);
    }

    //===============================================================================================================================
    // ############################################# Volume change ############################################

    public void setOnVolumeChangeListener(VolumeChangeListener onVolumeChangeListener) {
        // The listener is not stored.
    }

    /**
     * Sets the volume to the level passed in and moves the bar to it.
     *
     * @param level volume level; a negative level is treated as 7
     */
    private void setVolumeLevel(int level) {
        // A negative level falls back to 7, the bar's maximum.
        if (level < 0)
            level = 7;
        AlarmSettings.getInstance(getContext()).setAlarmVolume(level);
        setProgress(level);
    }

    private void applyVolume(int level) {
        AlarmSettings.getInstance(getContext()).setAlarmVolume(level);
    }

    //===============================================================================================================================
    // ##################################### Seek bar changed #################################################

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is not checked, so a setProgress(0) from code also opens the dialog. The bar
        // stays disabled until the dialog is answered.
        if (progress == 0) {
            seekBar.setEnabled(false);
            showVolumeDialog();
        } else {
            applyVolume(progress);
            // A level set by key or code is remembered too; a touch drag keeps its start level.
            if (!isPressed()) {
                lastProgress = progress;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Remembered at drag start so a cancelled mute can put the bar back.
        lastProgress = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Display the mute warning dialog.
     */
    public void showVolumeDialog() {
        // Keeps a single dialog open while the bar passes through 0 repeatedly.
        if (dialog != null && dialog.isShowing())
            return;

        dialog = MuteWarningDialog.showMuteWarning(getContext(), new MuteWarningDialog.DialogCallback() {

            @Override
            public void onConfirm() {
                applyVolume(0);
                setEnabled(true);
            }

            @Override
            public void onDecline() {
                // restore the level the bar had before it was dragged to zero
                if(AlarmVolumes.getAlarmVolume(getContext()) == 0) {
                    lastProgress = 1;
                }
                // The listener is attached here, so setProgress triggers onProgressChanged, which
                // stores the same level a second time.
                setVolumeLevel(lastProgress);
                setEnabled(true);
            }
        });
    }
}
