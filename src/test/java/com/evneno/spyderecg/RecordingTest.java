/*
 * Drives the host through recording and checks the files that land under the storage base path.
 * Blocks from the LE device go to UpdateDat, and frames from the classic device go to
 * tempUpdateDat. In marker mode, the oldest frame file is handed on out of tempUpdateDat. Each
 * test selects or saves devices before start(), then advances time with host steps and inspects
 * the folders directly.
 */
package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.DeviceStandIn;
import app.storage.StoragePaths;
import stubs.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest extends HostTest {

    @Test
    public void blocksOfTheLeDeviceAndFramesOfTheClassicDeviceLandAsDataFiles() throws Exception {
        selectedBefore("ECG-A1", "C0:FF:EE:00:00:01");
        savedDevices("{\"name\":\"Classic\",\"deviceId\":\"ECG-C3\",\"deviceAddr\":\"C0:FF:EE:00:00:03\"}");
        start();
        host.step("tap Devices");
        // the second block of 30,000 samples per channel is complete after 112 s at 533 a second
        host.step("wait 116");
        String[] blocks = new File(StoragePaths.getBasePath(app) + "UpdateDat").list();
        Arrays.sort(blocks);
        assertEquals(Arrays.toString(blocks), 3, blocks.length);
        for (int i = 0; i < 3; i++) {
            // After sorting, the names end in .dat3, .dat4 and .dat5 in turn, and 60,000 bytes is
            // 30,000 samples at two bytes each.
            assertTrue(blocks[i], blocks[i].matches("ECG-A1_\\d{14}\\.dat" + (i + 3)));
            assertEquals(60000, new File(StoragePaths.getBasePath(app) + "UpdateDat", blocks[i]).length());
        }

        // the classic device's frames go to a .dat2 file, 75 bytes of samples each; its socket
        // is read at most ten frames a second of real time
        host.fast = false;
        host.step("tap Classic");
        host.step("wait 4");
        File temp = new File(StoragePaths.getBasePath(app) + "tempUpdateDat");
        // a loaded machine may take longer to connect: wait for the first frames, a minute at most
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && (temp.listFiles().length == 0 || temp.listFiles()[0].length() == 0); ) {
            host.step("wait 1");
        }
        File[] frames = temp.listFiles();
        assertEquals(1, frames.length);
        assertTrue(frames[0].getName(), frames[0].getName().matches("ECG-C3_\\d{14}\\.dat2"));
        assertTrue(frames[0].length() > 0);
        // A length that is a whole multiple of 75 shows that only complete frames were written.
        assertEquals(0, frames[0].length() % 75);
    }

    @Test
    public void inMarkerModeTheOldestFrameFileOfADeviceNamedWithAnUnderscoreMovesOn() throws Exception {
        selectedBefore("ECG_C3", DeviceStandIn.CLASSIC_ADDRESS);
        // marker mode keeps update_offset + 2 frame files in tempUpdateDat before the oldest moves on
        BackendStandIn.deviceParameters("ECG_C3").put("is_marker", "1");
        BackendStandIn.deviceParameters("ECG_C3").put("update_offset", "0");
        start();
        File temp = new File(StoragePaths.getBasePath(app) + "tempUpdateDat");
        File earlier = new File(temp, "ECG_C3_20261215100000.dat2");
        // The 75-byte file written here is named so that it is the oldest frame file of ECG_C3 in
        // tempUpdateDat.
        Files.write(earlier.toPath(), new byte[75]);
        // a file holds 300 frames, read at most ten a second of real time
        for (long end = System.currentTimeMillis() + 180000; earlier.exists() && System.currentTimeMillis() < end; ) {
            host.step("wait 1");
        }
        // The moved file may be in either UpdateDat or BackDat; if it is in neither, the message
        // lists what is left in tempUpdateDat.
        assertTrue(Arrays.toString(temp.list()), new File(StoragePaths.getBasePath(app) + "UpdateDat", earlier.getName()).exists()
                || new File(StoragePaths.getBasePath(app) + "BackDat", earlier.getName()).exists());
        // the block just completed stays, beside the one begun after it
        File[] frames = temp.listFiles();
        Arrays.sort(frames);
        assertTrue(Arrays.toString(frames), frames[0].getName().matches("ECG_C3_\\d{14}\\.dat2"));
        // 300 frames of 75 bytes give 22,500 bytes for the oldest file still in tempUpdateDat.
        assertEquals(300 * 75, frames[0].length());
    }
}
