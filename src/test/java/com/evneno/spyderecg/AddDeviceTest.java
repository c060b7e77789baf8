/*
 * Walks the add-device screen by the host's text steps: it opens Devices, scans for two seconds,
 * and checks that the list shows both bonded and scanned devices. It taps a row while a refresh is
 * pending, fills the fields from a tapped row and saves a device. It scans again to see the saved
 * one left out, then saves a second with a typed id. Finally it reads the saved list both on
 * screen and from the "savedDevices" preference.
 */
package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest extends HostTest {

    @Test
    public void scanListsTheBondedAndTheScannedDevicesButNotTheSavedOnes() throws Exception {
        start();
        host.step("tap Devices");
        host.step("tap add_devices");
        host.step("tap scandevices_button");
        host.step("wait 2");
        String listed = host.shown();
        // Rows read "name | address"; the three addresses end in 01, 03 and 02.
        assertTrue(listed, listed.contains("ECG-A1 | C0:FF:EE:00:00:01"));
        assertTrue(listed, listed.contains("ECG-C3 | C0:FF:EE:00:00:03"));
        assertTrue(listed, listed.contains("ECG-A2 | C0:FF:EE:00:00:02"));

        // a tap while a new scan result refreshes the list, before it is laid out again, is left
        MainActivity.thisMainActivity.bluetoothDeviceDiscovered(new JSONObject("{\"deviceId\":\"ECG-B9\",\"deviceAddr\":\"C0:FF:EE:00:00:09\"}"));
        host.step("tap ECG-A2");
        // The new result is listed once the host has run again after the tap.
        assertTrue(host.shown(), host.shown().contains("ECG-B9 | C0:FF:EE:00:00:09"));

        // a tapped row fills the fields; the name is typed, and an id typed over the scanned one is not taken
        host.step("tap ECG-A2");
        // The address field holds the tapped row's address.
        assertEquals("C0:FF:EE:00:00:02", ((android.widget.TextView) host.find("deviceaddr_edittext")).getText().toString());
        host.step("type name_editext Chest strap");
        host.step("tap adddevice_button");
        host.step("tap add_devices");
        host.step("tap scandevices_button");
        host.step("wait 2");
        // Once ECG-A2 is saved, a fresh scan leaves it out of the list.
        assertFalse(host.shown().contains("ECG-A2"));
        host.step("tap ECG-A1");
        // This id is typed over the scanned one; the preference check below expects ECG-A1 to be
        // saved, not MY-HOLTER.
        host.step("type deviceid_edittext MY-HOLTER");
        host.step("type name_editext Holter");
        host.step("tap adddevice_button");
        // the scan ends with the screen that started it
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        // The device list shows name, id and address for each saved device, in the order they were
        // added.
        assertTrue(host.shown(), host.shown().contains("Chest strap | ECG-A2 | C0:FF:EE:00:00:02 | Holter | ECG-A1 | C0:FF:EE:00:00:01"));
        JSONArray saved = CommonUtil.getPreferenceJSONArray("savedDevices");
        // Two entries, in adding order: index 1 is the second device saved, and it keeps its
        // scanned id.
        assertEquals(2, saved.length());
        assertEquals("ECG-A1", saved.getJSONObject(1).getString("deviceId"));
    }
}
