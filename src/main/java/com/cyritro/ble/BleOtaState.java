/*
 * Lists the phases a transfer can report through onStateChanged.
 */
package com.cyritro.ble;

/** High-level OTA state machine. */
public enum BleOtaState {
    IDLE,
    SCANNING,
    CONNECTING,
    DISCOVERING_SERVICES,
    AUTHENTICATING,
    READY,
    UPDATING,
    COMPLETED,
    FAILED
}
