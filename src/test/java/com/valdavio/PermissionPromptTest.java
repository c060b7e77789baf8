/*
 * Checks that SpyderHelper stops prompting once the permission answer has come back. setupSpyder
 * asks from a Prompt activity, and the test grants permissions and replays the results for exactly
 * the names that were asked. After that, no further request may have been started.
 */
package com.valdavio;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** SpyderHelper's permission prompt; a class of its own, since the helper keeps its adapter in a static field. */
@RunWith(RobolectricTestRunner.class)
public class PermissionPromptTest {

    /** A screen that hands SpyderHelper the prompt's results, as MainActivity does. */
    public static class Prompt extends Activity {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Forwarding the results is what lets SpyderHelper decide whether to ask again.
            SpyderHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Test
    public void aRefusedLocationEndsThePromptsWithoutAskingAgain() {
        Application app = RuntimeEnvironment.getApplication();
        Activity prompt = Robolectric.buildActivity(Prompt.class).setup().get();
        SpyderHelper.setupSpyder(prompt, false, new BackendSyncTest.Screen(app));
        // Robolectric records requestPermissions as an activity started for result; this is the
        // first request, taken before any answer.
        ShadowActivity.IntentForResult asked = shadowOf(prompt).getNextStartedActivityForResult();

        // the user grants Bluetooth and has refused location for good: the answer comes at once
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        String[] names = asked.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] grants = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each result is read back from the application, so a granted name gives
            // PERMISSION_GRANTED and any other requested name gives PERMISSION_DENIED.
            grants[i] = app.checkSelfPermission(names[i]);
        }
        shadowOf(prompt).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
        // A null here means no second request followed the answer.
        assertNull(shadowOf(prompt).getNextStartedActivityForResult());
    }
}
