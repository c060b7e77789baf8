package com.valdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.DatabaseCreator;
import app.device.DeviceStandIn;
import app.storage.StoragePaths;
import app.ui.BleDeviceThread;
import com.valdavio.server.ControlService;

@RunWith(RobolectricTestRunner.class)
public class DeviceChainTest {

    @After
    public void switchOff() {
        DeviceStandIn.stop();
    }

    @Test
    public void selectedDeviceRunsTheHandshakeAndItsEcgReachesTheHeartRate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStandIn.start(75);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new File(StoragePaths.getBasePath(app) + "rd_database").mkdirs();
        DatabaseCreator.createTables(app);
        SpyderHelper.setSelectedBluetoothDeviceString(app, "ECG-A1|" + DeviceStandIn.BONDED_ADDRESS, true);

        // the host hands ControlService's binder to SpyderService's bindService, as Android does
        ControlService control = Robolectric.buildService(ControlService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControlService.class),
                control.onBind(new Intent(app, ControlService.class)));
        SpyderService service = Robolectric.buildService(SpyderService.class).create().get();

        // the device's clock is the Android clock: run it and the main looper for up to 30 s
        for (int i = 0; i < 300 && !(service.connected && Math.abs(RttEstimator.getEstimate() - 75) <= 2); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // SpyderService's connect loop found the GATT link and started the recording (status 2)
        assertTrue(service.connected);
        assertTrue(BleDeviceThread.setupComplete);
        assertEquals("2.4.1", BleDeviceThread.firmwareVersion);
        assertEquals(75, RttEstimator.getEstimate(), 2);
        service.onDestroy();
    }
}
