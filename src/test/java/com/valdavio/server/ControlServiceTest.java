/*
 * Binds ControlService as SpyderService does and checks its remote interface. The buffer is handed
 * out, and connect starts the device thread, which reports status to the listener and opens GATT
 * to the saved LE device. disconnect clears the static connection. The saved device and its LE
 * type are in place before the service starts.
 */
package com.valdavio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.BluetoothDevice2;
import app.bluetooth.DatabaseCreator;
import app.bluetooth.DatabaseHelper;
import app.storage.StoragePaths;
import app.ui.BleDeviceThread;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {

    @Test
    public void boundAsSpyderServiceBindsItHandsOutItsBufferAndConnectStartsTheDeviceThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new File(StoragePaths.getBasePath(app) + "rd_database").mkdirs();
        DatabaseCreator.createTables(app);
        DatabaseHelper.saveBluetoothDevice(new BluetoothDevice2("00:11:22:33:44:55", "SPY-1"), app);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The device is marked LE before the service starts, so that the thread opens GATT to it.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);

        // SpyderService starts the service, binds it and turns the binder into a RemoteService
        ControlService service = Robolectric.buildService(ControlService.class).create().startCommand(0, 1).get();
        // asInterface turns the binder into the RemoteService the test calls.
        RemoteService controlService = RemoteService.RemoteServiceStub.asInterface(
                service.onBind(new Intent(app, ControlService.class)));
        assertNotNull(controlService.getBuffer());

        CountDownLatch statusCleared = new CountDownLatch(1);
        controlService.registerListener(new CallListener.CallListenerStub() {
            @Override
            public void notifyCallState(int what) {
            }

            @Override
            public void deviceStatusUpdated(int batteryLevel, int storageLevel, String deviceMode, String firmwareVersion) {
                statusCleared.countDown();
            }

            @Override
            public void receivedEcgData(int[] ecgData) {
            }
        });
        controlService.setEnabled(true);
        controlService.connect();
        // Unregistering right after connect shows that the status report does not depend on the
        // listener still being registered.
        controlService.unregisterListener();

        // the thread reports to the listener it was given and opens GATT to the saved device
        assertTrue(statusCleared.await(5, TimeUnit.SECONDS));
        // Polls up to 50 times at 100 ms, five seconds in all, for the thread to open GATT;
        // exactly one connection is expected.
        for (int i = 0; i < 50 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        controlService.disconnect();
        // disconnect must have left the static connectedGatt null by the time it returns.
        assertNull(BleDeviceThread.connectedGatt);
    }
}
