/*
 * Gives empty bodies for all six BleOtaListener callbacks, so a subclass overrides only the
 * callbacks it needs.
 */
package com.cyritro.ble;

/**
 * Convenience adapter so developers only override needed callbacks.
 */
public abstract class BleOtaListenerAdapter implements BleOtaListener {
    @Override public void onStateChanged(BleOtaState state) {}
    @Override public void onProgress(int percent, int bytesSent, int totalBytes) {}
    @Override public void onLog(String message) {}
    @Override public void onError(BleOtaError error) {}
    @Override public void onComplete() {}
    @Override public void onDisconnected(boolean wasIntentionalCompletion) {}
}
