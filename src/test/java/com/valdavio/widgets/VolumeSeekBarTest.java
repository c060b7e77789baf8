package com.valdavio.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.evneno.spyderecg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.storage.AlarmSettings;
import app.storage.AlarmVolumes;

@RunWith(RobolectricTestRunner.class)
public class VolumeSeekBarTest {

    @Test
    public void decliningTheMuteWarningPutsTheLevelBack() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_SpyderECG);
        AlarmSettings.getInstance(context).setAlarmVolume(5);
        VolumeSeekBar bar = new VolumeSeekBar(context);
        bar.initVolume();

        bar.onStartTrackingTouch(bar);
        bar.setProgress(0);
        assertFalse(bar.isEnabled());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, bar.getProgress());
        assertEquals(5, AlarmVolumes.getAlarmVolume(context));
        assertTrue(bar.isEnabled());

        // a bar moved by code, with no drag before: declining puts back the level it had
        VolumeSeekBar coded = new VolumeSeekBar(context);
        coded.initVolume();
        coded.setProgress(3);
        coded.setProgress(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, AlarmVolumes.getAlarmVolume(context));
    }
}
