/*
 * Passes three-channel ECG sample batches from a producer thread to a consumer one batch at a
 * time. It also keeps a JSON log and a two-slot session record in static fields that every
 * instance shares. offerSamples parks a batch, wakes the consumer and blocks until takeSamples has
 * cleared it, while takeSamples waits when nothing is pending. startRecording and stopRecording
 * flip the recording flag and wake threads blocked on the sample lock.
 */
package app.ecg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class EcgBuffer implements Parcelable {
    /**
     * Static, so all instances share one log. It is null until resetLog runs, and appendLog
     * silently drops entries before that.
     */
    static JSONArray logEntries;
    /**
     * Slot 0 holds the session id and slot 1 the extra data. getSessionInfo returns this very
     * array, not a copy.
     */
    static String sessionInfo[] = new String[2];
    public static final Parcelable.Creator<EcgBuffer> CREATOR
            = new Parcelable.Creator<EcgBuffer>() {
        public EcgBuffer createFromParcel(Parcel in) {
            return new EcgBuffer();
        }

        public EcgBuffer[] newArray(int size) {
            return new EcgBuffer[size];
        }
    };
    /**
     * The pending batch; channel1 being null means no batch is waiting.
     */
    int channel1[] = null;
    int channel2[] = null;
    int channel3[] = null;

    /**
     * Guards the sample handoff, apart from the object monitor that the synchronized accessors
     * use.
     */
    private Lock lock;
    private Condition dataTaken;
    private Condition dataAvailable;
    volatile boolean recording;
    boolean ready;

    public EcgBuffer() {
        lock = new ReentrantLock();
        dataTaken = lock.newCondition();
        dataAvailable = lock.newCondition();
        recording = false;
        ready = false;
    }

    public synchronized void appendLog(JSONObject entry) {
        if (logEntries != null)
            logEntries.put(entry);
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized String[] getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    public synchronized void resetLog() {
        logEntries = new JSONArray();
    }

    /**
     * Takes and clears the pending batch, then signals the producer waiting in offerSamples. An
     * interrupted wait is only printed, and the arrays returned may then be null.
     */
    public int[][] takeSamples() {
        int samples[][];
        try {
            lock.lock();
            if (channel1 == null) {
                try {
                    dataAvailable.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            samples = new int[][]{channel1, channel2, channel3};
            channel1 = null;
            channel2 = null;
            channel3 = null;
            dataTaken.signal();
        } finally {
            lock.unlock();
        }
        return samples;
    }

    /**
     * signalAll lets a consumer blocked in takeSamples return without waiting for a batch.
     */
    public synchronized void stopRecording() {
        recording = false;

        try {
            lock.lock();
            dataAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public synchronized void startRecording() {
        recording = true;

        try {
            lock.lock();
            dataTaken.signalAll();
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            lock.unlock();
        }
    }

    public synchronized void resetState() {
        recording = false;
        ready = false;
        channel1 = null;
        channel2 = null;
        channel3 = null;
    }

    public synchronized void setSessionExtra(String data) {
        sessionInfo[1] = data;
    }

    public synchronized JSONArray getLog() {
        return logEntries;
    }

    public synchronized void setReady(boolean ready) {
        this.ready = ready;
    }

    public synchronized void setSessionId(String sessionId) {
        sessionInfo[0] = sessionId;
    }

    /**
     * Hands off a batch only while recording is false and otherwise drops it at once. It blocks
     * until takeSamples signals, so the producer is never more than one batch ahead.
     */
    public void offerSamples(int samplesChn1[], int samplesChn2[], int samplesChn3[]) {

        if (!recording) {
            try {
                lock.lock();
                try {
                    channel1 = samplesChn1;
                    channel2 = samplesChn2;
                    channel3 = samplesChn3;
                    dataAvailable.signal();
                    dataTaken.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // keeps the interrupt, so the producer can still learn it should stop
                    Thread.currentThread().interrupt();
                }
            } finally {
                lock.unlock();
            }
        }
    }

}
