package app.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.valdavio.SpyderHelper;

import java.io.File;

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
        Application app = RuntimeEnvironment.getApplication();
        new File(StoragePaths.getBasePath(app) + "UpdateDat").mkdirs();
        PacketProcessor processor = new PacketProcessor(app, new EcgBuffer(), new BluetoothDevice2("C0:FF:EE:00:00:01", "ECG-A1"));
        PacketProcessor.clearCaches();
        long start = SpyderHelper.getNowEpochTimestamp() - 600;
        String startTime = SpyderHelper.getTimestampFromEpoch(start);
        // a recording's first block lacks the step-0 packet, which the processor drops
        for (long id = 24; id < 30000; id += 24) {
            processor.addToCacheTwo(new byte[48], start, id);
        }
        PacketProcessor.cacheTwo.get("0").put("lastModify", startTime);

        // BleDeviceThread's status timer sends this every minute
        processor.submit(null, PacketProcessor.PacketType.CLEANUP_DATA);
        File block = processor.getCacheFile(2, startTime);
        for (int i = 0; i < 50 && !block.exists(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(60000, block.length());
    }
}
