/*
 * Streams a firmware image to an already connected BLE peripheral over GATT, then writes a confirm
 * command. startUpdate checks the input, the permissions and, in one overload, the adapter; it
 * then resets the transfer fields, pads the image and calls beginTransfer. Each sendNextChunk
 * write advances the shared offset, reports progress and posts the next call on the main looper
 * after the configured delay, so chunks after the first run on the main thread. Once offset
 * reaches the padded length, finishTransfer writes the confirm payload and reports completion.
 * Failures go through failWith.
 */
package com.cyritro.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

/**
 * Native Android BLE OTA manager.
 *
 * - pad firmware to block boundary (default 8 bytes)
 * - Chunked writes to the data characteristic
 * - Inter-chunk delay
 * - Confirm write ([0x01] by default)
 */
public final class BleOtaManager {

    private final Context appContext;
    /**
     * Paces chunk writes on the main looper. reset clears its queue so that a new transfer does
     * not run beside leftover callbacks from an earlier one.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic confirmCharacteristic;

    private final BleOtaConfig config;
    private final BleOtaListener listener;

    /**
     * Changed by setState and failWith; callers read it through getState.
     */
    private BleOtaState state = BleOtaState.IDLE;

    /**
     * Holds the padded image being sent. offset is the index of the next unsent byte, and the loop
     * ends once offset reaches firmware.length.
     */
    private byte[] firmware = new byte[0];
    private int offset;
    /**
     * Caps the chunk size in sendNextChunk; reset sets it back to 250.
     */
    private int negotiatedMtu = 250;
    private boolean isCompleting;

    public BleOtaManager(Context context,
                         BleOtaConfig config,
                         BluetoothGatt gatt,
                         BluetoothGattCharacteristic dataCharacteristic,
                         BluetoothGattCharacteristic confirmCharacteristic,
                         BleOtaListener listener) {
        this.appContext = context.getApplicationContext();
        this.config = config;
        this.listener = listener;
        BluetoothManager bluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // When the system service is null, the adapter stays null, and the single-argument
        // startUpdate then fails with BLUETOOTH_UNAVAILABLE.
        this.bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        this.gatt = gatt;
        this.dataCharacteristic = dataCharacteristic;
        this.confirmCharacteristic = confirmCharacteristic;

    }
    
    public BleOtaState getState() {
        return this.state;
    }

    /** Starts OTA on the already connected device using the given firmware bytes. */
    public void startUpdate(byte[] firmwareData) {
        // The checks run in this order and the first failure ends the call, so an empty image is
        // reported before permissions are checked.
        if (firmwareData == null || firmwareData.length == 0) {
            failWith(BleOtaError.Code.INVALID_FIRMWARE_DATA, "Firmware data is empty.");
            return;
        }

        if (!hasRequiredPermissions()) {
            failWith(BleOtaError.Code.PERMISSION_DENIED, "Missing BLE runtime permissions.");
            return;
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            failWith(BleOtaError.Code.BLUETOOTH_UNAVAILABLE, "Bluetooth is unavailable or disabled.");
            return;
        }

        // Clears pending chunk callbacks and the transfer fields before the new image replaces the
        // old one.
        reset();
        firmware = pad(firmwareData);
        // Logs both the raw and the padded length, for example 1001 and 1008 with an 8-byte
        // boundary.
        log("Firmware loaded: " + firmwareData.length + " bytes (padded to " + firmware.length + " bytes).");
              System.out.println("TRANSFERRING");

		this.beginTransfer();
    }
    
    public void startUpdate(byte[] firmwareData, BluetoothDevice device) {
        if (firmwareData == null || firmwareData.length == 0) {
            failWith(BleOtaError.Code.INVALID_FIRMWARE_DATA, "Firmware data is empty.");
            return;
        }

        if (!hasRequiredPermissions()) {
            failWith(BleOtaError.Code.PERMISSION_DENIED, "Missing BLE runtime permissions.");
            return;
        }

        // Unlike the other overload, this one does not check the Bluetooth adapter before it
        // starts.
        reset();
        firmware = pad(firmwareData);
        log("Firmware loaded: " + firmwareData.length + " bytes (padded to " + firmware.length + " bytes).");
        beginTransfer();
    }

    public boolean hasRequiredPermissions() {
        // On Android 12 (API 31) and later, BLE needs both the scan and the connect runtime
        // permissions; earlier versions depend on fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean scanOk = appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            boolean connectOk = appContext.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            return scanOk && connectOk;
        }
        return appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void beginTransfer() {
        offset = 0;
        // The state becomes UPDATING before the first write, so listeners see the change before
        // the first progress callback.
        setState(BleOtaState.UPDATING);
        sendNextChunk();
    }

    private void sendNextChunk() {

		System.out.println("SENDIG CHUNK"); 
        // Checked on every chunk, so the loop stops with NOT_READY if the GATT or the
        // characteristic is null.
        if (gatt == null || dataCharacteristic == null) {

		System.out.println("SENDIG CHUNK1"); 

            failWith(BleOtaError.Code.NOT_READY, "Updater is not connected.");
            return;
        }

        if (offset >= firmware.length) {

		System.out.println("SENDIG CHUNK2"); 

            finishTransfer();
            return;
        }

        // ATT payload is the MTU minus 3 bytes of header
        int mtuPayloadCap = Math.max(20, negotiatedMtu - 3);
        // Each chunk is the smaller of the configured size and the MTU payload, and the MTU cap is
        // never below 20. With MTU 250 the cap is 247, so the 240-byte preset sends 240-byte
        // chunks and the builder default sends 180-byte chunks.
        int payloadLimit = Math.min(config.chunkSize, mtuPayloadCap);

        // The last chunk may be shorter: 1008 bytes in 240-byte chunks are sent as 240, 240, 240,
        // 240 and 48.
        int end = Math.min(offset + payloadLimit, firmware.length);
        byte[] chunk = Arrays.copyOfRange(firmware, offset, end);

        // Writes without response, so a true result means only that the write was accepted for
        // sending.
        if (!writeCharacteristic(dataCharacteristic, chunk, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)) {
            System.out.println("SENDIG CHUNK3"); 

            failWith(BleOtaError.Code.WRITE_FAILED, "Failed to queue firmware chunk write.");
            return;
        }

        // offset moves only after a write is accepted, so a rejected write leaves it at the start
        // of the unsent chunk.
        offset = end;
        // Progress is rounded against the padded length: after the first 240 of 1008 bytes it is
        // round(23.8) = 24 percent.
        int progress = (int) Math.round((offset * 100.0) / firmware.length);
        listener.onProgress(progress, offset, firmware.length);

        // The next chunk is posted rather than called directly. This spaces the writes by
        // interChunkDelayMs, and even a zero delay goes through the handler queue.
        mainHandler.postDelayed(this::sendNextChunk, config.interChunkDelayMs);
    }

    private void finishTransfer() {
		System.out.println("SENDIG COMPLETED"); 

        if (gatt == null || confirmCharacteristic == null) {
            failWith(BleOtaError.Code.NOT_READY, "Updater is not connected.");
            return;
        }

        log("Transfer complete. Sending confirm/reboot command...");
        // Set before the confirm write; reset clears it for the next run.
        isCompleting = true;
        if (!writeCharacteristic(confirmCharacteristic, config.confirmPayload, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)) {
            failWith(BleOtaError.Code.WRITE_FAILED, "Failed to queue confirm write.");
            return;
        }

        // COMPLETED and onComplete follow as soon as the confirm write is accepted, without
        // waiting for any reply from the device.
        setState(BleOtaState.COMPLETED);
        log("Update complete. Device should now reboot into the new firmware.");
        listener.onComplete();
    }

    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                        byte[] value,
                                        int writeType) {
        if (gatt == null || characteristic == null) {
            return false;
        }

        // On API 33 and later the write takes the value directly and returns a status code. Older
        // versions set the type and value on the characteristic object and return a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int status = gatt.writeCharacteristic(characteristic, value, writeType);
            return status == BluetoothGatt.GATT_SUCCESS;
        }

        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        return gatt.writeCharacteristic(characteristic);
    }

    private byte[] pad(byte[] firmwareData) {
        // The image is returned unchanged when the boundary is null or not positive, and also when
        // its length already falls on the boundary.
        if (config.padToByteBoundary == null || config.padToByteBoundary <= 0) {
            return firmwareData;
        }

        int block = config.padToByteBoundary;
        int remainder = firmwareData.length % block;
        if (remainder == 0) {
            return firmwareData;
        }

        // Example: 1001 bytes with a boundary of 8 leave a remainder of 1, so 7 copies of
        // paddingByte are appended to reach 1008.
        int padLen = block - remainder;
        byte[] padded = Arrays.copyOf(firmwareData, firmwareData.length + padLen);
        Arrays.fill(padded, firmwareData.length, padded.length, config.paddingByte);
        return padded;
    }

    private void setState(BleOtaState state) {
        this.state = state;
        this.listener.onStateChanged(state);
    }

    private void log(String message) {
        this.listener.onLog(message);
    }

    /**
     * Sets the state directly, then calls onStateChanged before onError, so listeners see FAILED
     * before the error details.
     */
    private void failWith(BleOtaError.Code code, String message) {
        this.state = BleOtaState.FAILED;
        BleOtaError error = new BleOtaError(code, message);
        this.listener.onStateChanged(BleOtaState.FAILED);
        this.listener.onError(error);
    }

    private void reset() {
        // A null token removes every queued callback and message on this handler, including any
        // pending sendNextChunk.
        this.mainHandler.removeCallbacksAndMessages(null);
        this.offset = 0;
        this.negotiatedMtu = 250;
        this.isCompleting = false;
    }
}
