package com.evneno.spyderecg;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valdavio.SpyderHelper;
import com.valdavio.SpyderHelperCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** SpyderHelper's permission prompt, from a screen that hands it the results as MainActivity does. */
@RunWith(RobolectricTestRunner.class)
public class PermissionPromptTest {

    public static class Screen extends Activity implements SpyderHelperCallback {
        @Override public void updateDisplay() {}
        @Override public void updateHeartRate() {}
        @Override public void receivedEcgData(int[] ecgData) {}
        @Override public void deviceStatusUpdated(int batteryLevel, int storageLevel, String deviceMode, String firmwareVersion) {}
        @Override public void bluetoothDeviceDiscovered(JSONObject deviceInfo) {}
        @Override public void appExit() {}

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            SpyderHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Test
    public void aRefusedLocationEndsThePromptsWithoutAskingAgain() {
        Activity screen = Robolectric.buildActivity(Screen.class).setup().get();
        SpyderHelper.setupSpyder(screen, false);
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();

        // the user grants Bluetooth but has refused location for good
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION);
        String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] grants = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            grants[i] = screen.checkSelfPermission(names[i]);
        }
        shadowOf(screen).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
    }
}
