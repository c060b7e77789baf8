/*
 * Feeds a synthetic ECG at 72 beats a minute through PacketProcessor into an EcgBuffer and checks
 * that RttEstimator reports 72. The test sends 250 packets of 24 samples, 6000 samples in all, or
 * about 11.3 s at 533 a second.
 */
package com.valdavio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.BluetoothDevice2;
import app.ecg.EcgBuffer;
import app.storage.LivePackets;
import app.storage.PacketProcessor;
import app.ui.BleDeviceThread;

@RunWith(RobolectricTestRunner.class)
public class RttEstimatorTest {

    /** A synthetic ECG at 533 samples a second on the device's baseline: wander, P, QRS and T waves, noise. */
    private static int ecg(int n, int beatsPerMinute) {
        double t = n / 533.0;
        double period = 60.0 / beatsPerMinute;
        double value = 32768 + 80 * Math.sin(2 * Math.PI * 0.3 * t) + 4 * Math.sin(n * 2.1);
        for (int k = -1; k <= 1; k++) {
            // The three beats nearest t are centred at (floor(t/period)+k+0.5)·period. At 72 bpm
            // the period is 0.833 s, so sample 222, at t ≈ 0.4165 s, sits at the first QRS peak
            // with d ≈ 0.
            double d = t - (Math.floor(t / period) + k + 0.5) * period;
            // Each beat adds a peak of 1000 at its centre, a wave of 150 centred 0.16 s before it
            // and one of 250 centred 0.25 s after.
            value += 1000 * Math.exp(-d * d / 2e-4) + 150 * Math.exp(-(d + 0.16) * (d + 0.16) / 32e-4)
                    + 250 * Math.exp(-(d - 0.25) * (d - 0.25) / 72e-4);
        }
        // The cast truncates, so values stay whole numbers around the 32768 baseline.
        return (int) value;
    }

    @Test
    public void syntheticEcgThroughPacketProcessorGivesItsRate() {
        // SpyderHelper's handler belongs to the main looper, as when MainActivity loads it
        SpyderHelper.getHeartRate();
        BleDeviceThread.channelMode = 1;
        EcgBuffer buffer = new EcgBuffer();
        PacketProcessor processor = new PacketProcessor(RuntimeEnvironment.getApplication(), buffer,
                new BluetoothDevice2("00:11:22:33:44:55", "SPY-1"));
        int[] samples = new int[24];
        for (int packet = 0; packet < 250; packet++) {
            for (int i = 0; i < 24; i++) {
                samples[i] = ecg(packet * 24 + i, 72);
            }
            // The step argument grows by 24 with each packet, from 24 to 6000, matching the
            // samples sent.
            processor.submit(LivePackets.channelModeOne(1767258000L, 24L * (packet + 1), samples),
                    PacketProcessor.PacketType.LIVE_DATA);
            // the waveform side of the handoff: returns once the packet has been through
            buffer.takeSamples();
        }
        assertEquals(72, RttEstimator.getEstimate());
    }
}
