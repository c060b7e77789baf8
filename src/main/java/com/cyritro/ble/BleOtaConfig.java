/*
 * Holds the settings for a BLE firmware transfer: the service and characteristic UUIDs, the
 * confirm bytes, chunk size, pause between chunks, optional padding and a device name prefix.
 * Instances are made only through Builder. Builder takes the three UUIDs up front and keeps
 * defaults for the rest until build copies its fields into the final fields here. spyderEcgDefault
 * is a ready preset built the same way.
 */
package com.cyritro.ble;

import java.util.UUID;

/**
 * Configuration for BLE OTA transfer behavior.
 */
public final class BleOtaConfig {
    public final UUID serviceUuid;
    public final UUID dataCharacteristicUuid;
    public final UUID confirmCharacteristicUuid;
    public final byte[] confirmPayload;

    /**
     * Upper bound on bytes per data write; BleOtaManager also caps each write by the MTU payload.
     */
    public final int chunkSize;
    /**
     * Milliseconds BleOtaManager waits before it posts the next chunk write.
     */
    public final long interChunkDelayMs;

    /**
     * Boxed so that null can mean no padding; BleOtaManager also skips padding when the value is
     * zero or negative.
     */
    public final Integer padToByteBoundary;
    public final byte paddingByte;

    public final String deviceNamePrefix;

    private BleOtaConfig(Builder builder) {
        this.serviceUuid = builder.serviceUuid;
        this.dataCharacteristicUuid = builder.dataCharacteristicUuid;
        this.confirmCharacteristicUuid = builder.confirmCharacteristicUuid;
        this.confirmPayload = builder.confirmPayload;
        this.chunkSize = builder.chunkSize;
        this.interChunkDelayMs = builder.interChunkDelayMs;
        this.padToByteBoundary = builder.padToByteBoundary;
        this.paddingByte = builder.paddingByte;
        this.deviceNamePrefix = builder.deviceNamePrefix;
    }

    public static Builder builder(UUID serviceUuid,
                                  UUID dataCharacteristicUuid,
                                  UUID confirmCharacteristicUuid) {
        return new Builder(serviceUuid, dataCharacteristicUuid, confirmCharacteristicUuid);
    }

    /**
     * Defaults:
     * - confirm write value: [0x01]
     * - chunk size: 240
     * - inter-chunk delay: 500ms
     * - padding: multiple of 8 with 0xFF
     */
    public static BleOtaConfig spyderEcgDefault() {
        // Changes chunk size, delay and padding from the builder defaults of 180 bytes, 0 ms and
        // no padding. The padding byte keeps the builder default of 0xFF.
        return builder(
                UUID.fromString("0000fe10-8e22-4541-9d4c-21edae82ed19"),
                UUID.fromString("0000fe13-8e22-4541-9d4c-21edae82ed19"),
                UUID.fromString("0000fe14-8e22-4541-9d4c-21edae82ed19")
        )
        .confirmPayload(new byte[]{0x01})
        .chunkSize(240)
        .interChunkDelayMs(500)
        .padToByteBoundary(8)
        .build();
    }

    public static final class Builder {
        private final UUID serviceUuid;
        private final UUID dataCharacteristicUuid;
        private final UUID confirmCharacteristicUuid;

        /**
         * Defaults that build uses for any setter that was not called.
         */
        private byte[] confirmPayload = new byte[]{0x01};
        private int chunkSize = 180;
        private long interChunkDelayMs = 0L;
        private Integer padToByteBoundary = null;
        private byte paddingByte = (byte) 0xFF;
        private String deviceNamePrefix = null;

        /**
         * Private, so a builder can only come from BleOtaConfig.builder, which forces the three
         * UUIDs to be supplied.
         */
        private Builder(UUID serviceUuid, UUID dataCharacteristicUuid, UUID confirmCharacteristicUuid) {
            this.serviceUuid = serviceUuid;
            this.dataCharacteristicUuid = dataCharacteristicUuid;
            this.confirmCharacteristicUuid = confirmCharacteristicUuid;
        }

        public Builder confirmPayload(byte[] payload) {
            this.confirmPayload = payload;
            return this;
        }

        public Builder chunkSize(int size) {
            this.chunkSize = size;
            return this;
        }

        public Builder interChunkDelayMs(long ms) {
            this.interChunkDelayMs = ms;
            return this;
        }

        public Builder padToByteBoundary(int boundary) {
            this.padToByteBoundary = boundary;
            return this;
        }

        public Builder paddingByte(byte b) {
            this.paddingByte = b;
            return this;
        }

        public Builder deviceNamePrefix(String prefix) {
            this.deviceNamePrefix = prefix;
            return this;
        }

        /**
         * Each call makes a new config from the current builder values, so one builder can produce
         * several configs.
         */
        public BleOtaConfig build() {
            return new BleOtaConfig(this);
        }
    }
}
