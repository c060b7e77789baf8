/*
 * Runs one connection to an ECG recorder, using Bluetooth LE or a classic RFCOMM socket depending
 * on the remote device's type. On the LE path, GATT callbacks lead from connection to service
 * discovery, MTU negotiation and a numbered startup sequence. That sequence sends text commands on
 * one characteristic and reads replies from another, and handleResponse parses each reply to
 * advance, retry or abort it. After that, a one-minute timer drives battery and history-size
 * queries, and live and history notifications go to a PacketProcessor. On the classic path,
 * connectSocket reads framed packets on this thread, writes them to rotating .dat2 files, decodes
 * them with decodeSamples and hands the samples to the EcgBuffer and the CallListener. Connection
 * state, characteristics and step counters are static fields shared by every instance; shutdown
 * clears them.
 */
package app.ui;

import app.bluetooth.BluetoothDevice2;
import app.bluetooth.SystemParams;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.cyritro.ble.BleOtaConfig;
import com.cyritro.ble.BleOtaError;
import com.cyritro.ble.BleOtaListenerAdapter;
import com.cyritro.ble.BleOtaManager;
import com.cyritro.ble.BleOtaState;
import com.valdavio.SpyderHelper;
import com.valdavio.server.CallListener;

import app.ecg.EcgBuffer;
import app.storage.FileLogger;
import app.storage.PacketProcessor;
import app.storage.SpyderUtils;
import app.storage.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;

/**
 * run only opens the connection. On the LE path it returns after starting the status timer, and
 * all later work happens in GATT callbacks and main-looper posts. The classic path keeps this
 * thread inside the read loop of connectSocket until a stop or a failure.
 */
public class BleDeviceThread extends Thread {

    Handler messageHandler;
    Handler workHandler;
    Context context;
    CallListener serverListener;
    BluetoothDevice2 device;

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in connectSocket; the reflective
     * fallback connects by channel 1 instead.
     */
    final String rfcommUuid = "00001101-0000-1000-8000-00805F9B34FB";

    BluetoothSocket socket = null;
    BluetoothAdapter bluetoothAdapter = null;
    BluetoothDevice remoteDevice = null;
    /**
     * Set by shutdown, possibly from another thread, and polled between the blocking steps of run
     * and connectSocket; volatile so the read loop sees the change without taking a lock.
     */
    volatile boolean stopRequested = false;
    boolean connecting = false;

    /**
     * Held only for the body of shutdown, so two concurrent shutdown calls run one after the
     * other.
     */
    private ReentrantLock connectionLock = new ReentrantLock();

    /**
     * Holds one frame's payload plus its checksum byte while it is read and checked; set back to
     * null after each handled frame.
     */
    byte[] readBuffer = null;
    /**
     * Counts consecutive read-loop exceptions and is reset by each good frame. With maxRetries 3
     * the loop pauses and retries after four failures in a row; on the fifth it closes the socket
     * and sends message 2.
     */
    int retryCount = 0;
    int maxRetries = 3;

    protected EcgBuffer dataStore;

    StringBuilder responseBuffer = null;
    BufferedInputStream inputStream;
    FileOutputStream fileOutputStream;
    FileChannel fileChannel;

    /**
     * Checked before each sample is stored in decodeSamples; nothing in this class changes it, so
     * every even-indexed sample is kept.
     */
    private boolean storeSamples = true;
    File currentFile = null;
    /**
     * frameCount counts valid frames written to currentFile. At framesPerFile (300) the file is
     * closed and handed on, and a count of 0 means the next valid frame opens a new file.
     */
    int frameCount = 0, framesPerFile = 300;
    /**
     * Time of the previous read-loop pass, used only to log the gap between passes.
     */
    Date lastReadTime;

    /**
     * GATT state is static, so it outlives this instance and is shared with any other
     * BleDeviceThread. run closes a leftover connectedGatt before connecting again, and a
     * disconnect or shutdown sets the characteristics back to null.
     */
    public static BluetoothGatt connectedGatt;
    public static BluetoothGattCharacteristic commandCharacteristic;
    public static BluetoothGattCharacteristic responseCharacteristic;
    public static BluetoothGattCharacteristic liveDataCharacteristic;
    public static BluetoothGattCharacteristic historyDataCharacteristic;
    public static BluetoothGattCharacteristic otaDataCharacteristic;
    public static BluetoothGattCharacteristic otaConfirmCharacteristic;
    /**
     * Position in the startup sequence run by runStartupStep, where -1 means idle. Each step
     * stores the number of the reply it waits for before it sends, so handleResponse checks the
     * reply against the already advanced value.
     */
    public static int setupStep = -1;
    /**
     * Position in the status query chain: -1 is idle, 1 is waiting for the battery reply and 2 is
     * waiting for the history-size reply.
     */
    public static int statusStep = -1;
    /**
     * Failed attempts in the current startup sequence. retryStartup gives up once the count goes
     * past 5; abortStartup or a completed sequence resets it.
     */
    public static int startupRetries = 0;
    /**
     * -1 marks battery level and history size as unknown. Both are set back to -1 on disconnect,
     * reconnect and shutdown and reported that way through deviceStatusUpdated.
     */
    public static int historySize = -1;
    public static int batteryLevel = -1;
    public static String deviceMode = "";
    public static String firmwareVersion = "";
    /**
     * Limits the low-battery notification to one per connection; it is cleared only where the
     * battery level is reset.
     */
    public static boolean lowBatteryNotified = false;

    /**
     * Reset to -1 together with the other status values; this class never sets it to anything
     * else.
     */
    public static int leadOffState = -1;

    /**
     * Set in handleResponse from the mode the device reports during startup. A reported mode 3
     * while this is 2 sets it to 1; a reported mode 1 while this is 1 sets it to 2. Each flip
     * clears the PacketProcessor caches.
     */
    public static int channelMode = 1;
    /**
     * True only after the startup sequence reaches its last step; the status timer sends queries
     * only while it is set.
     */
    public static boolean setupComplete = false;

    /**
     * Carries only the startup watchdog posted by scheduleStartupRetry, so clearing all its
     * callbacks cancels a pending retry; it is static and shared by all instances.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * statusHandler and queryHandler each hold at most one pending battery or history-size query,
     * because each query method clears its own handler before posting.
     */
    public static Handler statusHandler = new Handler(Looper.getMainLooper());
    public static Handler queryHandler = new Handler(Looper.getMainLooper());
    public static Handler pendingHandler = null;
    public static boolean started = false;
    /**
     * Minutes counted by the status timer while recording; during recording, status queries run on
     * every 15th tick instead of every tick.
     */
    public static int statusTicks = 0;

    private PacketProcessor dataProcessor;
    /**
     * Static, so a new run cancels the timer that a previous instance left running before it
     * schedules its own.
     */
    private static Timer statusTimer;

    private BleOtaManager otaManager;

    SystemParams systemParams = null;



    /**
     * Builds the PacketProcessor for LE notifications from the same EcgBuffer and device. Turns
     * the adapter on if it is off, without waiting for it to come up.
     */
    public BleDeviceThread(Context context, CallListener serverListener, BluetoothDevice2 device, Handler messageHandler, EcgBuffer store, SystemParams systemParams) {
        this.context = context;
        this.serverListener = serverListener;
        this.device = device;
        this.dataStore = store;
        this.messageHandler = messageHandler;
        // new Handler() binds to the looper of the constructing thread, so the constructor must be
        // called on a thread that has one.
        this.workHandler = new Handler();
        this.systemParams = systemParams;

        this.dataProcessor = new PacketProcessor(context, store, device);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF)
            bluetoothAdapter.enable();

    }

    /**
     * GATT callbacks arrive on a binder thread. Work that touches the startup sequence is posted
     * to the main looper, the same looper that runs the delayed posts of runStartupStep.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, service discovery starts and message 1 is sent; the characteristics are
            // not looked up until onMtuChanged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                Message msg = messageHandler.obtainMessage(1);
                messageHandler.sendMessage(msg);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                System.out.println("BLE disCONNECTED");

                // On disconnect every status value returns to unknown and the listener is told.
                // The characteristic references are dropped so the guards in runStartupStep and
                // the query methods return early. The startup counters are reset before message 2
                // is sent.
                batteryLevel = -1;
                historySize = -1;
                leadOffState = -1;
                lowBatteryNotified = false;

                deviceMode = "";
                firmwareVersion = "";
                try {
                    serverListener.deviceStatusUpdated(batteryLevel, historySize, deviceMode, firmwareVersion);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
                liveDataCharacteristic = null;
                historyDataCharacteristic = null;
                commandCharacteristic = null;
                responseCharacteristic = null;
                otaDataCharacteristic = null;
                otaConfirmCharacteristic = null;
                setupComplete = false;
                abortStartup();

                Message msg = messageHandler.obtainMessage(2);
                messageHandler.sendMessage(msg);
            }

        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Asks for a 500-byte MTU; onMtuChanged continues setup without checking the
                // granted size or the status.
                gatt.requestMtu(500);

            }

        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            System.out.println("MTU CHANGED : " + mtu);

            // Services found by the earlier discovery are looked up only once MTU negotiation has
            // answered. Without the ECG service the four characteristics are not assigned, and
            // runStartupStep stops at its guard.
            BluetoothGattService ecgService = gatt.getService(UUID.fromString(SpyderHelper.serviceUUID));

            if (ecgService != null) {

                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                liveDataCharacteristic = ecgService.getCharacteristic(UUID.fromString("11223344-5566-7788-99AA-BBCCDDEEFF77"));
                historyDataCharacteristic = ecgService.getCharacteristic(UUID.fromString("22334455-6677-8899-AABB-CCDDEEFF0011"));
                commandCharacteristic = ecgService.getCharacteristic(UUID.fromString("33445566-7788-99AA-BBCC-DDEEFF001122"));
                responseCharacteristic = ecgService.getCharacteristic(UUID.fromString("44556677-8899-AABB-CCDD-EEFF00112233"));

                // The startup sequence starts here only for a bonded device; otherwise it waits
                // for another caller such as restartStartup or requestSetup.
                if (remoteDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    new Handler(Looper.getMainLooper()).post(() -> runStartupStep());
                }

            }

            // The OTA characteristics are stored whenever the OTA service exists, whether or not
            // the ECG service was found; startFirmwareUpdate needs both of them.
            BluetoothGattService otaService = gatt.getService(BleOtaConfig.spyderEcgDefault().serviceUuid);

            if (otaService != null) {

                otaConfirmCharacteristic = otaService.getCharacteristic(BleOtaConfig.spyderEcgDefault().confirmCharacteristicUuid);
                otaDataCharacteristic = otaService.getCharacteristic(BleOtaConfig.spyderEcgDefault().dataCharacteristicUuid);

            }

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {

            // Notifications are routed by characteristic UUID, compared as strings ignoring case.
            // Live and history packets go to the PacketProcessor; anything else is dropped.
            if (characteristic.getUuid().toString().equalsIgnoreCase("11223344-5566-7788-99AA-BBCCDDEEFF77")) {

                dataProcessor.submit(value, PacketProcessor.PacketType.LIVE_DATA);

            } else if (characteristic.getUuid().toString().equalsIgnoreCase("22334455-6677-8899-AABB-CCDDEEFF0011")) {

                dataProcessor.submit(value, PacketProcessor.PacketType.HISTORY_DATA);

            }

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                // This overload receives the value directly. Only reads of the response
                // characteristic are handled, and parsing is posted to the main looper.
                if (characteristic.getUuid().toString().equalsIgnoreCase("44556677-8899-AABB-CCDD-EEFF00112233")) {
                    new Handler(Looper.getMainLooper()).post(() -> handleResponse(value));
                }

            }
        }

        // Deprecated overload that delivers the value through getValue, used on platform levels
        // without the newer form; it forwards to handleResponse the same way.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (characteristic.getUuid().toString().equalsIgnoreCase("44556677-8899-AABB-CCDD-EEFF00112233")) {
                    new Handler(Looper.getMainLooper()).post(() -> handleResponse(characteristic.getValue()));
                }

            }
        }

    };

    /**
     * Moves the startup sequence one step per call. Step -1 resets the EcgBuffer log. The next
     * steps query version and mode, send time and purge commands when SpyderHelper says setup is
     * needed, enable both notifications, and send live-on and history-on. Step 8 finishes and
     * starts the status chain. Steps that write a command end by scheduling a read, and
     * handleResponse calls back here; steps with nothing to wait for recurse directly.
     */
    public void runStartupStep() {
        if (liveDataCharacteristic == null
                || historyDataCharacteristic == null
                || commandCharacteristic == null
                || responseCharacteristic == null
                || connectedGatt == null) {
            // A missing characteristic or GATT, as after a disconnect, leaves setupStep unchanged
            // and sends nothing.
            return;
        }

        if (setupStep == -1) {
            setupStep = 0;

            dataStore.resetLog();

            runStartupStep();

        } else if (setupStep == 0) {
            // Step 0 sets setupStep to 1 before the write, the value handleResponse expects
            // together with a >VER= reply.
            setupStep = 1;

            byte[] payload = ":VER?\r".getBytes(StandardCharsets.UTF_8);

            System.out.println("-- QUERY VERSION --");

            // result is the platform's status for queuing the write; it is captured now and
            // checked in the delayed post.
            int result = connectedGatt.writeCharacteristic(commandCharacteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            try {
                // After 500 ms a failed write retries this step at once. A queued write instead
                // arms the 10-second watchdog and reads the response characteristic, whose value
                // reaches handleResponse through onCharacteristicRead.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    if (result != BluetoothGatt.GATT_SUCCESS) {
                        retryStartup();
                    } else {
                        scheduleStartupRetry();
                        if (connectedGatt != null) {
                            connectedGatt.readCharacteristic(responseCharacteristic);
                        }
                    }

                }, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (setupStep == 1) {
            // Step 1 asks for the channel mode; handleResponse matches >CHMODE= while setupStep is
            // 2. Delay, retry and watchdog work as in step 0.
            setupStep = 2;

            byte[] payload = ":CHMODE?\r".getBytes(StandardCharsets.UTF_8);

            System.out.println("-- QUERY MODE --");

            int result = connectedGatt.writeCharacteristic(commandCharacteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            try {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    if (result != BluetoothGatt.GATT_SUCCESS) {
                        retryStartup();
                    } else {
                        scheduleStartupRetry();
                        if (connectedGatt != null) {
                            connectedGatt.readCharacteristic(responseCharacteristic);
                        }
                    }

                }, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (setupStep == 2) {
            // Step 2 sends ":TIME= " plus the current epoch timestamp when SpyderHelper marks the
            // device as needing setup, and otherwise recurses straight into step 3. The reply must
            // start with >OK while setupStep is 3.
            setupStep = 3;

            if (SpyderHelper.getConnectedDeviceNeedsSetup()) {

                String timestamp = "" + SpyderHelper.getNowEpochTimestamp();
                byte[] payload = (":TIME= " + timestamp + "\r").getBytes(StandardCharsets.UTF_8);

                System.out.println("-- SETTING TIME STRING :TIME= " + timestamp + "\r");

                int result = connectedGatt.writeCharacteristic(commandCharacteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                try {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (result != BluetoothGatt.GATT_SUCCESS) {
                            retryStartup();
                        } else {
                            scheduleStartupRetry();
                            if (connectedGatt != null) {
                                connectedGatt.readCharacteristic(responseCharacteristic);
                            }
                        }
                    }, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                runStartupStep();

            }

        } else if (setupStep == 3) {
            // Step 3 sends :PURGEALL under the same needs-setup condition and expects >OK while
            // setupStep is 4.
            setupStep = 4;

            if (SpyderHelper.getConnectedDeviceNeedsSetup()) {

                byte[] payload = (":PURGEALL\r").getBytes(StandardCharsets.UTF_8);
                System.out.println("-- :PURGEALL COMMAND ISSUED --");
                int result = connectedGatt.writeCharacteristic(commandCharacteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                try {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (result != BluetoothGatt.GATT_SUCCESS) {
                            retryStartup();
                        } else {
                            scheduleStartupRetry();
                            if (connectedGatt != null) {
                                connectedGatt.readCharacteristic(responseCharacteristic);
                            }
                        }
                    }, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {

                runStartupStep();

            }


        } else if (setupStep == 4) {
            // Step 4 sends no command. When setup was needed, it clears the PacketProcessor caches
            // and reports the setup as done to SpyderHelper.
            setupStep = 5;

            if (SpyderHelper.getConnectedDeviceNeedsSetup()) {

                PacketProcessor.clearCaches();
                SpyderHelper.connectedDeviceSetupDone();

            }

            runStartupStep();

        } else if (setupStep == 5) {
            // Step 5 enables notifications on the live and history characteristics, locally and on
            // the device, by writing the enable value to a descriptor of each.
            setupStep = 6;

            liveDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            connectedGatt.setCharacteristicNotification(liveDataCharacteristic, true);
            // Only the first descriptor of each characteristic is written; the loop breaks after
            // one pass.
            for (BluetoothGattDescriptor descriptor : liveDataCharacteristic.getDescriptors()) {

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                connectedGatt.writeDescriptor(descriptor);

                break;
            }

            System.out.println("- Live Notification Enabled -");
            try {
                // Blocks the calling thread for 500 ms between the two descriptor writes and again
                // before step 6. When reached through the posts in this class, that thread is the
                // main looper.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

            historyDataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            connectedGatt.setCharacteristicNotification(historyDataCharacteristic, true);
            for (BluetoothGattDescriptor descriptor : historyDataCharacteristic.getDescriptors()) {

                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                connectedGatt.writeDescriptor(descriptor);

                break;
            }

            System.out.println("- History Notification Enabled -");
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            runStartupStep();


        } else if (setupStep == 6) {
            // Step 6 sends :LIVE_ON and expects >OK while setupStep is 7; here the write also sits
            // inside the try.
            setupStep = 7;

            byte[] payload = (":LIVE_ON\r").getBytes(StandardCharsets.UTF_8);
            System.out.println("-- :LIVE_ON COMMAND ISSUED --");

            try {
                int result = connectedGatt.writeCharacteristic(commandCharacteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (result != BluetoothGatt.GATT_SUCCESS) {
                        retryStartup();
                    } else {
                        scheduleStartupRetry();
                        if (connectedGatt != null) {
                            connectedGatt.readCharacteristic(responseCharacteristic);
                        }
                    }
                }, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (setupStep == 7) {
            // Step 7 sends :HISTORY_ON and expects >OK while setupStep is 8.
            setupStep = 8;

            byte[] payload = (":HISTORY_ON\r").getBytes(StandardCharsets.UTF_8);
            System.out.println("-- :HISTORY_ON COMMAND ISSUED --");
            int result = connectedGatt.writeCharacteristic(commandCharacteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            try {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (result != BluetoothGatt.GATT_SUCCESS) {
                        retryStartup();
                    } else {
                        scheduleStartupRetry();
                        if (connectedGatt != null) {
                            connectedGatt.readCharacteristic(responseCharacteristic);
                        }
                    }
                }, 500);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (setupStep == 8) {
            // Step 8 is reached from the >OK to :HISTORY_ON. It resets the retry count and the
            // step to idle, starts the first status query and marks setup complete, which lets the
            // status timer send further queries.
            startupRetries = 0;
            setupStep = -1;

            runStatusStep();

            setupComplete = true;

            System.out.println("SETUP COMPLETED");

        }

    }

    /**
     * Each call advances statusStep and sends the next query, and handleResponse calls back when a
     * >BAT= or >HISTORY_SIZE= reply arrives. A full pass goes -1, 0, 1 (battery sent), 2 (history
     * size sent), then back to -1. The same characteristic guard as in runStartupStep returns
     * without changing statusStep.
     */
    public void runStatusStep() {
        if (liveDataCharacteristic == null
                || historyDataCharacteristic == null
                || commandCharacteristic == null
                || responseCharacteristic == null
                || connectedGatt == null) {
            return;
        }

        if (statusStep == -1) {
            statusStep = 0;

            runStatusStep();

        } else if (statusStep == 0) {
            statusStep = 1;

            queryBattery();

        } else if (statusStep == 1) {
            statusStep = 2;

            queryHistorySize();

        } else if (statusStep == 2) {
            statusStep = -1;

            System.out.println("UPDATE STATUS COMPLETED");

        }

    }

    /**
     * Sends :BAT? and, if the write was queued, reads the response characteristic 200 ms later.
     * There is no watchdog here; the chain goes on only when handleResponse sees the reply.
     */
    public void queryBattery() {

        // Runs before the guard, so even a call while disconnected drops a battery query still
        // waiting on statusHandler. Because the write itself is posted, repeated calls leave at
        // most one pending.
        statusHandler.removeCallbacksAndMessages(null);

        if (liveDataCharacteristic == null
                || historyDataCharacteristic == null
                || commandCharacteristic == null
                || responseCharacteristic == null
                || connectedGatt == null) {
            return;
        }

        statusHandler.post(() -> {
            byte[] payload = ":BAT?\r".getBytes(StandardCharsets.UTF_8);

            System.out.println("-- QUERY BATTERY --");

            int result = connectedGatt.writeCharacteristic(commandCharacteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            try {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    if (result == BluetoothGatt.GATT_SUCCESS) {
                        if (connectedGatt != null) {
                            connectedGatt.readCharacteristic(responseCharacteristic);
                        }
                    }

                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * Follows the same pattern as queryBattery, with :HISTORY_SIZE? on queryHandler; its reply
     * brings the status chain to its end.
     */
    public void queryHistorySize() {

        queryHandler.removeCallbacksAndMessages(null);

        if (liveDataCharacteristic == null
                || historyDataCharacteristic == null
                || commandCharacteristic == null
                || responseCharacteristic == null
                || connectedGatt == null) {
            return;
        }

        queryHandler.post(() -> {

            byte[] payload = ":HISTORY_SIZE?\r".getBytes(StandardCharsets.UTF_8);

            System.out.println("-- QUERY STORAGE --");

            int result = connectedGatt.writeCharacteristic(commandCharacteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            try {
                new Handler(Looper.getMainLooper()).postDelayed(() -> {

                    if (result == BluetoothGatt.GATT_SUCCESS) {
                        if (connectedGatt != null) {
                            connectedGatt.readCharacteristic(responseCharacteristic);
                        }
                    }

                }, 200);
            } catch (Exception e) {
                e.printStackTrace();
            }

        });

    }

    /**
     * Continues the startup sequence from the current setupStep when a GATT connection exists;
     * with setupStep at -1 this starts from the beginning.
     */
    public void restartStartup() {

        if (connectedGatt != null) {
            runStartupStep();
        }

    }

    /**
     * Downloads the firmware image from a fixed address. If that worked and the OTA
     * characteristics were found in onMtuChanged, hands the image to a new BleOtaManager over the
     * current GATT connection. The listener ignores every event, so progress and errors are not
     * reported from here.
     */
    public void startFirmwareUpdate() {

        byte[] binFileBytes = SpyderHelper.downloadFileAsBytes("https://updates.example/ECG_FW_260831.bin");

        if (binFileBytes != null && otaDataCharacteristic != null && otaConfirmCharacteristic != null && connectedGatt != null) {

            System.out.println("STARTED");

            otaManager = new BleOtaManager(context, BleOtaConfig.spyderEcgDefault(), connectedGatt, otaDataCharacteristic, otaConfirmCharacteristic, new BleOtaListenerAdapter() {
                @Override public void onDisconnected(boolean wasIntentionalCompletion) {}
                @Override public void onStateChanged(BleOtaState state) {}
                @Override public void onProgress(int percent, int bytesSent, int totalBytes) {
                }
                @Override public void onLog(String message) {}
                @Override public void onError(BleOtaError error) {}
                @Override public void onComplete() {}
            });

            System.out.println("STARTED2");

            otaManager.startUpdate(binFileBytes);

        }



    }

    /**
     * Forces a full startup that includes the time and purge steps. It clears the PacketProcessor
     * caches, marks the device as needing setup, resets the counters and runs from step -1. It
     * does nothing unless all characteristics and the GATT are present.
     */
    public void requestSetup() {
        if (liveDataCharacteristic != null
                && historyDataCharacteristic != null
                && commandCharacteristic != null
                && responseCharacteristic != null
                && connectedGatt != null) {

            PacketProcessor.clearCaches();

            SpyderHelper.connectedDeviceNeedsSetup();

            abortStartup();
            runStartupStep();

        }
    }

    /**
     * Repeats the current step by moving setupStep back one; runStartupStep advances it again and
     * resends the same command. Example: after :VER? setupStep is 1, a retry sets it to 0, and
     * step 0 sends :VER? again and sets it back to 1.
     */
    public void retryStartup() {

        System.out.println("Retrying Startup Sequence");

        startupRetries = startupRetries + 1;

        // The sixth retry in a sequence aborts instead: setupStep goes to -1 and the remaining
        // commands are not sent until something restarts the sequence.
        if (startupRetries > 5) {
            abortStartup();
            return;
        }

        setupStep = setupStep - 1;

        runStartupStep();

    }

    /**
     * Arms the 10-second watchdog, which runs retryStartup unless handleResponse cancels it.
     * Clearing mainHandler first keeps only one watchdog pending.
     */
    public void scheduleStartupRetry() {

        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(this::retryStartup, 10000);

    }

    /**
     * Toggles the device between modes 3 and 1, only while no startup is running. The write is
     * queued, the reply is read 200 ms later, and 200 ms after that requestSetup runs the full
     * startup again.
     */
    public void changeChannelMode() {
        if (liveDataCharacteristic != null
                && historyDataCharacteristic != null
                && commandCharacteristic != null
                && responseCharacteristic != null
                && connectedGatt != null
                && setupStep == -1) {

            // deviceMode holds the text of the last >CHMODE= reply; an empty or any other value
            // sends nothing.
            if (deviceMode.equalsIgnoreCase("3") || deviceMode.equalsIgnoreCase("1")) {

                String newMode = "3";

                if (deviceMode.equalsIgnoreCase("3")) {
                    newMode = "1";
                }

                byte[] payload = (":CHMODE=" + newMode + "\r").getBytes(StandardCharsets.UTF_8);
                System.out.println("-- CHANGE " + newMode + " CHANNEL MODE EXECUTED --");
                int result = connectedGatt.writeCharacteristic(commandCharacteristic, payload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (result == BluetoothGatt.GATT_SUCCESS) {
                        if (connectedGatt != null) {
                            connectedGatt.readCharacteristic(responseCharacteristic);
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(this::requestSetup, 200);
                    }
                }, 200);

            }

        }
    }

    /**
     * Parses one reply from the response characteristic and drives both state machines. During
     * startup (setupStep >= 0) it cancels the watchdog, then advances on the reply expected for
     * the step or retries. Outside startup, a >CHMODE= reply updates the mode and restarts the
     * sequence. While a status pass runs, >BAT= and >HISTORY_SIZE= replies update the status and
     * continue the chain.
     */
    public void handleResponse(byte[] value) {

        // keep everything before the first carriage return
        ArrayList<Byte> responseBytes = new ArrayList<>();
        int reachedEnd = 0;

        // Bytes from the first carriage return (13) on are dropped; for example ">OK\r\n" yields
        // ">OK".
        for (byte b : value) {
            if (b == 13) {
                reachedEnd = 1;
            }
            if (reachedEnd == 0) {
                responseBytes.add(b);
            }
        }

        String response = new String(SpyderHelper.convertListToByteArray(responseBytes), StandardCharsets.UTF_8);

        System.out.println("RESPONSE utf8: ".concat(response));

        // A blank reply skips all parsing; during startup it falls to the last branch and retries
        // the step at once.
        if (!response.trim().equalsIgnoreCase("")) {

            if (setupStep >= 0) {

                // Any non-blank reply during startup cancels the watchdog, whether or not it is
                // the expected one.
                mainHandler.removeCallbacksAndMessages(null);

                // replaceAll removes every >VER= occurrence, leaving the version text. A changed
                // version is pushed to the listener, and the sequence moves on to the mode query.
                if (setupStep == 1 && response.startsWith(">VER=")) {

                    System.out.println("FIRMWARE VERSION: " + response.replaceAll(">VER=", ""));
                    String version = response.replaceAll(">VER=", "");

                    if (!firmwareVersion.equalsIgnoreCase(version)) {
                        firmwareVersion = version;
                        try {
                            serverListener.deviceStatusUpdated(batteryLevel, historySize, deviceMode, version);
                        } catch (RemoteException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    runStartupStep();

                } else if (setupStep == 2 && response.startsWith(">CHMODE=")) {

                    System.out.println("DEVICE MODE: " + response.replaceAll(">CHMODE=", ""));
                    String mode = response.replaceAll(">CHMODE=", "");

                    // Example: with channelMode 2, a reply ">CHMODE=3" sets channelMode to 1 and
                    // clears the PacketProcessor caches. With channelMode already 1, the same
                    // reply changes nothing.
                    if (channelMode == 2 && mode.trim().equalsIgnoreCase("3")) {
                        channelMode = 1;
                        PacketProcessor.clearCaches();
                    } else if (channelMode == 1 && mode.trim().equalsIgnoreCase("1")) {
                        channelMode = 2;
                        PacketProcessor.clearCaches();
                    }

                    // deviceMode stores the untrimmed text, while the mode tests above trim it.
                    if (!deviceMode.equalsIgnoreCase(mode)) {
                        deviceMode = mode;
                        try {
                            serverListener.deviceStatusUpdated(batteryLevel, historySize, mode, firmwareVersion);
                        } catch (RemoteException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    runStartupStep();

                } else {

                    // Steps 3, 4, 7 and 8 are the values held after :TIME=, :PURGEALL, :LIVE_ON
                    // and :HISTORY_ON, so >OK at any of them continues the sequence; any other
                    // reply counts as a failure and retries the step.
                    if ((setupStep == 3 || setupStep == 4 || setupStep == 7 || setupStep == 8) && response.startsWith(">OK")) {
                        runStartupStep();
                    } else {
                        retryStartup();
                    }

                }

            } else if (response.startsWith(">CHMODE=")) {

                // Outside startup, a mode reply updates deviceMode without touching channelMode.
                // It then calls runStartupStep, which, with setupStep at -1, runs the whole
                // sequence again from its start.
                System.out.println("DEVICE MODE (nonstartup): " + response.replaceAll(">CHMODE=", ""));
                String mode = response.replaceAll(">CHMODE=", "");

                if (!deviceMode.equalsIgnoreCase(mode)) {
                    deviceMode = mode;
                    try {
                        serverListener.deviceStatusUpdated(batteryLevel, historySize, mode, firmwareVersion);
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                }

                runStartupStep();

            }

            // Status replies are checked after the startup branch and only while a status pass is
            // active; a reply with another prefix leaves the chain waiting.
            if (statusStep >= 0) {

                if (response.startsWith(">BAT=")) {

                    // The text after >BAT= must split into at least two parts on commas, and only
                    // the first part is used: ">BAT=42,x" gives 42. ">BAT=42" and ">BAT=42," yield
                    // one part and are ignored, but still continue the chain. A non-numeric first
                    // part throws NumberFormatException out of this method.
                    String[] parts = response.replaceAll(">BAT=", "").split("\\,");

                    if (parts.length > 1) {

                        int level = Integer.parseInt(parts[0]);
                        System.out.println("BATTERY LEVEL : " + level);

                        if (batteryLevel != level) {
                            batteryLevel = level;

                            // At 5 or below, the low-battery notification is shown once; only
                            // resetting lowBatteryNotified on disconnect, reconnect or shutdown
                            // allows another.
                            if (level <= 5 && !lowBatteryNotified) {
                                lowBatteryNotified = true;
                                SpyderHelper.showNotification(SpyderHelper.NOTIF_DEVICE_LOW_POWER, context);
                            }

                            try {
                                serverListener.deviceStatusUpdated(batteryLevel, historySize, deviceMode, firmwareVersion);
                            } catch (RemoteException e) {
                                throw new RuntimeException(e);
                            }
                        }

                    }

                    runStatusStep();

                } else if (response.startsWith(">HISTORY_SIZE=")) {

                    // Parsed like the battery reply: the number before the first comma, ignored
                    // when there is no second part. The chain then moves statusStep from 2 back to
                    // -1.
                    String[] parts = response.replaceAll(">HISTORY_SIZE=", "").split("\\,");

                    if (parts.length > 1) {

                        int size = Integer.parseInt(parts[0]);
                        System.out.println("HISTORY LEVEL : " + size);

                        if (historySize != size) {
                            historySize = size;
                            try {
                                serverListener.deviceStatusUpdated(batteryLevel, size, deviceMode, firmwareVersion);
                            } catch (RemoteException e) {
                                throw new RuntimeException(e);
                            }
                        }

                    }

                    runStatusStep();

                }

            }

        } else if (setupStep >= 0) {

            // Empty reply during startup: the watchdog is cancelled and the step is retried at
            // once, without waiting 10 seconds.
            mainHandler.removeCallbacksAndMessages(null);
            retryStartup();

        }

    }

    /**
     * Connects once. LE or dual-mode devices get a GATT connection that continues in gattCallback;
     * other types go through connectSocket, which keeps this thread in its read loop. Afterwards
     * the one-minute status timer is restarted unless a stop was requested.
     */
    @Override
    public void run() {



        // Message 0 with obj false is sent before any attempt; connectSocket later sends another
        // message 0 carrying the socket's connected flag.
        Message msg = messageHandler.obtainMessage(0, false);
        messageHandler.sendMessage(msg);


        // Discovery is cancelled first, since an active scan slows connection setup.
        bluetoothAdapter.cancelDiscovery();

        if(stopRequested) {

            return;
        }

        //establish a connection
        try {

            if(device.getMacAddress() == null) throw new Exception("No bluetooth connection from any device.");

            if(stopRequested) {
                return;
            }

            remoteDevice = bluetoothAdapter.getRemoteDevice(device.getMacAddress());

            if (remoteDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL || remoteDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {

                // A GATT left in the static field by an earlier connection is disconnected and
                // closed before the new one replaces it.
                if(connectedGatt != null) {

                    connectedGatt.disconnect();
                    connectedGatt.close();

                    connectedGatt = null;

                }

                // Status is cleared and reported as unknown (-1, -1, empty mode and version)
                // before connecting, so the listener stops showing the previous connection's
                // values.
                batteryLevel = -1;
                historySize = -1;
                leadOffState = -1;
                lowBatteryNotified = false;
                deviceMode = "";
                firmwareVersion = "";
                setupComplete = false;

                try {
                    serverListener.deviceStatusUpdated(-1, -1, "", "");
                } catch (RemoteException e1) {
                    throw new RuntimeException(e1);
                }

                // autoConnect true makes the platform wait for the device and connect when it
                // becomes available, rather than trying once.
                connectedGatt = remoteDevice.connectGatt(context, true, gattCallback);

            } else {

                connectSocket();

            }

        } catch (Exception e) {

            if(stopRequested) {
                return ;
            }

            Message msg2 = messageHandler.obtainMessage(2);
            messageHandler.sendMessage(msg2);

            return;

        }

        if(stopRequested) {
            return;
        }

        // Only one status timer exists across instances; the static reference is cancelled and
        // purged before a new one is scheduled.
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer.purge();
            statusTimer = null;
        }

        statusTimer = new Timer();
        // Fires at once and then every 60 seconds on the timer's own thread; runStatusStep is
        // posted to the main looper, where the GATT callbacks' work also runs.
        statusTimer.schedule(new TimerTask() {

                         @Override
                         public void run() {

                             // Every tick first submits a CLEANUP_DATA job with no payload to the
                             // PacketProcessor, whether or not setup has completed.
                             dataProcessor.submit(null, PacketProcessor.PacketType.CLEANUP_DATA);

                             if(setupComplete) {

                                 // When not recording, status is queried every minute. When
                                 // recording, statusTicks counts minutes and a query runs on every
                                 // 15th tick; the count restarts whenever a tick finds recording
                                 // stopped.
                                 if (!dataStore.isRecording()) {
                                     statusTicks = 0;
                                     new Handler(Looper.getMainLooper()).post(() -> runStatusStep());
                                 } else {
                                     statusTicks = statusTicks + 1;

                                     if (statusTicks >= 15) {
                                         statusTicks = 0;
                                         new Handler(Looper.getMainLooper()).post(() -> runStatusStep());
                                     }
                                 }

                             }

                         }

        }, 0, 1000 * 60);


    }

    /**
     * Opens an RFCOMM socket to the device, falling back to a reflective channel-1 socket when the
     * service-record connect throws. Then it reads framed packets on the calling thread without
     * end. Each valid frame is stored, decoded and passed on. The method returns only on a stop,
     * on a failed connection (logged, then message 2) or after too many read errors.
     */
    public void connectSocket() {

        // This one Message is sent either with obj set to the socket's connected flag or, on
        // failure, with false.
        Message msg = messageHandler.obtainMessage(0);
        UUID sppUuid = UUID.fromString(rfcommUuid);
        bluetoothAdapter.cancelDiscovery();

        if(stopRequested) {

            return;
        }

        //establish a connection
        try {

            if(device.getMacAddress() == null) throw new Exception("No bluetooth connection from any device.");

            if(stopRequested) {

                return;
            }

            remoteDevice = bluetoothAdapter.getRemoteDevice(device.getMacAddress());

            try {

                // connect blocks until it succeeds or throws; the poll below then waits up to
                // three more times 300 ms while isConnected is still false.
                socket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
                socket.connect();

                int attempts = 0;
                while(!socket.isConnected() && attempts++ < 3){

                    try {

                        if(stopRequested) {
                            return;
                        }
                        Thread.sleep(300);
                    } catch (Exception e) { }
                }


            } catch (IOException e) {

                try{

                    Log.e("", "trying fallback...");

                    if(stopRequested) {
                        return;
                    }
                    // Fallback: calls the hidden createRfcommSocket(int) method through reflection
                    // for channel 1; any failure here is logged and rethrown to the outer catch.
                    socket = (BluetoothSocket)remoteDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class}).invoke(remoteDevice,1);

                    socket.connect();

                    int attempts = 0;
                    while(!socket.isConnected() && attempts++ < 3){

                        try {

                            if(stopRequested) {
                                return;
                            }
                            Thread.sleep(300);
                        } catch (Exception e2) { }
                    }



                } catch (Exception e2) {

                    Log.e("", "Couldn't establish Bluetooth connection!");
                    throw e2;

                }

            }

            if(stopRequested) {
                return;
            }


            // Reports the connected flag as message 0, then wraps the socket input in a 32-byte
            // BufferedInputStream for the frame reads.
            msg.obj = socket.isConnected();
            messageHandler.sendMessage(msg);

            //get and set up local vars
            inputStream = new BufferedInputStream(socket.getInputStream(),32);


        } catch (Exception e) {

            if(stopRequested) {
                return;
            }
            msg.obj = false;
            messageHandler.sendMessage(msg);

            FileLogger.writeLog("BluetoothConnectionFail:"+e,context);

            try {
                if(socket != null){
                    socket.close();
                }

            } catch (IOException e1) { }

            msg = messageHandler.obtainMessage(2);
            messageHandler.sendMessage(msg);

            return;

        }

        if(stopRequested) {
            return;
        }

        msg = messageHandler.obtainMessage(1);
        messageHandler.sendMessage(msg);

        frameCount = 0;

        if(stopRequested) {
            return;
        }

        //start reading

        Log.d("READTHRAD", "\n" + this.getId()
                + "\n" + this.getName()
                + "\n" + this.getPriority()
                + "\n" + this.getState());

        // Each pass checks the stop flag, then scans for one frame: 0xFF 0xFF 0x10, a length byte
        // n, n payload bytes and one checksum byte. A byte that breaks the header is dropped, and
        // the next pass scans again from there.
        while (true) {

            if(lastReadTime != null)
                Log.d("READTHREAD", "Loop delay: " + (new Date().getTime() - lastReadTime.getTime()) + "ms");

            lastReadTime = new Date();

            // Each pass reports 7 to the listener when LogUploader.isOnline is true and 6
            // otherwise; errors there are printed and ignored.
            try {
                serverListener.notifyCallState(LogUploader.isOnline(context)?7:6);
            } catch (Exception e){e.printStackTrace();}


            try {

                if(!stopRequested){

                    int packetType = inputStream.read() & 0xFF;

                    //make sure it's the beginning of a data point packet
                    if(packetType == 0xFF)
                    {

                        packetType = inputStream.read() & 0xFF;
                        if(packetType == 0xFF)
                        {
                            packetType = inputStream.read() & 0xFF;
                            if(packetType == 0x10)
                            {
                                //header has been read, get data length

                                packetType = inputStream.read() & 0xFF;

                                //read the data and checksum
                                readBuffer = new byte[packetType+1];
                                // Reads the n + 1 remaining bytes in chunks, sleeping 100 ms
                                // before each read; amountLeft shrinks as offset grows. Example: n
                                // = 40 needs 41 bytes, and after a 30-byte read offset is 30 and
                                // amountLeft is 11.
                                int readResult, offset = 0, amountLeft = packetType+1;


                                while(offset < readBuffer.length){

                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    readResult = inputStream.read(readBuffer, offset, amountLeft);

                                    if(readResult > 0){

                                        offset+=readResult;
                                        amountLeft = (packetType+1) - offset;
                                    }

                                }

                                //data and checksum have been read, lets check for validity
                                int checksum = 16 ^ (readBuffer.length-1);

                                // A valid checksum byte makes the XOR of 0x10, the length byte and
                                // all payload bytes cancel to 0. Example: n = 2 with payload 0x05
                                // 0x07 needs checksum 0x10 ^ 0x02 ^ 0x05 ^ 0x07 = 0x10.
                                for(byte aByte : readBuffer){ checksum ^= aByte; }

                                if(checksum == 0 && readBuffer.length != 0) {

                                    // frameCount 0 starts a new file: the previous channel and
                                    // stream are closed, a new timestamped path in tempUpdateDat
                                    // is chosen, and the EcgBuffer log is reset.
                                    if(frameCount == 0){

                                        if(fileChannel != null){
                                            fileChannel.close();
                                            fileChannel = null;
                                        }

                                        if(fileOutputStream != null){
                                            fileOutputStream.close();
                                            fileOutputStream = null;
                                        }

                                        if(currentFile != null){
                                            currentFile = null;
                                        }

                                        currentFile = newDataFile();

                                        FileLogger.writeLog("Create file:"+currentFile.getName(),context);

                                        dataStore.resetLog();

                                        try {
                                            fileOutputStream = new FileOutputStream(currentFile);
                                            fileChannel = fileOutputStream.getChannel();
                                        } catch (FileNotFoundException e) {
                                            FileLogger.writeLog("create dat file:"+e,context);

                                            // If the file cannot be opened, message 40 is sent and
                                            // fileChannel stays null, so the write below throws
                                            // and the read loop's exception handling takes over.
                                            msg = messageHandler.obtainMessage(40);
                                            messageHandler.sendMessage(msg);
                                        }

                                    }

                                    //save to local storage
                                    ByteBuffer byteBuffer = ByteBuffer.wrap(readBuffer,0,readBuffer.length-1);

                                    // Only the payload is stored, without the checksum byte, and
                                    // force(true) flushes data and metadata to disk after every
                                    // frame.
                                    int numWritten = fileChannel.write(byteBuffer);
                                    fileChannel.force(true);


                                    // A short write logs an error and resets frameCount so the
                                    // next valid frame starts a new file; the frame is not
                                    // decoded.
                                    if(numWritten == readBuffer.length-1){

                                        frameCount++;
                                        retryCount = 0;

                                        int[] decodedData = decodeSamples(readBuffer);

                                        // When the EcgBuffer reports ready, the session is tagged
                                        // with the current file name and frameCount * 50 (frame 3
                                        // gives "150"). This frame's samples also get one extra
                                        // trailing value, 888888, before they are offered.
                                        if(dataStore.isReady()) {

                                            dataStore.setReady(false);
                                            dataStore.setSessionId(currentFile.getName());
                                            dataStore.setSessionExtra("" + frameCount * 50);


                                        int[] ecgData = new int[decodedData.length + 1];

                                        for(int i=0; i<decodedData.length; i++) {

                                            ecgData[i] = decodedData[i];

                                        }

                                        ecgData[ecgData.length - 1] = 888888;

                                        decodedData = ecgData;

                                        }

                                        // After 300 frames the file is closed and passed on, and
                                        // frameCount returns to 0 so the next frame opens a new
                                        // file.
                                        if(frameCount == framesPerFile) {
                                            frameCount = 0;
                                            fileChannel.close();
                                            fileChannel = null;
                                            fileOutputStream.close();
                                            fileOutputStream = null;

                                            // With getIsMarker() == 1, finished files stay in
                                            // tempUpdateDat until at least getUpdateOffset() + 2
                                            // of them exist; then only the oldest is copied to
                                            // UpdateDat and deleted. Example: an offset of 3 moves
                                            // one file each time five or more are present.
                                            if(this.systemParams.getIsMarker()==1){
                                                File tempDir = new File(StoragePaths.getBasePath(context)+"tempUpdateDat//");
                                                File[] tempFiles = tempDir.listFiles();
                                                // if the number of temp dat files reaches the update offset, move the oldest to the update folder
                                                if(tempFiles.length>=this.systemParams.getUpdateOffset()+2){
                                                    File oldestFile = tempFiles[findOldestFileIndex(tempDir.listFiles())];
                                                    SpyderUtils.copyFile(oldestFile,new File(StoragePaths.getBasePath(context)+"UpdateDat//" + oldestFile.getName()),context);
                                                    oldestFile.delete();
                                                }
                                            }else{
                                                // Without markers, the finished file itself is
                                                // copied to UpdateDat and deleted from the temporary
                                                // folder.
                                                SpyderUtils.copyFile(currentFile,new File(StoragePaths.getBasePath(context)+"UpdateDat//" + currentFile.getName()),context);
                                                currentFile.delete();
                                            }

                                            // A non-empty EcgBuffer log is written as JSON text to
                                            // a .mrk file in UpdateDat, named after the session id
                                            // up to its first dot; session "abc.dat2" gives
                                            // "abc.mrk".
                                            JSONArray logArray = dataStore.getLog();

                                            if(logArray != null) {

                                                if(logArray.length() > 0){

                                                    String[] sessionInfo = dataStore.getSessionInfo();

                                                    String[] nameParts = sessionInfo[0].split("\\.");

                                                    File markerFile = new File(StoragePaths.getBasePath(context) + "UpdateDat//" + (nameParts[0]) + ".mrk");
                                                    FileOutputStream markerStream = new FileOutputStream(markerFile);
                                                    try {
                                                        ByteBuffer logBytes = ByteBuffer.wrap(logArray.toString().getBytes());
                                                        FileChannel markerChannel = markerStream.getChannel();

                                                        markerChannel.write(logBytes);
                                                        markerChannel.force(true);
                                                        markerChannel.close();
                                                    } finally {
                                                        markerStream.close();
                                                    }

                                                }

                                            }


                                        }

                                        // The decoded samples go to the EcgBuffer and a copy goes
                                        // to the listener; in a tagged frame the array is one
                                        // longer than the usual 25.
                                        dataStore.offerSamples(decodedData,null,null);

                                        serverListener.receivedEcgData(decodedData.clone());

                                        readBuffer = null;

                                    } else {

                                        FileLogger.writeLog("Write dat file error : ifCount:"+frameCount+". FileName:"+currentFile.getName(),context);

                                        frameCount = 0;

                                    }



                                } else {

                                    // A checksum mismatch drops the frame and resets frameCount,
                                    // so the next good frame starts a new file.
                                    frameCount = 0;
                                    FileLogger.writeLog("File Check Fail",context);
                                    readBuffer = null;

                                }

                            }
                        }

                    }

                }
                else {

                    // On a stop request, the socket, stream and file are closed and the thread
                    // ends; the partly filled file keeps what was written.
                    try {
                        if(socket != null){
                            socket.close();
                        }

                        if(inputStream != null){
                            inputStream.close();
                        }

                        if(fileChannel != null){
                            fileChannel.close();
                        }

                        if(fileOutputStream != null) {
                            fileOutputStream.close();
                        }

                    } catch (IOException e1) {

                        e1.printStackTrace();

                    }

                    return;
                }

            } catch (Exception e) {

                // Any exception in a pass deletes the current partial file, closes its channel and
                // stream, and resets frameCount so the next good frame starts a new file.
                if(currentFile==null){
                    FileLogger.writeLog("ReadThread error [seedfile is null]"+e,context);
                }else{
                    FileLogger.writeLog("ReadThread error "+ currentFile.getName()+":"+e,context);
                }

                frameCount = 0;
                if(currentFile != null) {
                    if (currentFile.exists()) {
                        currentFile.delete();
                    }
                }

                try {

                    // The socket and its stream are closed only once retries are used up; earlier
                    // failures keep them open and try again after a one-second pause.
                    if (inputStream != null && retryCount > maxRetries) {
                        inputStream.close();
                    }

                    if (socket != null && retryCount > maxRetries) {
                        socket.close();
                    }

                    if (fileChannel != null) {
                        fileChannel.close();
                    }

                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }catch (IOException ee){
                    FileLogger.writeLog("File colse :"+ee,context);
                }

                if(retryCount <= maxRetries) {

                    retryCount++;

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }

                } else {

                    // Final failure: the counters reset, message 2 is sent and the thread ends.
                    frameCount = 0;
                    retryCount = 0;
                    msg = messageHandler.obtainMessage(2);
                    messageHandler.sendMessage(msg);

                    return;

                }

            }

        }

    }

    /**
     * Builds the path only; the file is created when FileOutputStream opens it. The name is the
     * device name, an underscore, a yyyyMMddHHmmss timestamp and .dat2, the layout
     * findOldestFileIndex parses.
     */
    public File newDataFile() {

        String fName = device.getDeviceName() + "_" + SpyderUtils.formatTimestamp("yyyyMMddHHmmss") + ".dat2";
        return(new File(StoragePaths.getBasePath(context)+ "tempUpdateDat//" + fName));

    }

    /**
     * Returns the index of the file whose name has the smallest number between its last underscore
     * and its last dot. The timestamp has a fixed width, so numeric order is time order:
     * dev_1005.dat2 beats dev_1010.dat2. An empty array returns 0, and a name without that layout
     * throws.
     */
    protected int findOldestFileIndex(File[] files){

        long oldestTime = 0;
        int oldestIndex = 0;

        for (int i=0; i<files.length; i++){
            int start = files[i].getName().lastIndexOf('_');
            int end = files[i].getName().lastIndexOf('.');
            long currentVal = Long.parseLong(files[i].getName().substring(start+1,end));

            // oldestTime 0 doubles as "nothing seen yet", so the first file always becomes the
            // first candidate.
            if(oldestTime == 0 || currentVal < oldestTime){
                oldestIndex = i;
                oldestTime = currentVal;
            }

        }

        return oldestIndex;
    }

    // Decodes a nibble-coded, delta-compressed packet; every second sample is kept.
    private int[] decodeSamples(byte[] packet){
        // The result always has 25 slots, and unused ones stay 0. Only even-numbered decoded
        // samples are kept, so a packet that yields 50 samples fills all 25.
        int[] samples = new int[25];

        // A packet whose first byte lacks both top bits is not decoded and returns 25 zeros.
        if((packet[0] & 0xC0) == 0xC0) {

            // lowNibble says which half of packet[byteIndex] is decoded next (0 high, 1 low).
            // delta keeps the latest delta for run codes to repeat and starts at 0. lastCodeBits
            // records the size of the latest code for the early exit below.
            int lowNibble = 0;
            int sampleCounter = 0;
            int outIndex = 0;
            int lastSample = 0;
            short delta = 0;
            int lastCodeBits = 0;

            // The last byte is the frame's checksum and is left out of the outer loop.
            for(int byteIndex = 0; byteIndex < packet.length - 1; byteIndex++) {

                byte current = packet[byteIndex];
                // Splits the byte into its high and low nibble. A code can start at either nibble
                // and spill into the next byte, so each branch sets lowNibble for where the next
                // code begins.
                byte[] nibbles = {(byte)(current >> 4 & 0x0F), (byte)(current & 0x0F)};

                // At most two passes per byte, one per nibble; decoding stops once 50 samples are
                // produced and the next code would start at a low nibble.
                for(int pass = 0; pass < 2 && (sampleCounter != 50 || lowNibble != 1); pass++) {

                    double ratio = 0.0;
                    short value;

                    if(lowNibble != 0) {

                        byte nibble = nibbles[1];

                        // Low-nibble codes: 0–7 except 4 is a 4-bit delta, 4 starts a run, 8–11 is
                        // an 8-bit delta spanning into the next byte, and 12–15 is a 12-bit
                        // absolute value.
                        if((nibble & 0x0C) != 0x0C) {

                            if((nibble & 0x08) == 0x08) {

                                // 8-bit delta spanning into the next byte
                                int nextIndex = byteIndex + 1;
                                if(nextIndex < packet.length) {
                                    // The code is this low nibble followed by the high nibble of
                                    // the next byte; low 0x9 and next byte 0x4B give 0x94 = 148.
                                    short code = (short)((((nibble & 0x0F) << 4) | (packet[nextIndex] >> 4 & 0x0F)) & 0xFF);
                                    // Codes 132–159 give deltas +4 to +31 (148 & 0x3F = 20); codes
                                    // 161–188 are sign-extended to −31 to −4; any other code keeps
                                    // the previous delta.
                                    if(code >= 132 && code <= 159) {
                                        delta = (short)(code & 0x3F);
                                    }
                                    if(code >= 161 && code <= 188) {
                                        delta = (short)(code | 0xFFC0);
                                    }
                                    short next = (short)(lastSample + delta);
                                    // Only even sample indices are stored, and outIndex stops at
                                    // the 25-slot limit.
                                    if(sampleCounter % 2 == 0 && storeSamples && outIndex < samples.length) {
                                        samples[outIndex] = next;
                                        outIndex++;
                                    }
                                    sampleCounter++;
                                    lastCodeBits = 8;
                                    lastSample = next;
                                    // The code ended in the next byte's high nibble, so after the
                                    // outer loop advances, decoding resumes at that byte's low
                                    // nibble.
                                    lowNibble = 1;
                                }
                                break;
                            }

                            // Low-nibble 4-bit delta: 0–3 mean +0 to +3, and 5, 6 and 7 are
                            // sign-extended to −3, −2 and −1. The next code starts at the
                            // following byte's high nibble.
                            if(nibble != 0x04) {

                                if((nibble | 0x07) != 0x07) {
                                    continue;
                                }

                                if(byteIndex == packet.length - 1 && nibble == 0) {
                                    break;
                                }

                                // 4-bit delta
                                if(nibble >= 0 && nibble <= 3) {
                                    delta = nibble;
                                }
                                if(nibble >= 5 && nibble <= 7) {
                                    delta = (short)(0xFFFC | nibble);
                                }
                                value = (short)(lastSample + delta);
                                if(sampleCounter % 2 == 0 && storeSamples && outIndex < samples.length) {
                                    samples[outIndex] = value;
                                    outIndex++;
                                }
                                lowNibble = 0;
                                lastCodeBits = 4;
                                sampleCounter++;
                                lastSample = value;
                                break;
                            }

                            // run of repeated deltas with a slope correction
                            int nextIndex = byteIndex + 2;
                            // Run code at the low nibble: the next byte's high nibble is a signed
                            // slope, and its low nibble plus the high nibble of the byte after
                            // form the 8-bit count.
                            if(nextIndex >= packet.length) {
                                break;
                            }
                            byteIndex++;
                            byte countByte = packet[byteIndex];
                            short count = (short)(((countByte & 0x0F) << 4) | (packet[nextIndex] >> 4 & 0x0F));
                            short slope = (short)(countByte >> 4 & 0x0F);
                            // The slope is a 4-bit two's complement value, so 0xE becomes −2.
                            if((slope & 8) == 8) {
                                slope |= 0xFFF0;
                            }
                            if(slope != 0) {
                                // ratio is the number of steps between slope corrections; with
                                // slope 0 it stays 0, which no step matches, so the run just
                                // repeats delta.
                                ratio = count * 1.0 / slope;
                            }
                            int slopeAbs = Math.abs(slope);
                            double threshold = 1.0;
                            int slopeStep = 1;
                            // Each step adds the latest delta. At steps (int)|ratio|,
                            // (int)|2·ratio| and so on, one unit in the slope's direction is added
                            // as well, up to |slope| times. Example: last sample 100, delta 1,
                            // count 6, slope 2 gives ratio 3 and samples 101, 102, 104, 105, 106,
                            // 108.
                            for(int step = 1; step <= count; step++) {
                                lastSample = (short)(lastSample + delta);
                                double limit;
                                if(threshold == 1.0) {
                                    limit = Math.abs(ratio);
                                } else {
                                    limit = Math.abs(threshold);
                                }
                                if((int)limit == step && slopeStep <= slopeAbs) {
                                    slopeStep++;
                                    if(slope < 0) {
                                        lastSample--;
                                        lastSample = (short)lastSample;
                                    } else if(slope > 0) {
                                        lastSample++;
                                        lastSample = (short)lastSample;
                                    }
                                    threshold = ratio * slopeStep;
                                }
                                if(sampleCounter % 2 == 0 && storeSamples && outIndex < samples.length) {
                                    samples[outIndex] = lastSample;
                                    outIndex++;
                                }
                                sampleCounter++;
                            }
                            // After the run, decoding resumes at the low nibble of the byte whose
                            // high nibble ended the count.
                            lowNibble = 1;
                            lastCodeBits = 16;
                            break;
                        }

                        // 12-bit absolute sample
                        int nextIndex = byteIndex + 1;
                        if(nextIndex >= packet.length) {
                            break;
                        }
                        // 12-bit absolute value from the low nibble: this nibble and the whole
                        // next byte, masked to 10 bits by 0x3FF. Low nibble 0xD and next byte 0x2A
                        // give 0xD2A & 0x3FF = 0x12A = 298.
                        short absolute = (short)((((nibble & 0x0F) << 8) | packet[nextIndex] & 0xFF) & 0x3FF);
                        if(sampleCounter % 2 == 0 && storeSamples && outIndex < samples.length) {
                            samples[outIndex] = absolute;
                            outIndex++;
                        }
                        sampleCounter++;
                        lastSample = absolute;
                        // Skips the consumed byte; the shared lowNibble = 0 below makes the next
                        // code start at the high nibble of the byte after it.
                        byteIndex = nextIndex;
                        lastCodeBits = 12;

                    } else {

                        // High-nibble codes: 12–15 is a 12-bit absolute value and 4 is a run.
                        // Other values 0–7 are a 4-bit delta, followed by the same byte's low
                        // nibble. 8–11 is an 8-bit delta using the whole byte.
                        byte nibble = nibbles[0];

                        if((nibble & 0x0C) == 0x0C) {

                            // 12-bit absolute sample
                            int nextIndex = byteIndex + 1;
                            if(nextIndex >= packet.length) {
                                break;
                            }
                            short high = (short)((packet[byteIndex] & 0xFF) << 4);
                            // The value is the whole current byte and the next byte's high nibble,
                            // masked to 10 bits. Bytes 0xC1 0x23 give 0xC12 & 0x3FF = 0x012 = 18,
                            // and decoding continues at the next byte's low nibble.
                            value = (short)(((packet[nextIndex] >> 4 & 0x0F) | high) & 0x3FF);
                            if(sampleCounter % 2 == 0 && storeSamples && outIndex < samples.length) {
                                samples[outIndex] = value;
                                outIndex++;
                            }
                            lowNibble = 1;
                            lastCodeBits = 12;
                            sampleCounter++;
                            lastSample = value;
                            break;
                        }

                        if(nibble == 0x04) {

                            // run of repeated deltas with a slope correction
                            int nextIndex = byteIndex + 1;
                            if(nextIndex >= packet.length) {
                                break;
                            }
                            byte countByte = packet[nextIndex];
                            // Run at the high nibble: this byte's low nibble is the signed slope,
                            // and the whole next byte is the count, 0–255. Decoding resumes at the
                            // high nibble of the byte after that.
                            short count = (short)((countByte & 0x0F) | ((countByte >> 4 & 0x0F) << 4));
                            short slope = (short)(packet[byteIndex] & 0x0F);
                            if((slope & 8) == 8) {
                                slope |= 0xFFF0;
                            }
                            if(slope != 0) {
                                ratio = count * 1.0 / slope;
                            }
                            int slopeAbs = Math.abs(slope);
                            double threshold = 1.0;
                            int slopeStep = 1;
                            for(int step = 1; step <= count; step++) {
                                lastSample = (short)(lastSample + delta);
                                double limit;
                                if(threshold == 1.0) {
                                    limit = Math.abs(ratio);
                                } else {
                                    limit = Math.abs(threshold);
                                }
                                if((int)limit == step && slopeStep <= slopeAbs) {
                                    slopeStep++;
                                    if(slope < 0) {
                                        lastSample--;
                                        lastSample = (short)lastSample;
                                    } else if(slope > 0) {
                                        lastSample++;
                                        lastSample = (short)lastSample;
                                    }
                                    threshold = ratio * slopeStep;
                                }
                                if(sampleCounter % 2 == 0 && storeSamples && outIndex < samples.length) {
                                    samples[outIndex] = lastSample;
                                    outIndex++;
                                }
                                sampleCounter++;
                            }
                            byteIndex = nextIndex;
                            lowNibble = 0;
                            lastCodeBits = 16;
                            break;
                        }

                        if((nibble & 0x08) != 0x08) {

                            // 4-bit delta
                            if((nibble | 0x07) == 0x07) {
                                // 4-bit delta from the high nibble, with the same mapping as at
                                // the low nibble; continue moves to the second pass, which decodes
                                // this byte's low nibble.
                                if(nibble >= 0 && nibble <= 3) {
                                    delta = nibble;
                                }
                                if(nibble >= 5 && nibble <= 7) {
                                    delta = (short)(0xFFFC | nibble);
                                }
                                short next = (short)(lastSample + delta);
                                if(sampleCounter % 2 == 0 && storeSamples && outIndex < samples.length) {
                                    samples[outIndex] = next;
                                    outIndex++;
                                }
                                sampleCounter++;
                                lastSample = next;
                                lastCodeBits = 4;
                                lowNibble = 1;
                            }
                            continue;
                        }

                        // 8-bit delta within the current byte
                        short code = (short)(((nibble << 4) | nibbles[1]) & 0xFF);
                        // 8-bit delta made of both nibbles of this byte, with the same ranges as
                        // the spanning form; 0xA1 gives −31.
                        if(code >= 132 && code <= 159) {
                            delta = (short)(code & 0x3F);
                        }
                        if(code >= 161 && code <= 188) {
                            delta = (short)(code | 0xFFC0);
                        }
                        short next = (short)(lastSample + delta);
                        if(sampleCounter % 2 == 0 && storeSamples && outIndex < samples.length) {
                            samples[outIndex] = next;
                            outIndex++;
                        }
                        sampleCounter++;
                        lastSample = next;
                        lastCodeBits = 8;

                    }

                    // Reached after a high-nibble 8-bit delta or a low-nibble absolute value; both
                    // leave the next code at the high nibble of the next byte.
                    lowNibble = 0;
                    break;

                }

                // Returns once a multi-byte code has moved byteIndex onto the packet's last byte,
                // as a high-nibble run does when its count byte is that last byte.
                if(lowNibble == 1 && lastCodeBits == 12 && byteIndex == packet.length - 1 || lowNibble == 0 && lastCodeBits == 16 && byteIndex == packet.length - 1) {
                    return samples;
                }

            }

        }

        return samples;

    }

    /**
     * Stops the connection from any thread. It sets the stop flag polled by the socket loop,
     * cancels the shared status timer, closes the GATT, reports unknown status, drops the
     * characteristics and resets the startup counters. Everything runs under connectionLock, and
     * the lock is released before a listener failure is rethrown.
     */
    public void shutdown(){

        System.out.println("EXIT THREAD2");

        connectionLock.lock();

        stopRequested = true;

        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }

        if(connectedGatt != null) {

            connectedGatt.disconnect();
            connectedGatt.close();

            connectedGatt = null;

        }

        batteryLevel = -1;
        historySize = -1;
        leadOffState = -1;
        lowBatteryNotified = false;

        deviceMode = "";
        firmwareVersion = "";
        try {
            serverListener.deviceStatusUpdated(-1, -1, "", "");
        } catch (RemoteException e1) {
            connectionLock.unlock();
            throw new RuntimeException(e1);
        }

        liveDataCharacteristic = null;
        historyDataCharacteristic = null;
        commandCharacteristic = null;
        responseCharacteristic = null;
        otaDataCharacteristic = null;
        otaConfirmCharacteristic = null;
        setupComplete = false;

        System.out.println("EXTI THREAd");

        abortStartup();

        connectionLock.unlock();

    }

    public void release() {

    }

    /**
     * Replaces the parameters read each time a 300-frame file is finished, which choose marker
     * mode and the update offset.
     */
    public synchronized void setSystemParams(SystemParams systemParams){

        this.systemParams = systemParams;
    }

    /**
     * Sets setupStep back to -1 and the retry count to 0, so the next runStartupStep call starts
     * the sequence from the beginning.
     */
    public void abortStartup() {

        System.out.println("Abort Startup Sequence");

        startupRetries = 0;
        setupStep = -1;

    }

}
