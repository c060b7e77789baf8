/*
 * Keeps process-wide static state, so every caller feeds and reads one shared estimate with no way
 * to reset it except a long gap. Each sample updates a four-sample ring for the slope, a decaying
 * peak slope, and a four-interval ring from which the rate is recomputed at every detected beat.
 */
package com.valdavio;

/**
 * Heart rate from the ECG sample stream. A beat is a slope steeper than half the recent peak
 * slope, at least 250 ms after the last one; the rate is the mean of the last four beat-to-beat
 * intervals at 533 samples a second. PacketProcessor feeds it on its worker thread while the
 * waveform thread reads it, so both calls are synchronized.
 */
public final class RttEstimator {
    private static final int SAMPLE_RATE = 533;
    /** The slope is taken between samples this far apart (7.5 ms). */
    private static final int SLOPE_SPAN = 4;
    /**
     * 533 / 4 = 133 samples, about 250 ms.
     */
    private static final int REFRACTORY = SAMPLE_RATE / 4;
    /** Two seconds without a beat (30 bpm) drops the rate. */
    private static final int MAX_INTERVAL = SAMPLE_RATE * 2;
    /** The peak slope halves in two seconds, so the threshold follows a weaker signal. */
    private static final double DECAY = Math.pow(0.5, 1.0 / MAX_INTERVAL);

    /**
     * Ring of the last SLOPE_SPAN samples. The slot about to be overwritten holds the sample from
     * four steps earlier.
     */
    private static final int[] recent = new int[SLOPE_SPAN];
    private static final int[] intervals = new int[4];
    private static long sampleCount = 0;
    private static long lastBeat = -1;
    private static double peakSlope = 0;
    private static int intervalCount = 0;
    private static int estimate = 0;

    private RttEstimator() {
    }

    public static synchronized void processSample(int sample) {
        // The slope is |x[n] − x[n−4]|, taken from the ring slot before it is overwritten.
        int slot = (int) (sampleCount % SLOPE_SPAN);
        int slope = Math.abs(sample - recent[slot]);
        recent[slot] = sample;
        sampleCount++;
        // The first four samples are compared against the ring's initial zeros, so they are
        // skipped.
        if (sampleCount <= SLOPE_SPAN) {
            return;
        }
        // The peak shrinks a little on every sample but jumps at once to any steeper slope.
        peakSlope = Math.max(peakSlope * DECAY, slope);
        if (lastBeat >= 0 && sampleCount - lastBeat > MAX_INTERVAL) {
            lastBeat = -1;
            intervalCount = 0;
            estimate = 0;
        }
        // For example, with a peak of 400, a slope of 201 counts as a beat if more than 133
        // samples have passed since the last one.
        if (slope > peakSlope / 2 && (lastBeat < 0 || sampleCount - lastBeat > REFRACTORY)) {
            if (lastBeat >= 0) {
                // Intervals are written in order to slots 0 to 3, so the first count slots are
                // always filled.
                intervals[intervalCount % intervals.length] = (int) (sampleCount - lastBeat);
                intervalCount++;
                int count = Math.min(intervalCount, intervals.length);
                long sum = 0;
                for (int i = 0; i < count; i++) {
                    sum += intervals[i];
                }
                // For example, four intervals of 533 samples sum to 2132, giving 60 × 533 × 4 /
                // 2132 = 60 bpm.
                estimate = (int) Math.round(60.0 * SAMPLE_RATE * count / sum);
            }
            // The first beat after a reset only anchors the next interval.
            lastBeat = sampleCount;
        }
    }

    /**
     * Beats per minute, or 0 while no rate is known.
     */
    public static synchronized int getEstimate() {
        return estimate;
    }
}
