/*
 * Describes why an OTA update failed, as a fixed code paired with a message. Both are set once by
 * the constructor and never change.
 */
package com.cyritro.ble;

/**
 * Why an OTA update failed, as handed to BleOtaListener.onError.
 */
public class BleOtaError {
    /**
     * Five failure kinds. The message carries any detail that the code alone does not.
     */
    public enum Code {
        INVALID_FIRMWARE_DATA,
        PERMISSION_DENIED,
        BLUETOOTH_UNAVAILABLE,
        NOT_READY,
        WRITE_FAILED
    }

    private final Code code;
    private final String message;

    public BleOtaError(Code code, String message) {
        this.code = code;
        this.message = message;
    }
}
