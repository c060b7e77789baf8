package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdavio.SpyderHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.device.DeviceStandIn;
import app.ui.BleDeviceThread;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest extends HostTest {

    @Test
    public void restartChangeModeAndDisconnectFromTheConnectedRow() throws Exception {
        // Both setup calls write storage that the app reads at launch, so they have to come before
        // start().
        selectedBefore("ECG-A1", "C0:FF:EE:00:00:01");
        savedDevices(HOLTER);
        start();
        host.step("wait 5");
        host.step("tap Devices");
        assertTrue(host.shown(), host.shown().contains("Connected - Mode 1 | 80 %"));
        // only a clinic user may change the mode
        assertFalse(host.shown().contains("Change mode"));

        // a restart runs the handshake again, which ends with a status query: battery low
        DeviceStandIn.get("C0:FF:EE:00:00:01").setBattery(5);
        // The battery is set before the restart, so the status query at the end of the new
        // handshake reads 5. The row then shows 5 % and the low-battery toast is raised.
        host.step("tap Restart recording");
        host.step("wait 5");
        assertTrue(host.shown(), host.shown().contains("Connected - Mode 1 | 5 %"));
        assertEquals("ECG device battery is low", ShadowToast.getTextOfLatestToast());

        // The login user changes without a restart, so the test leaves the devices tab and comes
        // back to rebuild the row before Change mode can appear.
        CommonUtil.updateLoginUser(new JSONObject().put("clinic_user", 1));
        host.step("tap Monitor");
        host.step("tap Devices");
        host.step("tap Change mode");
        host.step("wait 5");
        assertEquals("1", DeviceStandIn.get("C0:FF:EE:00:00:01").getMode());
        assertTrue(host.shown(), host.shown().contains("Connected - Mode 2"));
        host.step("tap Monitor");
        host.step("wait 3");
        // After the mode change the monitor tab no longer shows a CH1 channel.
        assertFalse(host.shown(), host.shown().contains("CH1"));

        host.step("tap Devices");
        host.step("tap Disconnect");
        host.step("wait 2");
        // Disconnect has to clear both the stored selection and the static GATT handle, not only
        // the row text.
        assertNull(SpyderHelper.getSelectedBluetoothName(app));
        assertNull(BleDeviceThread.connectedGatt);
        assertFalse(host.shown(), host.shown().contains("Connected"));
    }
}
