/*
 * Declares the callbacks SpyderHelper makes to its host: display and heart-rate refreshes, raw ECG
 * samples, device status, discovered devices, and app exit.
 */
package com.valdavio;

import org.json.JSONObject;

/**
 * What SpyderHelper reports to the activity that uses it.
 */
public interface SpyderHelperCallback {
    void updateDisplay();

    void updateHeartRate();

    void receivedEcgData(int[] ecgData);

    void deviceStatusUpdated(int batteryLevel, int storageLevel, String deviceMode, String firmwareVersion);

    void bluetoothDeviceDiscovered(JSONObject deviceInfo);

    void appExit();
}
