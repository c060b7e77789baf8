/*
 * Runs a first launch in which the Bluetooth connect permission is refused. It checks that setup
 * halts with a toast and leaves Bluetooth off, the service stopped and setup incomplete. It then
 * grants everything at the next prompt and checks that each setup step ran: Bluetooth on, battery
 * optimisation ignored, service running, database file and update folder created, and the monitor
 * tab reached.
 */
package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.os.PowerManager;

import com.valdavio.SpyderHelper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends HostTest {

    @Test
    public void aRefusedPermissionStopsSetupUntilTheUserGrantsItAtTheNextPrompt() throws Exception {
        // host.refused is consulted each time the app asks for permissions, so changing it between
        // prompts changes the answer without a restart.
        host.refused = Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT);
        // HostTest.start() is not used because it taps past the login screen, and that tap must
        // wait until the refusal has been checked.
        host.fast = true;
        host.start();
        host.step("wait 1");
        assertEquals("Bluetooth permission is required to connect to the ECG device.", ShadowToast.getTextOfLatestToast());
        assertFalse(SpyderHelper.isPermissionsSetupComplete());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(SpyderHelper.isSpyderServiceRunning());

        // back from the login screen the app asks again, and now the user grants everything
        host.refused = Collections.emptyList();
        host.step("tap Continue without an account");
        host.step("wait 1");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(app.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(app.getPackageName()));
        assertTrue(SpyderHelper.isSpyderServiceRunning());
        assertTrue(new File(StoragePaths.getBasePath(app) + "rd_database/rddb").exists());
        assertTrue(new File(StoragePaths.getBasePath(app) + "UpdateDat").isDirectory());
        // With no device saved, the monitor tab ends on its empty prompt.
        assertTrue(host.shown().contains("No device selected."));
    }
}
