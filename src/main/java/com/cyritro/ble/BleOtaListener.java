package com.cyritro.ble;

/**
 * Callback API for OTA progress and errors.
 */
public interface BleOtaListener {
    void onStateChanged(BleOtaState state);
    /**
     * Byte counts include padding, and percent is rounded from them.
     */
    void onProgress(int percent, int bytesSent, int totalBytes);
    void onLog(String message);
    void onError(BleOtaError error);
    void onComplete();
    void onDisconnected(boolean wasIntentionalCompletion);
}
