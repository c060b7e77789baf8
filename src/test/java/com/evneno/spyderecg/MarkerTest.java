/*
 * Checks the event marker flow on the monitor tab. Before the device connects, Add event opens
 * nothing; afterwards its dialog takes a title and a description. Saving logs a marker entry with
 * the recording file name and records an update window in the database for that device around the
 * marker's time.
 */
package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.bluetooth.DatabaseHelper;
import app.ecg.EcgBuffer;

@RunWith(RobolectricTestRunner.class)
public class MarkerTest extends HostTest {

    @Test
    public void aMarkerFromTheMonitorTabIsLoggedWithItsUpdateWindow() throws Exception {
        selectedBefore("ECG-A1", "C0:FF:EE:00:00:01");
        start();
        // not connected yet: no marker can be added
        host.step("tap Add event");
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Waiting lets the connection finish, after which Add event opens its dialog.
        host.step("wait 5");
        host.step("tap Add event");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        host.step("type marker_text Chest pain");
        host.step("type marker_desc after stairs");
        host.step("tap marker_primary_btn");
        host.step("wait 1");

        // The log is read back through a fresh EcgBuffer, and entry 0 is the marker just saved.
        JSONObject marker = new EcgBuffer().getLog().getJSONObject(0);
        assertEquals("Chest pain", marker.getString("Marker"));
        assertEquals("after stairs", marker.getString("MarkerDesc"));
        String file = marker.getString("DatFileName");
        // The file name is the device id, an underscore and 14 digits. The prefix ECG-A1_ has
        // seven characters, so substring(13, 21) takes the last eight of the 14 digits: the digits
        // 12345678901234 give 78901234, which is parsed as a long.
        assertTrue(file, file.matches("ECG-A1_\\d{14}\\.dat4"));
        // the update window (a minute and 5 s each side by default) covers the marker's block time, ddkkmmss
        assertTrue(DatabaseHelper.hasUpdateOption("ECG-A1", Long.parseLong(file.substring(13, 21)), app));
    }
}
