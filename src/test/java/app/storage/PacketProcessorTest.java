/*
 * Drives PacketProcessor with 48-byte packets of 24 two-byte samples, so a full block is 30000
 * samples or 60000 bytes. Because the caches are static, each test clears them through the helper
 * processor(). Writes are posted to the main looper, so the tests idle it before checking the
 * files.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valdavio.SpyderHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.BluetoothDevice2;
import app.ecg.EcgBuffer;

@RunWith(RobolectricTestRunner.class)
public class PacketProcessorTest {

    @Test
    public void cleanupPacketWritesAnIncompleteBlockOnceItIsFiveMinutesOld() throws Exception {
        PacketProcessor processor = processor();
        // Starting ten minutes back lets the block's lastModify be old enough.
        long start = SpyderHelper.getNowEpochTimestamp() - 600;
        String startTime = SpyderHelper.getTimestampFromEpoch(start);
        // a recording's first block lacks the step-0 packet, which the processor drops
        for (long id = 24; id < 30000; id += 24) {
            processor.addToCacheTwo(new byte[48], start, id);
        }
        // Backdating lastModify makes the block older than five minutes.
        PacketProcessor.cacheTwo.get("0").put("lastModify", startTime);

        // BleDeviceThread's status timer sends this every minute
        processor.submit(null, PacketProcessor.PacketType.CLEANUP_DATA);
        File block = processor.getCacheFile(2, startTime);
        // Polls for up to 5 seconds (50 × 100 ms), idling the looper so that posted writes can
        // run.
        for (int i = 0; i < 50 && !block.exists(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The full 60000 bytes are written even though the first packet never arrived.
        assertEquals(60000, block.length());
    }

    @Test
    public void aWriteTaskLeavesTheEntryThatReplacedItsBlock() throws Exception {
        PacketProcessor processor = processor();
        long start = SpyderHelper.getNowEpochTimestamp();
        // The ids run 0 to 29976, which fills block 0 completely.
        for (long id = 0; id < 30000; id += 24) {
            processor.addToCacheTwo(new byte[48], start, id);
        }
        // the pass posts the full block's write; a new recording files its block 0 before it runs
        processor.flush(false);
        // Id 24 files block 0 again under a start 60 seconds later, before the posted write runs.
        processor.addToCacheTwo(new byte[48], start + 60, 24);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60000, processor.getCacheFile(2, SpyderHelper.getTimestampFromEpoch(start)).length());
        // The pending write must not remove the new entry for block "0".
        assertNotNull(PacketProcessor.cacheTwo.get("0"));
    }

    @Test
    public void aFinalBlockLackingItsFirstAndLastPiecesStartsAtTheBlockStart() throws Exception {
        PacketProcessor processor = processor();
        long start = SpyderHelper.getNowEpochTimestamp() - 600;
        // Sets only the low byte of each sample to 1.
        byte[] ones = new byte[48];
        for (int i = 0; i < 48; i += 2) {
            ones[i] = 1;
        }
        // The ids run 30024 to 59952, so block 1 lacks samples 30000 to 30023 and 59976 to 59999.
        for (long id = 30024; id < 59976; id += 24) {
            processor.addToCacheTwo(ones, start, id);
        }
        // 30000 / 533 is integer division, giving 56 seconds past start.
        String blockTime = SpyderHelper.getTimestampFromEpoch(start + 30000 / 533);
        PacketProcessor.cacheTwo.get("1").put("lastModify", blockTime);
        processor.flush(true);
        shadowOf(Looper.getMainLooper()).idle();
        byte[] block = Files.readAllBytes(processor.getCacheFile(2, blockTime).toPath());
        // samples 30000 to 30023 were never received and are written as zeros
        assertEquals(0, block[46]);
        assertEquals(1, block[48]);
    }

    private PacketProcessor processor() {
        Application app = RuntimeEnvironment.getApplication();
        // The directory is created before the processor is built.
        new File(StoragePaths.getBasePath(app) + "UpdateDat").mkdirs();
        PacketProcessor processor = new PacketProcessor(app, new EcgBuffer(), new BluetoothDevice2("C0:FF:EE:00:00:01", "ECG-A1"));
        // The caches are static, so entries from an earlier test would otherwise remain.
        PacketProcessor.clearCaches();
        return processor;
    }
}
