package com.evneno.spyderecg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.valdavio.SpyderHelper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionPromptTest extends HostTest {

    @Test
    public void aRefusedLocationEndsThePromptsWithoutAskingAgain() throws Exception {
        // the user grants Bluetooth but refuses location for good: Android answers at once
        host.refused = Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        host.step("wait 1");
        assertNull(shadowOf(MainActivity.thisMainActivity).getNextStartedActivityForResult());
        assertFalse(SpyderHelper.isPermissionsSetupComplete());
    }
}
