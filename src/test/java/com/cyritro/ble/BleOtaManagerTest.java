/*
 * Checks that BleOtaManager writes a firmware image to the device from DeviceStandIn over a
 * Robolectric Bluetooth link, and then confirms it. Setup grants the Bluetooth permissions,
 * enables the adapter, starts the device and connects a gatt to its bonded address. Each test
 * builds a manager on that gatt, with a data characteristic served by the OTA service and a
 * confirm characteristic chosen by the test. It starts an update of a 1001-byte image and advances
 * the main looper five seconds of its clock. It then reads what the device kept and the manager's
 * final state.
 */
package com.cyritro.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.time.Duration;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.device.DeviceStandIn;

/** Firmware updates over a link to the device stand-in, which keeps what OTA writes. */
@RunWith(RobolectricTestRunner.class)
public class BleOtaManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service and characteristic UUIDs all come from this one config, so the characteristics
     * built in served() carry the UUIDs the manager writes to.
     */
    private final BleOtaConfig config = BleOtaConfig.spyderEcgDefault();
    private DeviceStandIn device;
    private BluetoothGatt gatt;

    @Before
    public void connect() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Starts the device before the lookup below; the same start/stop pair brackets every test.
        DeviceStandIn.start(75);
        // The device is looked up by the address the gatt connects to, so its firmware and confirm
        // flag show what this link wrote.
        device = DeviceStandIn.get(DeviceStandIn.BONDED_ADDRESS);
        // The callback is empty because results are read from the device and the manager, not from
        // gatt events.
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceStandIn.BONDED_ADDRESS)
                .connectGatt(app, false, new BluetoothGattCallback() {});
    }

    @After
    public void stop() {
        // Stops the device so the next test's start begins with nothing written.
        DeviceStandIn.stop();
    }

    @Test
    public void startingWithTheDeviceSendsThePaddedImageAndTheConfirm() {
        BleOtaManager ota = manager(served(config.confirmCharacteristicUuid));
        ota.startUpdate(new byte[1001], gatt.getDevice());
        // Five seconds of main-looper time, not wall time, let the queued writes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 1001 bytes arrive as 1008, so the manager added seven bytes of padding.
        assertEquals(1008, device.getFirmware().length);
        assertTrue(device.isFirmwareConfirmed());
        assertEquals(BleOtaState.COMPLETED, ota.getState());
    }

    @Test
    public void aConfirmThatCannotBeQueuedFailsTheUpdate() {
        // a confirm characteristic that the link does not serve: its write cannot be queued
        BleOtaManager ota = manager(new BluetoothGattCharacteristic(config.confirmCharacteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The image still goes through the served data characteristic, so the device keeps all
        // 1008 bytes; only the confirm write is lost.
        ota.startUpdate(new byte[1001]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1008, device.getFirmware().length);
        // The device never saw the confirm, and the manager reports FAILED rather than COMPLETED.
        assertFalse(device.isFirmwareConfirmed());
        assertEquals(BleOtaState.FAILED, ota.getState());
    }

    private BleOtaManager manager(BluetoothGattCharacteristic confirm) {
        // The data characteristic is always a served one; only the confirm characteristic differs
        // between the tests.
        return new BleOtaManager(app, config, gatt, served(config.dataCharacteristicUuid), confirm, new BleOtaListenerAdapter() {});
    }

    /** A characteristic of the OTA service, as service discovery hands it over. */
    private BluetoothGattCharacteristic served(UUID uuid) {
        // Each call builds a fresh primary service, so every characteristic gets a service of its
        // own that carries the OTA service UUID.
        BluetoothGattService service = new BluetoothGattService(config.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Adding the characteristic to the service is what separates it from the bare one in the
        // failure test, which belongs to no service.
        service.addCharacteristic(characteristic);
        return characteristic;
    }
}
