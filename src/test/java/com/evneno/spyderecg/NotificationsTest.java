/*
 * Checks that a connected device's lead-off changes are toasted only after they have held for five
 * seconds. The test flips lead-off on the device, advances the host clock with waits, and reads
 * Robolectric's latest toast after each change.
 */
package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends HostTest {

    @Test
    public void leadOffAndLeadOnAreToldOnceTheyLastFiveSeconds() throws Exception {
        selectedBefore("ECG-A1", "C0:FF:EE:00:00:01");
        start();
        // on the devices tab no waveform is drawn, which would slow the packets down on the fast clock
        host.step("tap Devices");
        host.step("wait 5");
        host.step("device C0:FF:EE:00:00:01 leadoff on");
        // Ten seconds is twice the five-second hold, so the lead-off toast must be the latest one
        // by now.
        host.step("wait 10");
        assertEquals("Electrode lead off: check the electrodes", ShadowToast.getTextOfLatestToast());
        host.step("device C0:FF:EE:00:00:01 leadoff off");
        host.step("wait 10");
        assertEquals("Electrode leads back on", ShadowToast.getTextOfLatestToast());

        // an electrode off for two seconds only is not told
        int shown = ShadowToast.shownToastCount();
        host.step("device C0:FF:EE:00:00:01 leadoff on");
        host.step("wait 2");
        host.step("device C0:FF:EE:00:00:01 leadoff off");
        // The ten-second wait gives any late toast time to appear before the count is compared.
        host.step("wait 10");
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
