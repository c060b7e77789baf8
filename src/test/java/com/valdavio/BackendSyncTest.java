/*
 * Exercises the sync between recorder and backend end to end. Each test starts from a fresh
 * backend, device and database set up in selectTheDevice, then drives SpyderService through
 * SpyderHelper as the app would. It polls with runUntil, which feeds started intents to the
 * service and advances the main looper, until the backend or the folders show the expected state.
 * After each test, stop() tears everything down in a fixed order.
 */
package com.valdavio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.DatabaseCreator;
import app.bluetooth.DatabaseHelper;
import app.bluetooth.NetworkConfig;
import app.bluetooth.SystemParams;
import app.bluetooth.UpdateOption;
import app.device.DeviceStandIn;
import app.storage.StoragePaths;
import app.ui.BleDeviceThread;
import app.ui.LogUploader;
import com.valdavio.server.ControlService;
import stubs.backend.BackendStandIn;

/**
 * The jobs that join the recorder to the backend, run as the app joins them: SpyderService binds
 * ControlService and records from the device stand-in, and talks to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every path in the tests is joined to this root, as in base + "UpdateDat//...".
     */
    private final String base = StoragePaths.getBasePath(app);
    /** Stands for MainActivity, the context that starts SpyderService and takes its reports. */
    private final Screen screen = new Screen(app);
    /**
     * Set by startRecording or by the waveform test, and read by runUntil, which hands it the
     * start intents. stop() destroys it only if it is still set.
     */
    private SpyderService service;

    /**
     * Drops every SpyderHelperCallback report, so a test that needs one report overrides just that
     * method, as the scan test does.
     */
    static class Screen extends ContextWrapper implements SpyderHelperCallback {
        Screen(Application app) {
            super(app);
        }

        @Override public void updateDisplay() {}
        @Override public void updateHeartRate() {}
        @Override public void receivedEcgData(int[] ecgData) {}
        @Override public void deviceStatusUpdated(int batteryLevel, int storageLevel, String deviceMode, String firmwareVersion) {}
        @Override public void bluetoothDeviceDiscovered(JSONObject deviceInfo) {}
        @Override public void appExit() {}
    }

    @Before
    public void selectTheDevice() {
        BackendStandIn.start();
        DeviceStandIn.start(75);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The database folder and tables exist before anything in the tests reads or writes
        // through DatabaseHelper.
        new File(base + "rd_database").mkdirs();
        DatabaseCreator.createTables(app);
        SpyderHelper.setSelectedBluetoothDeviceString(screen, "ECG-A1|" + DeviceStandIn.BONDED_ADDRESS, true);
        // the host hands ControlService's binder to SpyderService's bindService, as Android does
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControlService.class),
                Robolectric.buildService(ControlService.class).create().get().onBind(null));
    }

    /** The backend goes first, so the upload pass that SpyderService's shutdown runs reaches none. */
    @After
    public void stop() {
        BackendStandIn.stop();
        if (service != null) {
            // The waveform test destroys its service itself and sets the field to null, so it is
            // not destroyed a second time here.
            service.onDestroy();
        }
        SpyderHelper.stopSpyderService(screen);
        DeviceStandIn.stop();
    }

    @Test
    public void parametersKeptForTheDeviceAreTakenThenThePhonesAreSent() throws Exception {
        // an admin's mistake: the row kept for the device names another device
        Map<String, String> row = BackendStandIn.deviceParameters("ECG-A1");
        // The row names ECG-A9 while ECG-A1 is selected, so is_marker 1 must not reach the phone.
        row.put("devicename", "ECG-A9");
        row.put("is_marker", "1");
        row.put("update_offset", "3");
        row.put("update_status", "1");
        startRecording();
        // One download shows the row was fetched. The extra second with an always-false condition
        // gives the service time to apply it before is_marker is read.
        assertTrue(runUntil(() -> BackendStandIn.parameterDownloads() == 1, 10));
        runUntil(() -> false, 1);
        assertEquals(0, DatabaseHelper.loadSystemParams(app).getIsMarker());

        // mended, they are taken when the user selects the device again
        row.put("devicename", "ECG-A1");
        // Selecting the same device again fetches the row once more; now the name matches, so
        // is_marker 1 and update_offset 3 are stored.
        SpyderHelper.setSelectedBluetoothDeviceString(screen, "ECG-A1|" + DeviceStandIn.BONDED_ADDRESS, true);
        assertTrue(runUntil(() -> DatabaseHelper.loadSystemParams(app).getIsMarker() == 1, 10));
        assertEquals(3, DatabaseHelper.loadSystemParams(app).getUpdateOffset());

        // the phone's update_status is 1 now: the next start sends the phone's parameters
        row.put("is_marker", "0");
        row.put("timezone", "set by the admin");
        // row is the backend's own map, so what the phone sends shows in it. The phone's is_marker
        // 1 overwrites the 0, and its default time zone ID replaces the admin's text, while the
        // phone keeps 1.
        SpyderHelper.setSelectedBluetoothDeviceString(screen, "ECG-A1|" + DeviceStandIn.BONDED_ADDRESS, true);
        assertTrue(runUntil(() -> "1".equals(BackendStandIn.deviceParameters("ECG-A1").get("is_marker")), 10));
        assertEquals(TimeZone.getDefault().getID(), row.get("timezone"));
        assertEquals(1, DatabaseHelper.loadSystemParams(app).getIsMarker());
    }

    @Test
    public void recordedFilesAndLogsGoToTheBackendEachMinute() throws Exception {
        startRecording();
        // A 3000-byte data block and a 60-byte marker file are placed in UpdateDat as finished
        // recordings.
        byte[] ecg = write("UpdateDat//ECG-A1_20261215100000.dat4", 3000);
        byte[] markers = write("UpdateDat//ECG-A1_20261215100000.mrk3", 60);
        String log = "ECG-A1_" + DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()) + ".txt";

        // A minute of main-looper time brings the per-minute upload pass due. runUntil then waits
        // for the day's log to arrive and for UploadLog to empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(runUntil(() -> BackendStandIn.uploads().containsKey(log)
                && new File(base + "UploadLog").list().length == 0, 10));
        assertArrayEquals(ecg, BackendStandIn.uploads().get("ECG-A1_20261215100000.dat4"));
        assertArrayEquals(markers, BackendStandIn.uploads().get("ECG-A1_20261215100000.mrk3"));
        // The backend's copies match byte for byte and the local files are gone, so files are
        // deleted once sent.
        assertFalse(new File(base + "UpdateDat//ECG-A1_20261215100000.dat4").exists());
        assertFalse(new File(base + "UpdateDat//ECG-A1_20261215100000.mrk3").exists());
    }

    @Test
    public void inMarkerModeOnlyFilesInsideAMarkerWindowAreUploaded() throws Exception {
        BackendStandIn.deviceParameters("ECG-A1").put("is_marker", "1");
        startRecording();
        // The marker flag must be stored before the files are written, so that the upload pass
        // below runs in marker mode.
        assertTrue(runUntil(() -> DatabaseHelper.loadSystemParams(app).getIsMarker() == 1, 10));
        // a marker at 00:05:00 on the 1st, its window and upload time as the marker handler stores them
        DatabaseHelper.insertUpdateOption(new UpdateOption("ECG-A1", 1000255L, 1000705L, 1001300L), app);
        byte[] inside = write("UpdateDat//ECG-A1_20261201000400.dat4", 3000);
        byte[] outside = write("UpdateDat//ECG-A1_20261201003000.dat4", 3000);
        // a device name with '_' keeps its marker id and time
        DatabaseHelper.insertUpdateOption(new UpdateOption("ECG_B2", 1000255L, 1000705L, 1001300L), app);
        byte[] named = write("UpdateDat//ECG_B2_20261201000400.dat4", 3000);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // once UpdateDat is empty, the marker's row is purged: its upload time is past
        assertTrue(runUntil(() -> !DatabaseHelper.hasUpdateOption("ECG-A1", 1000400L, app), 10));
        assertArrayEquals(inside, BackendStandIn.uploads().get("ECG-A1_20261201000400.dat4"));
        assertArrayEquals(named, BackendStandIn.uploads().get("ECG_B2_20261201000400.dat4"));
        assertFalse(BackendStandIn.uploads().containsKey("ECG-A1_20261201003000.dat4"));
        // The file outside every window is moved whole to BackDat, not deleted.
        assertArrayEquals(outside, Files.readAllBytes(new File(base + "BackDat//ECG-A1_20261201003000.dat4").toPath()));
    }

    @Test
    public void aFirstUploadPassMakesItsFolderAndAMarkerPassGoesPastNamesWithoutUnderscore() throws Exception {
        // The LogUploader pass runs on the test thread with no service running, straight from the
        // stored system and network settings; afterwards UpdateDat must be a folder.
        SystemParams params = DatabaseHelper.loadSystemParams(app);
        params.setUploadLogStatus(0);
        NetworkConfig network = new NetworkConfig();
        network.setUploadEntry(DatabaseHelper.loadNetworkEntry(new NetworkConfig.NetworkEntry(1), app));
        new LogUploader(null, params, network, app).run();
        assertTrue(new File(base + "UpdateDat").isDirectory());

        // in marker mode a name without '_' is passed over and the pass goes on to the next file
        params.setIsMarker(1);
        // The outside file is moved into BackDat, so the folder is made first. notes.dat4 has no
        // '_', and the pass skips it and still reaches the other file.
        new File(base + "BackDat").mkdirs();
        write("UpdateDat//notes.dat4", 10);
        byte[] outside = write("UpdateDat//ECG-A1_20261201003000.dat4", 3000);
        new LogUploader(null, params, network, app).run();
        assertArrayEquals(outside, Files.readAllBytes(new File(base + "BackDat//ECG-A1_20261201003000.dat4").toPath()));
    }

    @Test
    public void firmwareFromTheBackendIsWrittenToTheDevicePadded() throws Exception {
        startRecording();
        assertTrue(runUntil(() -> BleDeviceThread.setupComplete, 10));
        DeviceStandIn device = DeviceStandIn.get(DeviceStandIn.BONDED_ADDRESS);

        // an empty file at the update address is refused before anything is sent
        BackendStandIn.setFirmware(new byte[0]);
        SpyderHelper.performFirmwareUpdate(screen);
        runUntil(() -> false, 1);
        assertEquals(0, device.getFirmware().length);
        assertFalse(device.isFirmwareConfirmed());

        BackendStandIn.setFirmware(null);
        SpyderHelper.performFirmwareUpdate(screen);
        assertTrue(runUntil(device::isFirmwareConfirmed, 10));
        // The expected bytes are the image copied into 1008 bytes, with 0xFF at indices 1001 to
        // 1007, which is seven bytes of padding after the first 1001.
        byte[] padded = Arrays.copyOf(BackendStandIn.firmwareImage(), 1008);
        Arrays.fill(padded, 1001, 1008, (byte) 0xFF);
        assertArrayEquals(padded, device.getFirmware());
    }

    @Test
    public void theWaveformWaitsForTheRecorderAndItsClockStopsWithTheService() throws Exception {
        Intent showWaveform = new Intent(app, SpyderService.class).setAction("SpyderService.StartUIService")
                .putExtra("viewWidth", 400).putExtra("viewHeight", 300);
        // runSpyderService only records a start intent here. The service is built without
        // create(), so that onCreate can be called by hand before the first command.
        SpyderHelper.runSpyderService(screen);
        // a start command that waits for the new service comes before it binds ControlService,
        // which supplies the recorder
        service = Robolectric.buildService(SpyderService.class).get();
        service.onCreate();
        // This command arrives before ControlService is bound, so it finds no recorder. runUntil
        // then waits for connected and also delivers the intent that runSpyderService recorded.
        service.onStartCommand(showWaveform, 0, 1);
        assertTrue(runUntil(() -> service.connected, 10));
        service.onStartCommand(showWaveform, 0, 2);
        // The command sent after connecting leaves clockTicker posted on uiHandler. onDestroy must
        // remove it, and setting service to null keeps stop() from destroying it again.
        assertTrue(service.uiHandler.hasCallbacks(service.clockTicker));

        service.onDestroy();
        assertFalse(service.uiHandler.hasCallbacks(service.clockTicker));
        service = null;
    }

    @Test
    public void aScanBeforeTheServiceRunsReportsTheDevicesToItsScreen() throws Exception {
        // A copy-on-write list lets the callback add addresses while runUntil reads them. service
        // stays null, since the scan runs without the service.
        List<String> found = new CopyOnWriteArrayList<>();
        Screen scanner = new Screen(app) {
            @Override public void bluetoothDeviceDiscovered(JSONObject deviceInfo) {
                found.add(deviceInfo.optString("deviceAddr"));
            }
        };
        SpyderHelper.scanDevices(scanner);
        assertTrue(runUntil(() -> found.contains(DeviceStandIn.SCANNED_ADDRESS), 10));
        SpyderHelper.stopScanDevices();
    }

    @Test
    public void idsReadFromJsonTextAreSortedAndAMissingIdSortsFirst() throws Exception {
        // The entry with no id sorts before id 1, so here a missing id counts lower than any
        // present one.
        JSONArray sorted = SpyderHelper.sortJSONArrayById(new JSONArray("[{\"id\":3},{\"id\":1},{},{\"id\":2}]"));
        assertEquals("[{},{\"id\":1},{\"id\":2},{\"id\":3}]", sorted.toString());
    }

    /** The user's start: the app starts SpyderService, which connects to the selected device. */
    private void startRecording() throws Exception {
        // The created service receives the recorded start intent through runUntil, which also
        // waits for the ControlService binding to set connected.
        SpyderHelper.runSpyderService(screen);
        service = Robolectric.buildService(SpyderService.class).create().get();
        assertTrue(runUntil(() -> service.connected, 10));
    }

    /** A file of the given size, as the recorder leaves it under Spyder2. */
    private byte[] write(String path, int size) throws Exception {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so each call gives the same bytes on every run,
        // and the returned array is what the uploads are compared against.
        new java.util.Random(size).nextBytes(data);
        Files.write(new File(base + path).toPath(), data);
        return data;
    }

    /**
     * Runs the host until done, for up to the given seconds: SpyderService gets the start commands
     * the app sends it, and once the device has done what is due, the main looper runs 100 ms of
     * Android time every 10 ms.
     */
    private boolean runUntil(BooleanSupplier done, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            // Every recorded start intent is drained, but only SpyderService's are delivered,
            // always with startId 1. service must be set before one is recorded, and the other
            // intents are dropped.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(SpyderService.class.getName())) {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            // done is checked before the device and looper advance, so a condition already true
            // returns at once. For 10 seconds there are at most about 1000 passes, each moving the
            // main looper 100 ms.
            if (done.getAsBoolean()) {
                return true;
            }
            DeviceStandIn.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // A last check after the deadline, so a condition met during the final pass still counts.
        return done.getAsBoolean();
    }
}
