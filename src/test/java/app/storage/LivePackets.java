/*
 * Builds test packets of 153 bytes. Only the timestamp, the step and the channel A samples are
 * filled in; every other byte stays zero.
 */
package app.storage;

/**
 * Builds 153-byte live packets in the layout PacketProcessor reads (channel mode 1, leads on):
 * 4 bytes timestamp, 4 bytes step, 24 groups of three little-endian samples, the mode byte.
 */
public final class LivePackets {
    private LivePackets() {
    }

    public static byte[] channelModeOne(long timestamp, long step, int[] channelA) {
        byte[] packet = new byte[153];
        for (int i = 0; i < 4; i++) {
            // Little-endian: byte i takes bits 8i to 8i+7, so the low byte comes first.
            packet[i] = (byte) (timestamp >> (8 * i));
            packet[4 + i] = (byte) (step >> (8 * i));
        }
        for (int i = 0; i < 24; i++) {
            // Each group is 6 bytes. Channel A's low two bytes go at its start, and the other two
            // samples stay zero.
            packet[8 + 6 * i] = (byte) channelA[i];
            packet[9 + 6 * i] = (byte) (channelA[i] >> 8);
        }
        return packet;
    }
}
