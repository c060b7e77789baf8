/*
 * Turns fixed-size device packets into 30000-sample data files. Callers hand byte arrays to
 * submit, which queues copies, and a single worker thread takes them in order. processPacket
 * splits each packet into three 48-byte runs of two-byte samples, sends averaged previews to the
 * EcgBuffer listener for live packets, and hands each run to store, which files it as a piece in
 * one of three maps keyed by 30000-sample block. After each packet a flush pass checks the maps
 * and posts tasks to the main looper; each task builds a block's bytes with buildBytes, writes
 * them to the file named by getCacheFile and drops the entry. The worker and the posted tasks
 * touch the maps under one ReentrantLock, and a cleanup packet runs the final pass, which accepts
 * blocks with some samples missing.
 */
package app.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valdavio.RttEstimator;
import com.valdavio.SpyderHelper;

import app.bluetooth.BluetoothDevice2;
import app.ecg.EcgBuffer;
import app.ui.BleDeviceThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns one queue and one worker thread. The three caches, the lock and
 * intervalOffset are static, so every instance's packets land in the same maps, and every
 * instance's flush passes see entries stored by the others.
 */
public class PacketProcessor {

    private Context context;
    /**
     * Receives previews and session naming from live packets, and supplies the marker log written
     * alongside cache-one files.
     */
    private EcgBuffer listener;
    /**
     * A null device stops every flush pass from posting writes; its name begins every data file
     * name.
     */
    private BluetoothDevice2 device;
    /**
     * Maps the block index, as a decimal string of floor(id / 30000), to an entry holding
     * timestamp (the block's start time string), data (a JSONArray of pieces sorted by id, each
     * with an id and a raw byte[]), canProcess and lastModify. cacheOne receives channel a in
     * channel mode 1, cacheTwo receives channel b in mode 1 and every run in mode 2, and
     * cacheThree receives channel c in mode 1.
     */
    public static Map<String, JSONObject> cacheOne = new HashMap<String, JSONObject>();
    public static Map<String, JSONObject> cacheTwo = new HashMap<String, JSONObject>();
    public static Map<String, JSONObject> cacheThree = new HashMap<String, JSONObject>();
    /**
     * Set only by store when cacheNewId is true, to the position of the packet's first sample
     * inside its 30000-sample block, e.g. 12 for step 30012.
     */
    public static long intervalOffset = 0L;
    private Thread worker;
    /**
     * Unbounded, filled by submit from any thread and drained only by the worker, so packets are
     * processed one at a time in the order they were queued.
     */
    private final LinkedBlockingQueue<QueuedPacket> queue = new LinkedBlockingQueue<>();
    /**
     * Read by the worker loop on every pass; volatile, so a write from another thread becomes
     * visible to it.
     */
    private volatile boolean running = false;
    /**
     * LIVE_DATA packets update lead-off state, feed previews and RttEstimator and may start a new
     * listener session; HISTORY_DATA packets are only cached; CLEANUP_DATA carries no bytes and
     * triggers the final flush pass.
     */
    public enum PacketType {
        LIVE_DATA, HISTORY_DATA, CLEANUP_DATA
    }

    /**
     * Pairs a packet with its type; processPacket reads type directly, since the outer class can
     * see an inner class's private members.
     */
    public class QueuedPacket {
        private final PacketType type;
        private final byte[] data;
        public QueuedPacket(PacketType type, byte[] data) {
            this.type = type;
            // The clone gives the queued packet its own array even though submit already copied
            // it; null is kept only for cleanup packets.
            this.data = data != null ? data.clone() : null;
        }
        public byte[] getData() { return data; }
    }

    /**
     * Non-null while a delayed lead notification is pending. updateMode schedules a new one only
     * when it is null, and the posted task clears it on the main thread before checking the state.
     */
    private Handler notifyHandler = null;

    /**
     * Taken around flush passes, around store's additions, and around the block build and key
     * removals in posted tasks. Static like the caches it guards.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * The worker starts here, after context, listener and device are set, so the worker never sees
     * them unset and a packet submitted right after construction is consumed at once.
     */
    public PacketProcessor(Context context, EcgBuffer listener, BluetoothDevice2 device) {
        this.context = context;
        this.listener = listener;
        this.device = device;
        startWorker();
    }

    /**
     * Runs the same passes as flushCacheOne, for cacheThree and its .dat5 files, without the
     * marker file step.
     */
    private void flushCacheThree(boolean isLast) {
        try {
            // The key set is a live view of the map. processPacket holds the lock across each
            // flush call, and the posted tasks take the same lock before removing keys, so those
            // tasks cannot remove a key while this loop iterates.
            Set<String> keys = cacheThree.keySet();
            for (String key : keys) {
                if (!isLast) {
                    JSONObject currentObject = cacheThree.get(key);
                    if (currentObject != null) {
                        String timestamp = currentObject.getString("timestamp");
                        JSONArray currentCache = currentObject.getJSONArray("data");
                        boolean canProcess = currentObject.getBoolean("canProcess");
                        // 1250 pieces of 24 samples each make 30000. canProcess is cleared before
                        // posting so later passes skip the entry until addToCacheThree stores a
                        // new piece and sets it back to true, which lets another task be posted
                        // for the same entry.
                        if (currentCache.length() >= 1250L && canProcess && this.device != null) {
                            currentObject.put("canProcess", false);
                            // The task runs later on the main thread and captures key, entry,
                            // array and timestamp as they are now; the worker may keep changing
                            // the entry in the meantime.
                            new Handler(Looper.getMainLooper()).post(() -> {
                                lock.lock();
                                // Taken because the worker changes entries under this lock while
                                // the task waits in the looper queue.
                                byte[] bytes = buildBytes(currentCache);
                                lock.unlock();
                                // buildBytes returns either null or exactly 60000 bytes, so a
                                // non-null result always passes this size test.
                                if (bytes != null && bytes.length / 2 >= 30000L) {
                                    File saveFile = getCacheFile(3, timestamp);
                                    try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                                        FileChannel outChan = fos.getChannel();
                                        outChan.write(ByteBuffer.wrap(bytes));
                                        outChan.force(true);
                                        outChan.close();
                                        fos.close();
                                        lock.lock();
                                        // Two-argument remove deletes the key only while it still
                                        // maps to this entry, so an entry that addToCacheThree
                                        // replaced for a different start time is left alone.
                                        cacheThree.remove(key, currentObject);
                                        lock.unlock();
                                    } catch (FileNotFoundException e) {
                                        // A failed open is only logged. The entry stays in the map
                                        // with canProcess false, so only a new piece or a final
                                        // pass can post it again.
                                        FileLogger.writeLog("create dat file:" + e, this.context);
                                    } catch (IOException e) {
                                        FileLogger.writeLog("write dat file:" + e, this.context);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    JSONObject currentObject = cacheThree.get(key);
                    if (currentObject != null) {
                        String timestamp = currentObject.getString("timestamp");
                        JSONArray currentCache = currentObject.getJSONArray("data");
                        String lastModify = currentObject.getString("lastModify");
                        // The final pass ignores canProcess and needs 1150 pieces (27600 samples),
                        // with both the block start time and the last addition more than 5 * 60
                        // past as measured by getTimeElapsed. Unlike the regular pass, it posts
                        // again on every final pass while these hold.
                        if (currentCache.length() >= 1150L && this.device != null && SpyderHelper.getTimeElapsed(timestamp) > 5 * 60L && SpyderHelper.getTimeElapsed(lastModify) > 5 * 60L) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                lock.lock();
                                // With isLast true, buildBytes accepts 27600 present samples and
                                // fills the gaps with zero bytes.
                                byte[] bytes = buildBytes(currentCache, isLast);
                                lock.unlock();
                                if (bytes != null) {
                                    if (bytes.length / 2 >= 30000L) {
                                        File saveFile = getCacheFile(3, timestamp);
                                        try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                                            FileChannel outChan = fos.getChannel();
                                            outChan.write(ByteBuffer.wrap(bytes));
                                            outChan.force(true);
                                            outChan.close();
                                            fos.close();
                                            lock.lock();
                                            cacheThree.remove(key, currentObject);
                                            lock.unlock();
                                        } catch (FileNotFoundException e) {
                                            FileLogger.writeLog("create dat file:" + e, this.context);
                                        } catch (IOException e) {
                                            FileLogger.writeLog("write dat file:" + e, this.context);
                                        }
                                    }
                                } else {
                                    // When the block cannot be built, the entry is discarded only
                                    // while the map holds more than 50 entries; otherwise it stays
                                    // for a later pass, where more pieces may let it build.
                                    lock.lock();
                                    if (cacheThree.size() > 50) {
                                        cacheThree.remove(key, currentObject);
                                    }
                                    lock.unlock();
                                }
                            });
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Starts the single consumer of the queue. take blocks until a packet arrives; an interrupt
     * during the wait restores the thread's interrupt flag, and the loop tests running again.
     */
    private void startWorker() {
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        QueuedPacket packet = queue.take();
                        processPacket(packet);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        });
        worker.start();
    }

    /**
     * Files one piece under its block; store calls it with the lock held. chunkId is the id of the
     * piece's first sample. The block index is floor(chunkId / 30000), and the block start time is
     * timestamp plus floor(index * 30000 / 533), formatted by getTimestampFromEpoch. For chunkId
     * 61234 the index is 2 and the amount added is floor(112.57) = 112.
     */
    public void addToCacheThree(byte[] data, long timestamp, long chunkId) {
        long chunk = (long) Math.floor(chunkId / 30000.0);
        String minuteHour = SpyderHelper.getTimestampFromEpoch(timestamp + (long) Math.floor(chunk * 30000.0 / 533.0));
        try {
            // A block seen for the first time gets an empty entry; canProcess and lastModify
            // appear only once the first piece is added below.
            if (cacheThree.get(chunk + "") == null) {
                JSONObject object = new JSONObject();
                object.put("timestamp", minuteHour);
                object.put("data", new JSONArray());
                cacheThree.put(chunk + "", object);
            } else {
                JSONObject object = cacheThree.get(chunk + "");
                // The same block index with a different computed start time replaces the entry
                // with an empty one, so the old pieces are dropped rather than mixed into the new
                // block.
                if (object != null && !object.getString("timestamp").equalsIgnoreCase(minuteHour)) {
                    object = new JSONObject();
                    object.put("timestamp", minuteHour);
                    object.put("data", new JSONArray());
                    cacheThree.put(chunk + "", object);
                }
            }
            JSONObject object = cacheThree.get(chunk + "");
            if (object != null) {
                JSONArray elements = object.getJSONArray("data");
                // A piece whose id is already present is ignored, and canProcess and lastModify
                // then stay as they were, so a repeated piece does not re-arm a flush.
                if (SpyderHelper.findObjectById(elements, chunkId) == null) {
                    JSONObject piece = new JSONObject();
                    piece.put("id", chunkId);
                    // The byte array itself is stored as the value; buildBytes later casts it back
                    // to byte[].
                    piece.put("data", data);
                    elements.put(piece);
                    // Keeping pieces sorted by id lets buildBytes take the first and last ids from
                    // the ends of the array.
                    object.put("data", SpyderHelper.sortJSONArrayById(elements));
                    // Re-arms the regular flush pass for this entry; lastModify records the time
                    // of this addition for the final pass.
                    object.put("canProcess", true);
                    object.put("lastModify", SpyderHelper.getTimestampFromEpoch(SpyderHelper.getNowEpochTimestamp()));
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Same logic as addToCacheThree, for cacheTwo.
     */
    public void addToCacheTwo(byte[] data, long timestamp, long chunkId) {
        long chunk = (long) Math.floor(chunkId / 30000.0);
        String minuteHour = SpyderHelper.getTimestampFromEpoch(timestamp + (long) Math.floor(chunk * 30000.0 / 533.0));
        try {
            if (cacheTwo.get(chunk + "") == null) {
                JSONObject object = new JSONObject();
                object.put("timestamp", minuteHour);
                object.put("data", new JSONArray());
                cacheTwo.put(chunk + "", object);
            } else {
                JSONObject object = cacheTwo.get(chunk + "");
                if (object != null && !object.getString("timestamp").equalsIgnoreCase(minuteHour)) {
                    object = new JSONObject();
                    object.put("timestamp", minuteHour);
                    object.put("data", new JSONArray());
                    cacheTwo.put(chunk + "", object);
                }
            }
            JSONObject object = cacheTwo.get(chunk + "");
            if (object != null) {
                JSONArray elements = object.getJSONArray("data");
                if (SpyderHelper.findObjectById(elements, chunkId) == null) {
                    JSONObject piece = new JSONObject();
                    piece.put("id", chunkId);
                    piece.put("data", data);
                    elements.put(piece);
                    object.put("data", SpyderHelper.sortJSONArrayById(elements));
                    object.put("canProcess", true);
                    object.put("lastModify", SpyderHelper.getTimestampFromEpoch(SpyderHelper.getNowEpochTimestamp()));
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Copies the array so the caller may reuse its buffer after the call; null is ignored, except
     * in a cleanup packet, which carries none. The queue is created without a capacity, so add
     * does not block.
     */
    public void submit(byte[] data, PacketType type) {
        if (data == null) {
            if (type == PacketType.CLEANUP_DATA) {
                queue.add(new QueuedPacket(type, null));
            }
            return;
        }
        // QueuedPacket clones this copy once more, so the queued array is never shared with the
        // caller.
        byte[] copiedArray = new byte[data.length];
        System.arraycopy(data, 0, copiedArray, 0, data.length);
        queue.add(new QueuedPacket(type, copiedArray));
    }

    /**
     * Runs only on the worker thread. Both data kinds share the same parse and store steps; only
     * live packets update lead-off state, feed RttEstimator and the listener, and pass cacheNewId
     * true to store.
     */
    private void processPacket(QueuedPacket packet) {
        if (packet.type == PacketType.LIVE_DATA) {
            byte[] data = packet.getData();
            // Packets of any other length are dropped without notice. A 153-byte packet yields 144
            // sample bytes, 48 for each of the three lists in either layout.
            if (data.length == 153) {
                byte[] stepBytes = new byte[4];
                byte[] timestampBytes = new byte[4];
                ArrayList<Byte> aPacket = new ArrayList<Byte>();
                ArrayList<Byte> bPacket = new ArrayList<Byte>();
                ArrayList<Byte> cPacket = new ArrayList<Byte>();
                byte mode = 0;
                // layout: 4 bytes timestamp, 4 bytes step, 144 bytes samples, 1 byte mode flags
                for (int i = 0; i < data.length; i++) {
                    if (i < 4) {
                        timestampBytes[i] = data[i];
                    } else if (i < 8) {
                        stepBytes[i - 4] = data[i];
                    } else if (i < 152) {
                        // Channel mode 1 interleaves the channels: each 6-byte group holds one
                        // two-byte sample for a, then b, then c, so sample bytes 0-1 go to a, 2-3
                        // to b, 4-5 to c and 6-7 to a again.
                        if (BleDeviceThread.channelMode == 1) {
                            int groupOffset = (i - 8) % 6;
                            if (groupOffset < 2) {
                                aPacket.add(data[i]);
                            } else if (groupOffset < 4) {
                                bPacket.add(data[i]);
                            } else {
                                cPacket.add(data[i]);
                            }
                        } else {
                            // Any other channel mode takes contiguous thirds: sample bytes 0 to 47
                            // go to a, 48 to 95 to b and 96 to 143 to c.
                            long byteOffset = i - 8;
                            if (byteOffset < 96L / 2L) {
                                aPacket.add(data[i]);
                            } else if (byteOffset < 96L) {
                                bPacket.add(data[i]);
                            } else {
                                cPacket.add(data[i]);
                            }
                        }
                    } else {
                        mode = data[i];
                    }
                }
                // Bit 0 of the mode byte must be clear in channel mode 1 and set in channel mode
                // 2; a mismatch drops the packet before any state changes. Channel modes other
                // than 1 and 2 pass this check.
                if ((isModeOne(mode) && BleDeviceThread.channelMode == 1) || (!isModeOne(mode) && BleDeviceThread.channelMode == 2)) {
                    System.out.println("MODE MISMATCH - DROPPING PACKET");
                    return;
                }
                // The lead-off state is updated before the zero checks below, so a live packet with
                // a zero timestamp or step still changes it. History packets never update it.
                updateMode(mode);
                int[] aPreview = new int[4];
                int[] bPreview = new int[4];
                int[] cPreview = new int[4];
                long step = SpyderHelper.convertDataToLong(stepBytes);
                // In channel mode 2 the three runs are stored as consecutive 24-sample pieces of
                // cache two, so the device step is tripled and the runs land at step, step + 24
                // and step + 48; a device step of 240 gives ids 720, 744 and 768.
                if (BleDeviceThread.channelMode == 2) {
                    step = step * 3L;
                }
                long startTimestamp = SpyderHelper.convertDataToLong(timestampBytes);
                if (startTimestamp == 0 || step == 0) {
                    return;
                }
                // Every list holds 48 bytes after the parse, so this test passes for every
                // 153-byte packet.
                if (aPacket.toArray().length == bPacket.toArray().length && aPacket.toArray().length == bPacket.toArray().length) {
                    float aSum = 0.0f;
                    float bSum = 0.0f;
                    float cSum = 0.0f;
                    // average every 6 samples (12 bytes) into one preview value
                    for (int i = 0; i < aPacket.toArray().length; i += 2) {
                        byte[] a = new byte[]{aPacket.get(i), aPacket.get(i + 1)};
                        byte[] b = new byte[]{bPacket.get(i), bPacket.get(i + 1)};
                        byte[] c = new byte[]{cPacket.get(i), cPacket.get(i + 1)};
                        // This loop feeds only channel a samples to RttEstimator; in channel mode
                        // 2 the loops below add b's and then c's, so all 72 samples are fed in
                        // stored order.
                        RttEstimator.processSample(SpyderHelper.convertDataToInt(a));
                        // i runs over even byte offsets 0 to 46. Offset i % 12 == 0 starts a sum,
                        // 2 to 8 add to it, and 10 adds the sixth sample, divides by 6 and stores
                        // the truncated result at floor(i / 12), so offsets 0-10 fill index 0 and
                        // offsets 36-46 fill index 3.
                        int currentIteration = i % 12;
                        if (currentIteration == 0) {
                            aSum = SpyderHelper.convertDataToInt(a);
                            bSum = SpyderHelper.convertDataToInt(b);
                            cSum = SpyderHelper.convertDataToInt(c);
                        } else if (currentIteration == 10) {
                            aSum = aSum + SpyderHelper.convertDataToInt(a);
                            aSum = aSum / (3 * 2);
                            aPreview[(int) Math.floor(i / 12.0f)] = (int) aSum;
                            bSum = bSum + SpyderHelper.convertDataToInt(b);
                            bSum = bSum / (3 * 2);
                            bPreview[(int) Math.floor(i / 12.0f)] = (int) bSum;
                            cSum = cSum + SpyderHelper.convertDataToInt(c);
                            cSum = cSum / (3 * 2);
                            cPreview[(int) Math.floor(i / 12.0f)] = (int) cSum;
                        } else {
                            aSum = aSum + SpyderHelper.convertDataToInt(a);
                            bSum = bSum + SpyderHelper.convertDataToInt(b);
                            cSum = cSum + SpyderHelper.convertDataToInt(c);
                        }
                    }
                    if (BleDeviceThread.channelMode == 2) {
                        // j advances by two per pass, once in the body and once in the header,
                        // stepping over whole samples; aPacket's length bounds it, since all three
                        // lists hold 48 bytes.
                        for (int j = 0; j < aPacket.toArray().length; j++) {
                            byte[] b = new byte[]{bPacket.get(j), bPacket.get(j + 1)};
                            RttEstimator.processSample(SpyderHelper.convertDataToInt(b));
                            j++;
                        }
                        for (int j = 0; j < aPacket.toArray().length; j++) {
                            byte[] c = new byte[]{cPacket.get(j), cPacket.get(j + 1)};
                            RttEstimator.processSample(SpyderHelper.convertDataToInt(c));
                            j++;
                        }
                    }
                }
                if(BleDeviceThread.channelMode == 1) {
                    // When the listener is ready, each preview gets a fifth element 888888 after
                    // its four averages. store runs after this and clears the ready flag, so the
                    // extended form goes with the same packet whose block opens a new listener
                    // session.
                    if (listener.isReady()) {
                        int[] aPacketSmall = new int[5];
                        int[] bPacketSmall = new int[5];
                        int[] cPacketSmall = new int[5];
                        for (int k = 0; k < 4; k++) {
                            aPacketSmall[k] = aPreview[k];
                            bPacketSmall[k] = bPreview[k];
                            cPacketSmall[k] = cPreview[k];
                        }
                        aPacketSmall[4] = 888888;
                        bPacketSmall[4] = 888888;
                        cPacketSmall[4] = 888888;
                        listener.offerSamples(aPacketSmall, bPacketSmall, cPacketSmall);
                    } else {
                        listener.offerSamples(aPreview, bPreview, cPreview);
                    }
                }else{
                    if(listener.isReady()) {
                        // Channel mode 2 sends one array holding a's four averages, then b's, then
                        // c's, with 888888 at index 12 when the listener is ready; the other two
                        // arguments are null.
                        int[] abcPacketSmall = new int[12+1];
                        int index = 0;
                        for (int k = 0; k < 4; k++) {
                            abcPacketSmall[index] = aPreview[k];
                            index++;
                        }
                        for (int k = 0; k < 4; k++) {
                            abcPacketSmall[index] = bPreview[k];
                            index++;
                        }
                        for (int k = 0; k < 4; k++) {
                            abcPacketSmall[index] = cPreview[k];
                            index++;
                        }
                        abcPacketSmall[12] = 888888;
                        listener.offerSamples(abcPacketSmall, null, null);
                    } else{
                        int[] abcPacketSmall = new int[12];
                        int index = 0;
                        for (int k = 0; k < 4; k++) {
                            abcPacketSmall[index] = aPreview[k];
                            index++;
                        }
                        for (int k = 0; k < 4; k++) {
                            abcPacketSmall[index] = bPreview[k];
                            index++;
                        }
                        for (int k = 0; k < 4; k++) {
                            abcPacketSmall[index] = cPreview[k];
                            index++;
                        }
                        listener.offerSamples(abcPacketSmall, null, null);
                    }
                }
                // Channel mode 1 sends each channel to its own cache with the same step: a to
                // cache one, b to two, c to three. Only a's call passes cacheNewId, so the
                // listener session follows channel a.
                if (BleDeviceThread.channelMode == 1) {
                    store(SpyderHelper.convertListToByteArray(aPacket), startTimestamp, step, 1, true);
                    store(SpyderHelper.convertListToByteArray(bPacket), startTimestamp, step, 2, false);
                    store(SpyderHelper.convertListToByteArray(cPacket), startTimestamp, step, 3, false);
                    // store releases the lock before returning, so it is taken again here. Flush
                    // passes only post tasks, so the lock is held for the checks and not for file
                    // writes.
                    this.lock.lock();
                    this.flushAll();
                    this.lock.unlock();
                } else {
                    // Channel mode 2 stores all three runs in cache two and runs a regular
                    // cache-two pass after each one.
                    store(SpyderHelper.convertListToByteArray(aPacket), startTimestamp, step, 2, true);
                    this.lock.lock();
                    this.flushCacheTwo(false);
                    this.lock.unlock();
                    store(SpyderHelper.convertListToByteArray(bPacket), startTimestamp, step + 24L, 2, false);
                    this.lock.lock();
                    this.flushCacheTwo(false);
                    this.lock.unlock();
                    store(SpyderHelper.convertListToByteArray(cPacket), startTimestamp, step + 48L, 2, false);
                    this.lock.lock();
                    this.flushCacheTwo(false);
                    this.lock.unlock();
                }
            }
        } else if (packet.type == PacketType.HISTORY_DATA) {
            // History packets go through the same parse, mode check and zero checks, but without
            // previews, RttEstimator or lead-off updates. Every store call passes cacheNewId
            // false, so intervalOffset and the listener session are untouched.
            byte[] data = packet.getData();
            if (data.length == 153) {
                byte[] stepBytes = new byte[4];
                byte[] timestampBytes = new byte[4];
                ArrayList<Byte> aPacket = new ArrayList<Byte>();
                ArrayList<Byte> bPacket = new ArrayList<Byte>();
                ArrayList<Byte> cPacket = new ArrayList<Byte>();
                byte mode = 0;
                for (int i = 0; i < data.length; i++) {
                    if (i < 4) {
                        timestampBytes[i] = data[i];
                    } else if (i < 8) {
                        stepBytes[i - 4] = data[i];
                    } else if (i < 152) {
                        if (BleDeviceThread.channelMode == 1) {
                            int groupOffset = (i - 8) % 6;
                            if (groupOffset < 2) {
                                aPacket.add(data[i]);
                            } else if (groupOffset < 4) {
                                bPacket.add(data[i]);
                            } else {
                                cPacket.add(data[i]);
                            }
                        } else {
                            long byteOffset = i - 8;
                            if (byteOffset < 96L / 2L) {
                                aPacket.add(data[i]);
                            } else if (byteOffset < 96L) {
                                bPacket.add(data[i]);
                            } else {
                                cPacket.add(data[i]);
                            }
                        }
                    } else {
                        mode = data[i];
                    }
                }
                if ((isModeOne(mode) && BleDeviceThread.channelMode == 1) || (!isModeOne(mode) && BleDeviceThread.channelMode == 2)) {
                    System.out.println("MODE MISMATCH - DROPPING HISTORY PACKET");
                    return;
                }
                long step = SpyderHelper.convertDataToLong(stepBytes);
                if (BleDeviceThread.channelMode == 2) {
                    step = step * 3L;
                }
                long startTimestamp = SpyderHelper.convertDataToLong(timestampBytes);
                if (startTimestamp == 0 || step == 0) {
                    return;
                }
                if(BleDeviceThread.channelMode == 1) {
                    store(SpyderHelper.convertListToByteArray(aPacket), startTimestamp, step, 1, false);
                    store(SpyderHelper.convertListToByteArray(bPacket), startTimestamp, step, 2, false);
                    store(SpyderHelper.convertListToByteArray(cPacket), startTimestamp, step, 3, false);
                    this.lock.lock();
                    this.flushAll();
                    this.lock.unlock();
                } else{
                    store(SpyderHelper.convertListToByteArray(aPacket), startTimestamp, step, 2, false);
                    this.lock.lock();
                    this.flushCacheTwo(false);
                    this.lock.unlock();
                    store(SpyderHelper.convertListToByteArray(bPacket), startTimestamp, step + 24L, 2, false);
                    this.lock.lock();
                    this.flushCacheTwo(false);
                    this.lock.unlock();
                    store(SpyderHelper.convertListToByteArray(cPacket), startTimestamp, step + 48L, 2, false);
                    this.lock.lock();
                    this.flushCacheTwo(false);
                    this.lock.unlock();
                }
            }
        } else if (packet.type == PacketType.CLEANUP_DATA) {
            // The final pass over all three caches; flushCacheOne describes its thresholds.
            this.lock.lock();
            this.flush(true);
            this.lock.unlock();
        }
    }

    /**
     * A regular pass over all three caches; processPacket calls it with the lock held.
     */
    public void flushAll() {
        flush(false);
    }

    /**
     * Writes out cache-one entries. A regular pass takes entries with at least 1250 pieces (1250 ×
     * 24 = 30000 samples). A final pass takes entries with at least 1150 pieces (27600 samples)
     * whose timestamp and lastModify both report more than 5 * 60 elapsed from getTimeElapsed.
     * Byte building and file writing run later on the main looper. A null device skips every
     * write. Any JSONException ends the pass and skips the remaining keys.
     */
    private void flushCacheOne(boolean isLast) {
        try {
            Set<String> keys = cacheOne.keySet();
            for (String key : keys) {
                if (!isLast) {
                    JSONObject currentObject = cacheOne.get(key);
                    if (currentObject != null) {
                        String timestamp = currentObject.getString("timestamp");
                        JSONArray currentCache = currentObject.getJSONArray("data");
                        boolean canProcess = currentObject.getBoolean("canProcess");
                        if (currentCache.length() >= 1250L && canProcess && this.device != null) {
                            currentObject.put("canProcess", false);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                lock.lock();
                                byte[] bytes = buildBytes(currentCache);
                                lock.unlock();
                                if (bytes != null && bytes.length / 2 >= 30000L) {
                                    File saveFile = getCacheFile(1, timestamp);
                                    try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                                        FileChannel outChan = fos.getChannel();
                                        outChan.write(ByteBuffer.wrap(bytes));
                                        outChan.force(true);
                                        outChan.close();
                                        fos.close();
                                        // The key is removed only after the file is forced to
                                        // disk, and only while it still maps to this entry. If the
                                        // file cannot be opened, the entry stays cached.
                                        lock.lock();
                                        cacheOne.remove(key, currentObject);
                                        lock.unlock();
                                    } catch (FileNotFoundException e) {
                                        FileLogger.writeLog("create dat file:" + e, this.context);
                                    } catch (IOException e) {
                                        // Any other I/O failure, such as full storage, is
                                        // logged too, and the entry stays cached.
                                        FileLogger.writeLog("write dat file:" + e, this.context);
                                    }
                                    // The marker step runs after the write attempt whether or not
                                    // that attempt succeeded, and only in the regular pass of
                                    // cache one. It writes the listener's log array as JSON text,
                                    // replacing any file of the same name.
                                    JSONArray logList = listener.getLog();
                                    if (logList != null && logList.length() > 0) {
                                        try {
                                            FileOutputStream markerStream;
                                            System.out.println("OUTPUTTING MARKER TO DIR");
                                            String[] sessionInfo = this.listener.getSessionInfo();
                                            // The marker name is the part of the session's first
                                            // field before its first dot, plus .mrk3, so a field
                                            // such as name.dat4 gives name.mrk3 in the same
                                            // UpdateDat folder as the data files.
                                            File markerFile = new File(StoragePaths.getBasePath(context)+"UpdateDat//" + sessionInfo[0].split("\\.")[0] + ".mrk3");
                                            markerStream = new FileOutputStream(markerFile);
                                            ByteBuffer logBytes = ByteBuffer.wrap(logList.toString().getBytes());
                                            FileChannel markerChannel = markerStream.getChannel();
                                            markerChannel.write(logBytes);
                                            markerChannel.force(true);
                                            markerChannel.close();
                                            markerStream.close();
                                        } catch (FileNotFoundException e) {
                                            // Marker failures are only printed, not written to the
                                            // file log.
                                            e.printStackTrace();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } else {
                    JSONObject currentObject = cacheOne.get(key);
                    if (currentObject != null) {
                        String timestamp = currentObject.getString("timestamp");
                        JSONArray currentCache = currentObject.getJSONArray("data");
                        String lastModify = currentObject.getString("lastModify");
                        if (currentCache.length() >= 1150L && this.device != null && SpyderHelper.getTimeElapsed(timestamp) > 5 * 60L && SpyderHelper.getTimeElapsed(lastModify) > 5 * 60L) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                lock.lock();
                                // isLast is always true in this branch, so buildBytes applies the
                                // 27600-sample threshold.
                                byte[] bytes = buildBytes(currentCache, isLast);
                                lock.unlock();
                                if (bytes != null) {
                                    if (bytes.length / 2 >= 30000L) {
                                        File saveFile = getCacheFile(1, timestamp);
                                        try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                                            FileChannel outChan = fos.getChannel();
                                            outChan.write(ByteBuffer.wrap(bytes));
                                            outChan.force(true);
                                            outChan.close();
                                            fos.close();
                                            lock.lock();
                                            cacheOne.remove(key, currentObject);
                                            lock.unlock();
                                        } catch (FileNotFoundException e) {
                                            FileLogger.writeLog("create dat file:" + e, this.context);
                                        } catch (IOException e) {
                                            FileLogger.writeLog("write dat file:" + e, this.context);
                                        }
                                    }
                                } else {
                                    lock.lock();
                                    // Entries that cannot be built are dropped only while cacheOne
                                    // holds more than 50 entries.
                                    if (cacheOne.size() > 50) {
                                        cacheOne.remove(key, currentObject);
                                    }
                                    lock.unlock();
                                }
                            });
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Same passes as flushCacheThree, for cacheTwo and its .dat4 files. In channel mode 2 it runs
     * after every stored run, so a block completed by any of a packet's three pieces is posted
     * while that packet is processed.
     */
    private void flushCacheTwo(boolean isLast) {
        try {
            Set<String> keys = cacheTwo.keySet();
            for (String key : keys) {
                if (!isLast) {
                    JSONObject currentObject = cacheTwo.get(key);
                    if (currentObject != null) {
                        String timestamp = currentObject.getString("timestamp");
                        JSONArray currentCache = currentObject.getJSONArray("data");
                        boolean canProcess = currentObject.getBoolean("canProcess");
                        if (currentCache.length() >= 1250L && canProcess && this.device != null) {
                            currentObject.put("canProcess", false);
                            new Handler(Looper.getMainLooper()).post(() -> {
                                lock.lock();
                                byte[] bytes = buildBytes(currentCache);
                                lock.unlock();
                                if (bytes != null && bytes.length / 2 >= 30000L) {
                                    File saveFile = getCacheFile(2, timestamp);
                                    try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                                        FileChannel outChan = fos.getChannel();
                                        outChan.write(ByteBuffer.wrap(bytes));
                                        outChan.force(true);
                                        outChan.close();
                                        fos.close();
                                        lock.lock();
                                        cacheTwo.remove(key, currentObject);
                                        lock.unlock();
                                    } catch (FileNotFoundException e) {
                                        FileLogger.writeLog("create dat file:" + e, this.context);
                                    } catch (IOException e) {
                                        FileLogger.writeLog("write dat file:" + e, this.context);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    JSONObject currentObject = cacheTwo.get(key);
                    if (currentObject != null) {
                        String timestamp = currentObject.getString("timestamp");
                        JSONArray currentCache = currentObject.getJSONArray("data");
                        String lastModify = currentObject.getString("lastModify");
                        if (currentCache.length() >= 1150L && this.device != null && SpyderHelper.getTimeElapsed(timestamp) > 5 * 60L && SpyderHelper.getTimeElapsed(lastModify) > 5 * 60L) {
                            new Handler(Looper.getMainLooper()).post(() -> {
                                lock.lock();
                                byte[] bytes = buildBytes(currentCache, isLast);
                                lock.unlock();
                                if (bytes != null) {
                                    if (bytes.length / 2 >= 30000L) {
                                        File saveFile = getCacheFile(2, timestamp);
                                        try (FileOutputStream fos = new FileOutputStream(saveFile)) {
                                            FileChannel outChan = fos.getChannel();
                                            outChan.write(ByteBuffer.wrap(bytes));
                                            outChan.force(true);
                                            outChan.close();
                                            fos.close();
                                            lock.lock();
                                            cacheTwo.remove(key, currentObject);
                                            lock.unlock();
                                        } catch (FileNotFoundException e) {
                                            FileLogger.writeLog("create dat file:" + e, this.context);
                                        } catch (IOException e) {
                                            FileLogger.writeLog("write dat file:" + e, this.context);
                                        }
                                    }
                                } else {
                                    lock.lock();
                                    if (cacheTwo.size() > 50) {
                                        cacheTwo.remove(key, currentObject);
                                    }
                                    lock.unlock();
                                }
                            });
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Replaces the maps instead of clearing them. Posted write tasks read the static field when
     * they run, but remove a key only while it maps to their own entry, so a task posted before
     * this call leaves the new map's entries alone.
     */
    public static void clearCaches() {
        // No lock is taken here; a flush pass already iterating the old map keeps iterating that
        // map.
        cacheOne = new HashMap<String, JSONObject>();
        cacheTwo = new HashMap<String, JSONObject>();
        cacheThree = new HashMap<String, JSONObject>();
    }

    /**
     * The name is deviceName_minTuple.dat followed by cacheNumber + 2, so caches 1, 2 and 3 give .dat3,
     * .dat4 and .dat5. Requires a non-null device.
     */
    public String buildFileName(int cacheNumber, String minTuple) {
        return device.getDeviceName() + "_" + minTuple + ".dat" + (cacheNumber + 2);
    }

    /**
     * The lead-off state becomes 1 when any of bits 1 to 3 is set and 0 when all three are clear.
     * Bit 0 is read separately by isModeOne.
     */
    private void updateMode(byte data) {
        int bit1 = ((data >> 1) & 1) == 1 ? 1 : 0;
        int bit2 = ((data >> 2) & 1) == 1 ? 1 : 0;
        int bit3 = ((data >> 3) & 1) == 1 ? 1 : 0;
        // leadOffState is a static field of BleDeviceThread, written here from the worker thread
        // and read again by the delayed tasks on the main thread.
        int oldLeadOffState = BleDeviceThread.leadOffState;
        if (bit1 == 0 && bit2 == 0 && bit3 == 0) {
            BleDeviceThread.leadOffState = 0;
        } else {
            BleDeviceThread.leadOffState = 1;
        }
        // notify only if the new state still holds after the delay
        if (oldLeadOffState == 1 && BleDeviceThread.leadOffState == 0) {
            // While one notification is pending, a reverse transition schedules nothing. For
            // example, going off at time 0 schedules a task for 5000 ms; if the state returns to 0
            // at 2000 ms, no lead-on task is posted, and the first task finds 0 and shows nothing,
            // so neither notification appears.
            if (notifyHandler == null) {
                notifyHandler = new Handler(Looper.getMainLooper());
                notifyHandler.postDelayed(() -> {
                    notifyHandler = null;
                    if (BleDeviceThread.leadOffState == 0) {
                        SpyderHelper.showNotification(SpyderHelper.NOTIF_DEVICE_LEAD_ON, context);
                    }
                }, 5000);
            }
        } else if (oldLeadOffState == 0 && BleDeviceThread.leadOffState == 1) {
            if (notifyHandler == null) {
                notifyHandler = new Handler(Looper.getMainLooper());
                notifyHandler.postDelayed(() -> {
                    notifyHandler = null;
                    if (BleDeviceThread.leadOffState == 1) {
                        SpyderHelper.showNotification(SpyderHelper.NOTIF_DEVICE_LEAD_OFF, context);
                    }
                }, 5000);
            }
        }
    }

    /**
     * cacheNumber selects the cache: 1, 2 or 3, and any other value stores nothing. step is the id of
     * the piece's first sample, and startTimestamp is the epoch base for block times.
     */
    public void store(byte[] packetBytes, long startTimestamp, long step, int cacheNumber, boolean cacheNewId) {
        if (cacheNewId) {
            // id is the block index. For step 30012 it is 1 and intervalOffset is 12, which resets
            // the log; step 30048 gives 48 and leaves the log alone.
            long id = (long) Math.floor(step / 30000.0);
            // position of this packet inside its 30000-sample block
            intervalOffset = step - id * 30000;
            // An offset of 24 or less means the packet begins within the first 24 samples of a
            // block, so the listener starts a new marker log.
            if (intervalOffset <= 24) {
                this.listener.resetLog();
            }
            // Only the first live packet after the listener becomes ready names the session. The
            // flag is cleared here, so later packets keep that session until the listener is set
            // ready again.
            if (this.listener.isReady()) {
                // This is the same block start time that addToCacheOne computes for this step, so
                // the session id equals the block's cache-two file name, with its .dat4 ending, in
                // either channel mode.
                String minuteHour = SpyderHelper.getTimestampFromEpoch((long) Math.floor(id * 30000.0 / 533.0) + startTimestamp);
                this.listener.setReady(false);
                this.listener.setSessionId(buildFileName(2, minuteHour));
                this.listener.setSessionExtra("" + intervalOffset);
            }
        }
        // The cache update runs under the lock because posted write tasks read entries and remove
        // keys under it.
        this.lock.lock();
        if (cacheNumber == 1) {
            addToCacheOne(packetBytes, startTimestamp, step);
        } else if (cacheNumber == 2) {
            addToCacheTwo(packetBytes, startTimestamp, step);
        } else if (cacheNumber == 3) {
            addToCacheThree(packetBytes, startTimestamp, step);
        }
        this.lock.unlock();
    }

    /**
     * Same logic as addToCacheThree, for cacheOne.
     */
    public void addToCacheOne(byte[] data, long timestamp, long chunkId) {
        long chunk = (long) Math.floor(chunkId / 30000.0);
        String minuteHour = SpyderHelper.getTimestampFromEpoch(timestamp + (long) Math.floor(chunk * 30000.0 / 533.0));
        try {
            if (cacheOne.get(chunk + "") == null) {
                JSONObject object = new JSONObject();
                object.put("timestamp", minuteHour);
                object.put("data", new JSONArray());
                cacheOne.put(chunk + "", object);
            } else {
                JSONObject object = cacheOne.get(chunk + "");
                if (object != null && !object.getString("timestamp").equalsIgnoreCase(minuteHour)) {
                    object = new JSONObject();
                    object.put("timestamp", minuteHour);
                    object.put("data", new JSONArray());
                    cacheOne.put(chunk + "", object);
                }
            }
            JSONObject object = cacheOne.get(chunk + "");
            if (object != null) {
                JSONArray elements = object.getJSONArray("data");
                if (SpyderHelper.findObjectById(elements, chunkId) == null) {
                    JSONObject piece = new JSONObject();
                    piece.put("id", chunkId);
                    piece.put("data", data);
                    elements.put(piece);
                    object.put("data", SpyderHelper.sortJSONArrayById(elements));
                    object.put("canProcess", true);
                    object.put("lastModify", SpyderHelper.getTimestampFromEpoch(SpyderHelper.getNowEpochTimestamp()));
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Checks cache one, then two, then three. Each pass only posts tasks, so the tasks run on the
     * main looper in the order they were posted.
     */
    public void flush(boolean isLast) {
        flushCacheOne(isLast);
        flushCacheTwo(isLast);
        flushCacheThree(isLast);
    }

    /**
     * Regular-pass form, which requires all 30000 samples to be present.
     */
    private byte[] buildBytes(JSONArray packetCache) {
        return buildBytes(packetCache, false);
    }

    /**
     * Assembles one 30000-sample block as 60000 bytes, or returns null when too few samples are
     * present. Pieces are expanded into a map from sample id to two bytes, a 30000-id window is
     * chosen from the first and last piece ids, and ids with no sample are written as zero bytes.
     */
    private byte[] buildBytes(JSONArray packetCache, boolean isLast) {
        Map<String, byte[]> samplesById = new HashMap<String, byte[]>();
        try {
            // An empty array makes getJSONObject(0) throw JSONException, which ends in the null
            // return.
            long startId = packetCache.getJSONObject(0).getLong("id");
            long lastId = packetCache.getJSONObject(packetCache.length() - 1).getLong("id");
            // endId is the id just past the last sample of the last piece, because every piece
            // holds 24 samples.
            long endId = lastId + 24;
            // blockStart rounds the first id down to a multiple of 30000; for startId 30048 it is
            // 30000, and blockEnd is 60000.
            long blockStart = (long) (Math.floor(startId / 30000.0) * 30000.0);
            long blockEnd = blockStart + 30000L;
            // pick the 30000-sample window to write out
            if (endId - startId < 30000L) {
                // The first piece starts 24 or more ids into its block and the pieces end inside
                // it, so the window is the whole block. For first id 30048 and last id 59952,
                // endId is 59976 and the window is 30000 to 60000.
                if (startId >= blockStart + 24L && endId < blockEnd) {
                    startId = blockStart;
                    endId = blockEnd;
                } else if (startId < blockStart + 24L) {
                    endId = startId + 30000L;
                } else if (endId >= 30000L) {
                    startId = lastId - 30000L + 24L;
                } else {
                    startId = blockStart;
                    endId = blockEnd;
                }
            }
            // counter counts distinct present samples across all pieces, including those outside
            // the window.
            long counter = 0L;
            for (int j = 0; j < packetCache.length(); j++) {
                // Each piece's samples take consecutive ids starting at the piece id, two bytes
                // each, so a 48-byte piece with id 720 covers ids 720 to 743.
                long id = packetCache.getJSONObject(j).getLong("id");
                byte[] packet = (byte[]) packetCache.getJSONObject(j).get("data");
                for (int i = 0; i < packet.length; i += 2) {
                    // 0xFFFF marks a missing sample
                    if(packet[i] != -1 || packet[i + 1] != -1) {
                        // A second sample for an id that is already filled is ignored and only
                        // reported on standard output. The first one stored wins, in array order,
                        // which is id order.
                        if (samplesById.get(id + "") == null) {
                            byte[] bytes = new byte[2];
                            bytes[0] = packet[i];
                            bytes[1] = packet[i + 1];
                            samplesById.put(id + "", bytes);
                            counter++;
                        } else {
                            System.out.println("OVERLAP DETECTED");
                        }
                    }
                    // The id advances for missing samples too, so a gap keeps later samples at
                    // their own ids.
                    id++;
                }
            }
            if(isLast){
                // The final form needs 30000 - 2400 = 27600 present samples and the regular form
                // all 30000; 1150 complete pieces give exactly 27600.
                if(counter>=30000l-2400L) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    // Walks the window in id order, writing the stored pair or two zero bytes for
                    // an absent id, and stops at endId or after 30000 samples.
                    while (startId < endId && (output.size() / 2) < 30000) {
                        if (samplesById.get(startId + "") != null) {
                            output.write(samplesById.get(startId + ""));
                        } else {
                            byte[] bytes = {0, 0};
                            output.write(bytes);
                        }
                        startId++;
                    }
                    if (output.size() / 2 != 30000) {
                        return null;
                    }
                    return output.toByteArray();
                }
            } else {
                if (counter >= 30000l) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    while (startId < endId && (output.size() / 2) < 30000) {
                        if (samplesById.get(startId + "") != null) {
                            output.write(samplesById.get(startId + ""));
                        } else {
                            byte[] bytes = {0, 0};
                            output.write(bytes);
                        }
                        startId++;
                    }
                    if (output.size() / 2 != 30000) {
                        return null;
                    }
                    return output.toByteArray();
                }
            }
        } catch (JSONException e) {
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    public File getCacheFile(int cacheNumber, String minTuple) {
        // The file sits in the UpdateDat folder under StoragePaths' base path; java.io.File
        // collapses the doubled slash. No folder is created here, so a missing folder shows up as
        // the FileNotFoundException that the flush tasks log.
        String fileName = buildFileName(cacheNumber, minTuple);
        return new File(StoragePaths.getBasePath(this.context)+"UpdateDat//"+fileName);
    }

    private boolean isModeOne(byte data) {
        // Tests bit 0 only; updateMode reads bits 1 to 3.
        return (data & 1) == 1;
    }
}
