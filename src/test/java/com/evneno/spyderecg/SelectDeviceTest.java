/*
 * Walks the user's path of choosing a device. From two saved devices, the test taps one on the
 * Devices tab and checks its status row. It then checks the Monitor tab's connection text, channel
 * labels, heart rate and waveform drawing. Finally it switches to the other device and checks that
 * the GATT connection follows.
 */
package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import app.system.SurfaceStandIn;
import app.ui.BleDeviceThread;

@RunWith(RobolectricTestRunner.class)
public class SelectDeviceTest extends HostTest {

    @Test
    public void theSelectedDeviceConnectsAndTheMonitorShowsItsEcgAndAnotherOneReplacesIt() throws Exception {
        savedDevices(HOLTER, CHEST_STRAP);
        start();
        // the scanned device pairs when the app connects to it
        host.step("tap Devices");
        host.step("tap Chest strap");
        host.step("wait 5");
        assertTrue(host.shown(), host.shown().contains("Chest strap | ECG-A2 | C0:FF:EE:00:00:02 | Connected - Mode 1 | 80 % | 100.0 % | Firmware: 2.4.1"));

        host.step("tap Monitor");
        host.step("wait 3");
        assertTrue(host.shown(), host.shown().contains("Connected"));
        assertTrue(host.shown(), host.shown().contains("CH1 | CH2 | CH3"));
        // The third argument is the delta, so any shown rate from 70 to 74 passes.
        assertEquals(72, Integer.parseInt(((TextView) host.find("heartrate_top")).getText().toString()), 2);
        SurfaceView waveform = (SurfaceView) ((ViewGroup) host.find("waveform_container")).getChildAt(0);
        // More than ten posted frames shows that the waveform surface kept redrawing during the
        // three-second wait.
        assertTrue(((SurfaceStandIn) Shadow.extract(waveform)).getPostedFrames() > 10);

        host.step("tap Devices");
        host.step("tap Holter");
        host.step("wait 5");
        assertTrue(host.shown(), host.shown().contains("Holter | ECG-A1 | C0:FF:EE:00:00:01 | Connected - Mode 1"));
        // The static connectedGatt now holds the second device's address, so the connection moved
        // off the chest strap.
        assertEquals("C0:FF:EE:00:00:01", BleDeviceThread.connectedGatt.getDevice().getAddress());
    }
}
