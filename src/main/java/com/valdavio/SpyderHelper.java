/*
 * Static helpers that connect a host activity to SpyderService and pass the service's updates back
 * to the UI; nothing here needs an instance, and all state is held in static fields. setupSpyder
 * starts a chain that continues in permission and activity-result callbacks: runtime permissions,
 * then enabling Bluetooth, then battery optimization exclusion, and finally the storage folders
 * and database file. runSpyderService starts the service with a Messenger wrapping
 * spyderServiceHandler. Each message to that handler updates the static status fields, then goes
 * to spyderCallback if one is set, or else to currentContext when it declares the matching method.
 * The same handler drives WaveDraw, which paints the grid and trace onto the SurfaceView from
 * getWaveformView. Scanning, marker dialogs, notifications and the time, JSON and download
 * utilities share the same static fields.
 */
package com.valdavio;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.bluetooth.BluetoothDevice2;
import app.bluetooth.DatabaseCreator;
import app.bluetooth.DatabaseHelper;
import app.storage.StoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
All-in-one helper class for apps that use the Spyder device.

Requests permissions, initializes Bluetooth and the file system, draws the waveform and
forwards updates from SpyderService to a SpyderHelperCallback (or to a context implementing it).
*/
public class SpyderHelper extends AppCompatActivity {

    //Custom callback for outside use
    private static SpyderHelperCallback spyderCallback;

    //Status / device BT UUID enums
    public static final int DISPLAY_INITIALIZING = 0;
    /**
     * DISPLAY_* codes 0 to 3 are message "what" values; the handler stores each one as
     * serviceStatusCode, together with the bundle's "message" text.
     */
    public static final int DISPLAY_BT_CONNECTING = 1;
    public static final int DISPLAY_SERVICE_RUNNING = 2;
    public static final int DISPLAY_STORAGE_PROBLEM = 3;
    /**
     * NOTIF_* codes choose the text in showNotification and are also passed as the notification
     * id, so a second notice of the same type replaces the first one in the shade.
     */
    public static final int NOTIF_BT_CONNECTING = 1;
    public static final int NOTIF_BT_CONNECTED = 2;
    public static final int NOTIF_DEVICE_LOW_POWER = 3;
    public static final int NOTIF_DEVICE_LEAD_OFF = 4;
    public static final int NOTIF_DEVICE_LEAD_ON = 5;
    /**
     * These are handler message codes as well. They overlap numerically with NOTIF_* (UPDATE_HR
     * and NOTIF_DEVICE_LEAD_OFF are both 4), but the two sets are read in different places: the
     * handler and showNotification. The handler also accepts the literal code 13.
     */
    public static final int DRAW_WAVEFORM = 6;
    public static final int UPDATE_HR = 4;
    public static final int RECEIVED_ECG_DATA = 5;
    public static final int DEVICE_STATUS_UPDATED = 8;
    /**
     * Compared case-insensitively against lastKnownMode; in this class only BT_DEVICE_MODE_2 is
     * tested, by is_Gen2DeviceMode2.
     */
    public static final String BT_DEVICE_MODE_1 = "3";
    public static final String BT_DEVICE_MODE_2 = "1";
    /**
     * Parsed with UUID.fromString in scanDevices and passed as the LE scan filter, so only devices
     * advertising this service reach leScanCallback.
     */
    public static final String serviceUUID = "778899AA-BBCC-DDEE-FF00-112233445566";

    //Permission codes
    private static final int REQUEST_PERMISSION_BLUETOOTH_CONNECT = 9928;
    /**
     * Both request codes are matched in onRequestPermissionsResult. initBluetooth uses the
     * Bluetooth code for its location permissions too.
     */
    private static final int REQUEST_PERMISSION_NOTIFICATIONS = 9929;

    //Notification channel
    private static final String CHANNEL_ID = "spyder_alerts_channel";

    /**
     * The Intent that started the service. isSpyderServiceRunning only checks that this is
     * non-null; runSpyderService sets it and stopSpyderService clears it.
     */
    private static Intent spyderService = null;

    //Service status enums
    private static int serviceStatusCode = -1;
    /**
     * -1 with an empty message means no status has arrived since the class loaded or since
     * stopSpyderService reset both values.
     */
    private static String serviceStatusMessage = "";

    //Top activity context
    private static Context currentContext = null;

    //Bluetooth and SD Card permission flags
    private static boolean permissionsSetupComplete = false;
    /**
     * Set by setSelectedBluetoothDeviceString and performFirmwareUpdate and cleared by
     * connectedDeviceSetupDone; permissionsSetupComplete, above, becomes true only once battery
     * optimization exclusion is confirmed.
     */
    private static boolean bluetoothSetupRequired = false;

    /**
     * Assigned in setupSpyder, or lazily in scanDevices. getBondedDevices and stopScanDevices use
     * it without a null check, so one of those two must have run first.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null exactly while a discovery receiver is registered on scanContext; scanDevices and
     * stopScanDevices use it as their flag.
     */
    private static BroadcastReceiver searchDevices = null;
    //Context that scanDevices registered its receiver on
    private static Context scanContext = null;

    /**
     * Fetched once in setupSpyder. requestBatteryOptimization and the battery launcher callback
     * both read it.
     */
    static PowerManager powerManager = null;
    /**
     * Created by registerLaunchers. initBluetooth and requestBatteryOptimization call launch on
     * them, so setupSpyder must have run once with shouldRegisterLaunchers true before those paths
     * are reached.
     */
    private static ActivityResultLauncher<Intent> btResultLauncher;
    private static ActivityResultLauncher<Intent> batteryResultLauncher;

    //Waveform values
    private static SurfaceView waveformView;
    /**
     * Becomes true once the service has been asked to stream UI data for the current view; from
     * then on, getWaveformView returns that view instead of building a new one.
     */
    private static boolean showThreadStarted = false;

    /**
     * Three flags addressed as 1, 2 and 3 through is_drawWaveform, setDrawWaveform and
     * toggleDrawWaveform; any other index reads as false, and writes to it are ignored.
     */
    private static boolean drawWaveform1 = false;
    private static boolean drawWaveform2 = true;
    private static boolean drawWaveform3 = false;
    /**
     * Changed only by setGen2WaveformType, which applies the change on the main looper.
     */
    private static boolean isGen2 = true;

    /**
     * Holds the last UPDATE_HR value; it starts at 0 and destroyWaveformView resets it to 0.
     */
    private static int heartRate;

    /**
     * These four values are overwritten together on each DEVICE_STATUS_UPDATED message; until the
     * first one arrives they stay at -1 and empty strings.
     */
    public static int lastKnownStorageLevel = -1;
    public static int lastKnownBatteryLevel = -1;
    public static String lastKnownMode = "";
    public static String lastKnownFirmwareVersion = "";

    //Waveform drawing state
    private static Paint mPaint = new Paint();
    /**
     * The paints are reused across frames and reconfigured for every line; destroyWaveformView
     * swaps them for fresh ones.
     */
    private static Paint mTextPaint = new Paint();
    private static Canvas canvas = null;
    /**
     * Keeps the last full sample buffer, so that later frames only need to patch their newest four
     * samples.
     */
    private static short[] btBuf = null;
    /**
     * These layout values are recomputed on every WaveDraw call from the view's current size.
     */
    private static int gridPixel = 0;
    private static int diagramWidth;
    private static int diagramHeight;
    private static float xStep = 0f;

    /**
     * Samples per grid cell: xStep is gridPixel / Sampling. With a 50 px cell each sample advances
     * the trace by 2 px.
     */
    private static float Sampling = 25; //density

    /**
     * Value 1 selects the alternate colour branches in WaveDraw. The field is never reassigned in
     * this class, so the else branches are the ones that run.
     */
    private static int version = 0;

    /**
     * Every drawing loop in WaveDraw tests this flag; nothing in this class sets it to false.
     */
    private static boolean Running = true;
    /**
     * The end point of the last trace segment, carried from one WaveDraw call to the next so that
     * frames join up.
     */
    private static float oldX = 0f;
    private static float oldY = 0f;

    /**
     * Index 0 is the unit label and indexes 1 to 10 label the lines from top to bottom. WaveDraw
     * caps its row count at this array's length, 11.
     */
    private static final String[] ScaleNumber = { "mV" , "4" , "3" , "2" , "1" , "0" , "-1" , "-2","-3","-4","-5"};

    /**
     * Uses scanContext, the context that scanDevices was given. Results go to the context only,
     * never to spyderCallback.
     */
    private static BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Returns silently unless the permission for the running API level is held:
            // BLUETOOTH_CONNECT from Android 12 (S), BLUETOOTH before that.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(scanContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                } else {
                    if (ActivityCompat.checkSelfPermission(scanContext, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                }
                // hasMethod matches only the method name, so the cast below also needs scanContext
                // to implement SpyderHelperCallback.
                if(hasMethod(scanContext, "bluetoothDeviceDiscovered")){
                    // The JSON is built and the callback invoked on the AsyncTask thread pool, so
                    // bluetoothDeviceDiscovered runs off the scan callback's thread.
                    AsyncTask.execute(() -> {
                        try {
                            JSONObject info = new JSONObject();
                            // A device that reports no name is passed on as "Unknown Device"; its
                            // address is always included.
                            info.put("deviceId", device.getName() != null ? device.getName() : "Unknown Device");
                            info.put("deviceAddr", device.getAddress());
                            ((SpyderHelperCallback) scanContext).bluetoothDeviceDiscovered(info);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    //Runs when SpyderService needs to send info back to the front-end
    private static Handler spyderServiceHandler = new Handler() {
        // Created with the no-argument constructor, so messages are handled on the looper of the
        // thread that first loaded this class.
        @Override
        public void handleMessage(Message msg) {
            // Each case stores its values first and then forwards them. spyderCallback takes
            // priority; currentContext is used only when no callback is set and it declares the
            // method by name.
            switch (msg.what) {
                case SpyderHelper.DISPLAY_INITIALIZING:
                case SpyderHelper.DISPLAY_BT_CONNECTING:
                case SpyderHelper.DISPLAY_SERVICE_RUNNING:
                case SpyderHelper.DISPLAY_STORAGE_PROBLEM:
                    // The status is stored before the callback runs, so updateDisplay reads the
                    // new values through getServiceStatusCode and getServiceStatusMessage.
                    serviceStatusCode = msg.what;
                    serviceStatusMessage = msg.getData().getString("message");

                    if(spyderCallback != null){
                        spyderCallback.updateDisplay();
                    }else if(currentContext != null && hasMethod(currentContext, "updateDisplay")){
                        ((SpyderHelperCallback) currentContext).updateDisplay();
                    }
                    break;
                case SpyderHelper.UPDATE_HR:
                    // Bundle.getInt returns 0 when the "hr" key is absent, so a message without it
                    // resets the heart rate to 0.
                    heartRate = msg.getData().getInt("hr");

                    if(spyderCallback != null){
                        spyderCallback.updateHeartRate();
                    }else if(currentContext != null && hasMethod(currentContext, "updateHeartRate")){
                        ((SpyderHelperCallback) currentContext).updateHeartRate();
                    }
                    break;
                case SpyderHelper.RECEIVED_ECG_DATA:
                    // The ECG array is handed straight to the callback and is not kept here.
                    if(spyderCallback != null){
                        spyderCallback.receivedEcgData(msg.getData().getIntArray("ecgData"));
                    }else if(currentContext != null && hasMethod(currentContext, "receivedEcgData")){
                        ((SpyderHelperCallback) currentContext).receivedEcgData(msg.getData().getIntArray("ecgData"));
                    }
                    break;
                case SpyderHelper.DEVICE_STATUS_UPDATED:

                    // All four fields are updated before the callback, and the callback receives
                    // the same values it could read from the public fields.
                    lastKnownBatteryLevel = msg.getData().getInt("batteryLevel");
                    lastKnownStorageLevel = msg.getData().getInt("storageLevel");
                    lastKnownMode = msg.getData().getString("deviceMode");
                    lastKnownFirmwareVersion = msg.getData().getString("firmwareVersion");

                    if(spyderCallback != null){
                        spyderCallback.deviceStatusUpdated(lastKnownBatteryLevel, lastKnownStorageLevel, lastKnownMode, lastKnownFirmwareVersion);
                    }else if(currentContext != null && hasMethod(currentContext, "deviceStatusUpdated")){
                        ((SpyderHelperCallback) currentContext).deviceStatusUpdated(lastKnownBatteryLevel, lastKnownStorageLevel, lastKnownMode, lastKnownFirmwareVersion);
                    }
                    break;
                case SpyderHelper.DRAW_WAVEFORM:

                    // The frame is skipped when there is no view or no context. Any exception from
                    // WaveDraw is rethrown unchecked and propagates out of handleMessage.
                    if(currentContext != null && waveformView != null){
                        try {
                            SpyderHelper.WaveDraw(msg.getData().getShortArray("btBuf"), msg.getData().getInt("iDcount"), currentContext);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }

                    break;
                // Code 13 has no named constant. While the service runs, the whole Message is sent
                // to it as the Parcelable extra "MarkerObject" with action AddMarker. The local
                // spyderService shadows the static field, so the field is left unchanged.
                case 13:

                    //Let the Spyder service process the marker
                    if (isSpyderServiceRunning() && currentContext != null) {
                        Intent spyderService = new Intent(currentContext, SpyderService.class);
                        spyderService.setAction("SpyderService.AddMarker");
                        spyderService.putExtra("MarkerObject", msg);
                        currentContext.startService(spyderService);
                    }
                    break;
            }
        }
    };

    /**
     * Reads two bytes as an unsigned little-endian value, with byte 0 low and byte 1 high. For
     * example {0x34, 0x12} gives 0x1234 = 4660. The masks stop sign extension, so {0xFF, 0xFF}
     * gives 65535. Any other array length returns 0.
     */
    public static int convertDataToInt(byte[] data) {
        if (data.length != 2)
            return 0;
        return ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
    }

    /**
     * Reads four bytes as an unsigned little-endian 32-bit value held in a long. The 0xFFL masks
     * keep the 24-bit shift from going negative, so all 0xFF bytes give 4294967295. Any other
     * length returns 0.
     */
    public static long convertDataToLong(byte[] data) {
        if (data.length != 4)
            return 0;
        return ((data[3] & 0xFFL) << 24) | ((data[2] & 0xFFL) << 16) | ((data[1] & 0xFFL) << 8) | (data[0] & 0xFFL);
    }

    /**
     * Copies the list in order into a primitive array of the same size by unboxing each element.
     */
    public static byte[] convertListToByteArray(ArrayList<Byte> data){
        byte[] dataBuf = new byte[ data.toArray().length ];
        for (int i = 0; i < data.toArray().length; i++) {
            dataBuf[i] = data.get(i);
        }
        return  dataBuf;
    }

    /**
     * Returns the existing view while the service is streaming to it. Otherwise, if a parent is
     * given, it builds a new full-size SurfaceView but does not attach it; the caller must add it.
     * The parent only supplies the size sent to the service. With a null parent and no started
     * view, whatever waveformView holds is returned, which may be null.
     */
    public static SurfaceView getWaveformView(Context context, ViewGroup viewGroup){
        if(waveformView != null && showThreadStarted) {
            return waveformView;
        }else if(viewGroup != null){
            waveformView = new SurfaceView(context);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            waveformView.setLayoutParams(lp);
            // The empty grid is drawn 10 ms later on the main thread. If the surface cannot be
            // locked by then, WaveDraw simply returns false.
            new Handler(Looper.getMainLooper()).postDelayed(SpyderHelper::drawEmptyWaveform, 10);

            if(isSpyderServiceRunning()){

                // The UI stream is requested only once the service reports
                // DISPLAY_SERVICE_RUNNING. Otherwise showThreadStarted stays false, and the next
                // call builds another view.
                if(getServiceStatusCode() == DISPLAY_SERVICE_RUNNING){

                    showThreadStarted = true;

                    Intent spyderService = new Intent(context, SpyderService.class);
                    // The parent's size can still be 0 if it has not been laid out yet; these
                    // values are sent to the service as they are.
                    int viewWidth = viewGroup.getWidth();
                    int viewHeight = viewGroup.getHeight();
                    spyderService.putExtra("viewWidth", viewWidth);
                    spyderService.putExtra("viewHeight", viewHeight);
                    spyderService.setAction("SpyderService.StartUIService");
                    context.startService(spyderService);
                }
            }
        }

        return waveformView;
    }

    /**
     * Does nothing when no view exists. Otherwise it asks the service to stop UI updates, detaches
     * the view and resets all drawing state, so the next getWaveformView call starts from scratch.
     */
    public static void destroyWaveformView(Context context){

        if (SpyderHelper.waveformView != null){
            Intent spyderService = new Intent(context, SpyderService.class);
            spyderService.setAction("SpyderService.StopUIService");
            context.startService(spyderService);

            if(SpyderHelper.waveformView.getParent() != null){
                ((ViewGroup)SpyderHelper.waveformView.getParent()).removeView(SpyderHelper.waveformView);
            }

            diagramWidth = 0;
            diagramHeight = 0;
            mPaint = new Paint();
            mTextPaint = new Paint();
            canvas = null;
            btBuf = null;
            waveformView = null;
            showThreadStarted = false;
            heartRate = 0;
        }
    }

    /**
     * Merges the new samples into btBuf, locks the whole surface, and paints the background, the
     * grid with scale labels and then the trace, before posting the frame. Returns false when
     * there is no view or no canvas, and true after posting.
     */
    private static boolean WaveDraw(short[] iData, int iDcount, Context context) {

        //return early
        if (waveformView == null)
            return false;

        if( iData != null ) {

            // With a buffer already held and a count of at least 5, only the four samples before
            // iDcount are copied; a count of 100 updates indexes 96 to 99. Otherwise the whole
            // array is cloned. A null iData keeps the old buffer.
            if( btBuf != null && iDcount >= 5 ) {
                for( int idx = iDcount-4; idx < iDcount; idx++ ) {
                    btBuf[idx] = iData[idx];
                }
            }else{
                btBuf = iData.clone();
            }
        }

        // The size is read on every frame, so a resized view is redrawn at its new size.
        diagramWidth = waveformView.getWidth();
        diagramHeight = waveformView.getHeight();

        // A null canvas means the surface is not ready yet; the method then returns without
        // drawing.
        canvas = waveformView.getHolder().lockCanvas(new Rect(0, 0, diagramWidth, diagramHeight));

        if (canvas == null) {
             return false;
        }

        if( version == 1 ) {
            canvas.drawColor(0xFF800000);
        }
        else {
            canvas.drawColor(0xFF000058);
        }

        mPaint.setStrokeWidth(1);

        //font
        Typeface typeFont=Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        mTextPaint.setTypeface(typeFont);//Set the font settings to the brush

        // The label size comes from the canvasFontSize dimension resource, in pixels.
        int fontSize = context.getResources().getDimensionPixelSize(R.dimen.canvasFontSize);
        mTextPaint.setTextSize(fontSize);

        //one grid cell per tenth of the height
        // At least 1 px, and at most one line per scale label, on views under 50 px high.
        gridPixel  = Math.max(diagramHeight / 10, 1);
        //rowCount cells high
        int rowCount = Math.min(diagramHeight / gridPixel, ScaleNumber.length);

        //draw the horizontal lines
        for( int row = rowCount, number =0; row >= 1 && Running; row--, number++ ) {
            // With height 500, gridPixel is 50 and rowCount 10, so lines sit at y = 0, 50 … 450 and
            // every fifth line is drawn thicker. number runs 0 to 9 and indexes ScaleNumber.
            if( row % 5 == 0) {
                mPaint.setColor(0xFF003340);
                mPaint.setStrokeWidth(2);
                canvas.drawLine(0, diagramHeight - gridPixel * row, diagramWidth, diagramHeight - gridPixel * row, mPaint);
            }
            else {
                mPaint.setColor(0xFF003330);
                mPaint.setStrokeWidth(1);
                canvas.drawLine(0, diagramHeight - gridPixel * row, diagramWidth, diagramHeight - gridPixel * row, mPaint);
            }
            // The top line (number 0) carries the unit label, placed a quarter cell below the
            // line; every other label sits 1 px above its line.
            if( number == 0 ) {
                mTextPaint.setStrokeWidth(2);
                mTextPaint.setColor(Color.WHITE);
                canvas.drawText(ScaleNumber[number], 5, diagramHeight - gridPixel * row + gridPixel/4, mTextPaint);

            }
            else {
                mTextPaint.setStrokeWidth(2);
                mTextPaint.setColor(Color.WHITE);
                canvas.drawText(ScaleNumber[number], 5, diagramHeight - gridPixel * row -1, mTextPaint);
            }

            // At number 9, and again at 10 when there are 11 rows, the last label is drawn 5 px
            // above the bottom edge, below the lowest grid line.
            if ( number == 9 || number == 10 ) {
                mTextPaint.setStrokeWidth(2);
                mTextPaint.setColor(Color.WHITE);
                canvas.drawText(ScaleNumber[10], 5, diagramHeight - 5, mTextPaint);
            }
        }

        //draw the vertical lines
        int columnCount = diagramWidth / gridPixel  ;
        // Lines run from x = gridPixel to columnCount × gridPixel, with every fifth one drawn
        // thicker. A 1000 px wide view with 50 px cells gets 20 lines, at x = 50 to 1000.
        for( int column = 1; column <= columnCount && Running; column++ ) {
            if( column % 5 == 0) {
                mPaint.setColor(0xFF003340);
                mPaint.setStrokeWidth(2);
                canvas.drawLine(gridPixel * column, 0, gridPixel * column, diagramHeight, mPaint);
            }
            else {
                mPaint.setColor(0xFF003330);
                mPaint.setStrokeWidth(1);
                canvas.drawLine(gridPixel * column, 0, gridPixel * column, diagramHeight, mPaint);
            }
        }

        // This sets the trace colour; the marker branch below switches it temporarily and then
        // restores it.
        if( version == 1 )
            mPaint.setColor(Color.WHITE);
        else
            mPaint.setColor(0xFF00FF00);

        mPaint.setStrokeWidth(1);

        // The step comes from the cell size: height 500 gives a 50 px cell and 50 / 25 = 2 px.
        // Height 200 gives 20 / 25 = 0.8, which is clamped to 1.
        xStep  = gridPixel / Sampling;
        if ( xStep < 1 ) xStep = 1 ;

        // Reads the first iDcount entries of btBuf, so the buffer must hold at least that many. A
        // count of 0 draws only the grid.
        for (int i = 0; i < iDcount && Running; i++) {

            float x = i *  xStep;
            // The product and the division by 1024 are integer arithmetic, so 0 maps to the bottom
            // and 1024 to the top. For example, at height 500 a sample of 512 gives 500 - 250 =
            // 250, and a sample of 100 gives 500 - 48 = 452.
            float y = (float) diagramHeight - (diagramHeight * btBuf[i]) / 1024;

            // The value 2048 is drawn as a full-height vertical line in its own colour rather than
            // as a trace point. It leaves oldX and oldY unchanged, so the trace continues from the
            // point before it.
            if (btBuf[i] == 2048) {
                if( version == 1 )
                    mPaint.setColor(Color.YELLOW);
                else
                    mPaint.setColor(0xFF8B0000);
                mPaint.setStrokeWidth(2);
                canvas.drawLine(x, 0, x, diagramHeight, mPaint);

                if( version == 1 )
                    mPaint.setColor(Color.WHITE);
                else
                    mPaint.setColor(Color.GREEN);
                mPaint.setStrokeWidth(1);
            }
            else {
                // When the step from the previous point is not exactly one xStep (first sample or a
                // new frame), the segment is started one step to the left. Near x = 0, oldY is
                // reset so no line is drawn from the previous frame's last point.
                if ((x - oldX) != xStep) {
                    oldX = x - xStep;
                }
                if( x < 3 )
                    oldY = y;
                canvas.drawLine(oldX, oldY, x, y, mPaint);
                oldX = x;
                oldY = y;
            }
        }

        // Must follow every successful lockCanvas, as it posts the frame and releases the surface.
        waveformView.getHolder().unlockCanvasAndPost(canvas);
        return true;
    }

    /**
     * Passes no data and a count of 0, so only the background, grid and scale are drawn. The
     * view's own context is used: currentContext is null until the service runs.
     */
    public static void drawEmptyWaveform(){
        try {
            // When waveformView is null the null context is never used, because WaveDraw returns
            // before reading it.
            WaveDraw(null, 0, waveformView != null ? waveformView.getContext() : null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    //Custom pop-up marker dialogs.
    private static Dialog dialogMarker = null;
    /**
     * Tells the service that a marker is being set, then shows the marker dialog; the service
     * handler is passed into the dialog options.
     */
    public static void addPatientMarker(Context context){

        //Tell SpyderService that a marker is being set
        Intent spyderService = new Intent(context, SpyderService.class);
        spyderService.setAction("SpyderService.SetMarker");
        context.startService(spyderService);

        MarkerDialogFactory.MarkerDialogOptions options = new MarkerDialogFactory.MarkerDialogOptions(context, spyderServiceHandler);

        //Dismiss the dialog when either button is clicked
        options.setPrimaryButtonListener(new View.OnClickListener(){
            public void onClick(View v){
                if(dialogMarker != null){
                    dialogMarker.dismiss();
                }
            }
        });
        options.setSecondaryButtonListener(new View.OnClickListener(){
            public void onClick(View v){
                if(dialogMarker != null){
                    dialogMarker.dismiss();
                }
            }
        });

        options.setupViews();

        // An existing dialogMarker is reused; create runs only on the first call or after
        // destroyMarkerViews has cleared the field.
        if(dialogMarker == null){
            dialogMarker = options.create();
        }

        // The dialog is shown before its window attributes are changed. The width becomes the
        // screen width minus 60 px, so a 1080 px screen gives 1020.
        dialogMarker.show();

        //Make the dialog nearly as wide as the screen
        WindowManager.LayoutParams params = dialogMarker.getWindow().getAttributes();
        params.width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - 60;
        dialogMarker.getWindow().setAttributes(params);
    }

    /*
     * Shows the new marker dialog; the marker views are destroyed when it is dismissed.
     */
    public static void addNewPatientMarker(Context context){

        Intent spyderService = new Intent(context, SpyderService.class);
        spyderService.setAction("SpyderService.SetMarker");
        context.startService(spyderService);

        // A new dialog is built on every call and replaces any one held in dialogMarker.
        dialogMarker = new MarkerDialogs.MarkerDialogBuilder(context, spyderServiceHandler).create();
        dialogMarker.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears dialogMarker when this dialog closes, so the next marker request builds a
                // fresh dialog.
                destroyMarkerViews();
            }
        });

        dialogMarker.show();

        WindowManager.LayoutParams params = dialogMarker.getWindow().getAttributes();
        params.width = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth() - 60;
        dialogMarker.getWindow().setAttributes(params);
    }

    /**
     * Can be called any number of times; it does nothing once the field is null.
     */
    public static void destroyMarkerViews(){
        if(dialogMarker != null){
            dialogMarker.dismiss();
            dialogMarker = null;
        }
    }

    /**
     * Returns null when the Bluetooth permission for the API level is missing, and an empty list
     * when nothing is paired. Below Android 12 each object also has a "name" key. org.json drops a
     * key that is put with a null value, so a device without a name has no deviceId.
     */
    public static List<JSONObject> getBondedDevices(Context context){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            List<JSONObject> deviceList = new ArrayList<>();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    try{
                        JSONObject deviceObj = new JSONObject();
                        deviceObj.put("deviceId", device.getName());
                        deviceObj.put("deviceAddr", device.getAddress());
                        deviceList.add(deviceObj);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            return deviceList;
        } else {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            List<JSONObject> deviceList = new ArrayList<>();
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    try{
                        JSONObject deviceObj = new JSONObject();
                        deviceObj.put("name", device.getName());
                        deviceObj.put("deviceId", device.getName());
                        deviceObj.put("deviceAddr", device.getAddress());
                        deviceList.add(deviceObj);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            return deviceList;
        }

    }

    /**
     * The last heart rate from UPDATE_HR, or 0 before the first one and after destroyWaveformView.
     */
    public static int getHeartRate(){
        return heartRate;
    }

    public static void scanDevices(Context context){

        // The receiver is registered on the first context passed in and kept until
        // stopScanDevices. Later calls reuse it and only restart the scan.
        if(searchDevices == null){
            // Saved for leScanCallback and for unregistering; it is the context whose callback
            // methods receive LE scan results.
            scanContext = context;
            searchDevices = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        try{
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                            } else {
                                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }
                            }
                            // Here the result goes to the context passed to onReceive, and it must
                            // also implement SpyderHelperCallback for the cast.
                            if(hasMethod(context, "bluetoothDeviceDiscovered")){
                                JSONObject info = new JSONObject();
                                info.put("deviceId", device.getName() != null ? device.getName() : "Unknown Device");
                                info.put("deviceAddr", device.getAddress());
                                ((SpyderHelperCallback) context).bluetoothDeviceDiscovered(info);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            context.registerReceiver(searchDevices, filter);
        }
        // The adapter is fetched here when setupSpyder has not run yet.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Each call starts an LE scan that reports only devices advertising serviceUUID, through
        // the shared leScanCallback.
        UUID[] serviceUUIDs = new UUID[]{UUID.fromString(SpyderHelper.serviceUUID)};
        mBluetoothAdapter.startLeScan(serviceUUIDs, leScanCallback);

    }

    /**
     * Stops the LE scan that scanDevices started and unregisters its receiver, for the screen that
     * asked for the scan once it closes.
     */
    public static void stopScanDevices(){
        // The LE scan is stopped only when a receiver is registered, since searchDevices is the
        // flag for both.
        if (searchDevices != null) {
            mBluetoothAdapter.stopLeScan(leScanCallback);
            scanContext.unregisterReceiver(searchDevices);
            searchDevices = null;
            scanContext = null;
        }
    }

    /**
     * Reports the flag last set by setGen2WaveformType; it starts as true.
     */
    public static boolean is_Gen2Waveform(){
        return isGen2;
    }

    /**
     * False until the first status update, because lastKnownMode starts empty.
     */
    public static boolean is_Gen2DeviceMode2(){
        return lastKnownMode.equalsIgnoreCase(BT_DEVICE_MODE_2);
    }

    /**
     * Read-only view of bluetoothSetupRequired.
     */
    public static boolean getConnectedDeviceNeedsSetup(){
        return bluetoothSetupRequired;
    }

    /**
     * Sets bluetoothSetupRequired; performFirmwareUpdate also calls this before starting an
     * update.
     */
    public static void connectedDeviceNeedsSetup(){
        bluetoothSetupRequired = true;
    }

    public static void connectedDeviceSetupDone(){
        bluetoothSetupRequired = false;
    }

    /**
     * Becomes true only once battery optimization exclusion is confirmed, through initSDCard or
     * the battery launcher callback.
     */
    public static boolean isPermissionsSetupComplete(){
        return permissionsSetupComplete;
    }

    /**
     * True from runSpyderService until stopSpyderService; it reflects only this class's record of
     * having started the service.
     */
    public static boolean isSpyderServiceRunning(){
        return spyderService != null;
    }

    /**
     * Indexes 1 to 3 map to the three flags; any other value gives false.
     */
    public static boolean is_drawWaveform(int drawWaveform){
        if(drawWaveform == 1){
            return drawWaveform1;
        }else if(drawWaveform == 2){
            return drawWaveform2;
        }else if(drawWaveform == 3){
            return drawWaveform3;
        }else{
            return false;
        }
    }

    /**
     * The action goes to the running service instance only while this class considers it running.
     */
    public static void restartRecording(Context context){

        if (isSpyderServiceRunning()) {
            Intent spyderService = new Intent(context, SpyderService.class);
            spyderService.setAction("SpyderService.RestartRecording");
            context.startService(spyderService);
        }
    }

    /**
     * Indexes outside 1 to 3 are ignored.
     */
    public static void setDrawWaveform(int drawWaveform, boolean draw){
        if(drawWaveform == 1){
            drawWaveform1 = draw;
        }else if(drawWaveform == 2){
            drawWaveform2 = draw;
        }else if(drawWaveform == 3){
            drawWaveform3 = draw;
        }
    }

    public static void setGen2WaveformType(boolean isGen2){
        // Both the flag change and the display refresh are posted to the main looper, so this can
        // be called from any thread. The flag is set before the callback, inside the same
        // Runnable.
        new Handler(Looper.getMainLooper()).post(() -> {
            SpyderHelper.isGen2 = isGen2;
            if(spyderCallback != null){
                spyderCallback.updateDisplay();
            }else if(currentContext != null && hasMethod(currentContext, "updateDisplay")){
                ((SpyderHelperCallback) currentContext).updateDisplay();
            }
        });
    }

    /**
     * deviceInfo must contain a "|". The part after the first "|" becomes the first constructor
     * argument and the part before it the second, so "A|B" gives BluetoothDevice2("B", "A"). A
     * null value stores an empty device and clears the setup flag.
     */
    public static void setSelectedBluetoothDeviceString(Context context, String deviceInfo, boolean needsSetup){
        if(deviceInfo == null){
            setSelectedBluetoothDevice(context, new BluetoothDevice2());
            bluetoothSetupRequired = false;
        }else{
            String[] textSplit = deviceInfo.split("\\|");
            setSelectedBluetoothDevice(context, new BluetoothDevice2(textSplit[1], textSplit[0]));
            bluetoothSetupRequired = needsSetup;
        }
    }

    public static void setupSpyder(Context context, boolean shouldRegisterLaunchers, SpyderHelperCallback callback){
        // Replaces any earlier callback before setup starts, so updates raised during setup reach
        // the new one; passing null makes currentContext the fallback again.
        spyderCallback = callback;
        setupSpyder(context, shouldRegisterLaunchers);
    }

    /*
     * Runs the following steps so that Spyder starts working with one line of code...
     * 1. Optionally registers the Activity Result launchers (Bluetooth enable and battery optimization settings)
     *    and creates the notification channel.
     * 2. Gets the PowerManager system service, used to request battery optimization exclusion.
     * 3. Obtains the default Bluetooth adapter; shows a message if Bluetooth is not supported.
     * 4. Initializes Bluetooth, requesting the needed permissions, then battery optimization exclusion
     *    and the file system.
     */
    public static void setupSpyder(Context context, boolean shouldRegisterLaunchers){

        // registerLaunchers casts the context to FragmentActivity, and it also creates the
        // notification channel.
        if(shouldRegisterLaunchers) {
            SpyderHelper.registerLaunchers(context);
        }

        if (powerManager == null) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        }

        // The adapter is fetched again on every call, replacing one set by scanDevices.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {

            // Without an adapter, only the toast is shown: no permissions are requested and the
            // display is not refreshed.
            Toast.makeText(context, context.getString(R.string.no_bluetooth_support), Toast.LENGTH_LONG).show();

        } else {

            initBluetooth(context);

            // The display is refreshed even while permission prompts or launchers are still
            // pending; their results later trigger their own refreshes.
            if(spyderCallback != null){
                spyderCallback.updateDisplay();
            }else if(hasMethod(context, "updateDisplay")){
                ((SpyderHelperCallback) context).updateDisplay();
            }

        }

    }

    private static void registerLaunchers(Context context){
        // Both callbacks capture the context passed here and use it for the later setup steps and
        // refreshes.
        btResultLauncher = ((FragmentActivity) context).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {

                        // The chain continues to the storage step only when Bluetooth was switched
                        // on; otherwise it stops, apart from the refresh below.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            initSDCard(context);
                        }

                       if(spyderCallback != null){
                            spyderCallback.updateDisplay();
                        }else if(hasMethod(context, "updateDisplay")){
                            ((SpyderHelperCallback) context).updateDisplay();
                        }

                    }
                });

        batteryResultLauncher = ((FragmentActivity) context).registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                String packageName = context.getPackageName();

                // The exemption is checked again instead of relying on the result code. When
                // granted, setup is marked complete and the folders are built; otherwise a toast
                // asks for the exclusion.
                if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
                    permissionsSetupComplete = true;
                    initFileSystem(context);
                } else {
                    Toast.makeText(context, R.string.exclude_battery_optimization, Toast.LENGTH_LONG).show();
                }

                if(spyderCallback != null){
                    spyderCallback.updateDisplay();
                }else if(hasMethod(context, "updateDisplay")){
                    ((SpyderHelperCallback) context).updateDisplay();
                }

            }
        });

        // This is the only place this class creates the channel, so calls with
        // shouldRegisterLaunchers false create none.
        createNotificationChannel(context);
    }

    private static void createNotificationChannel(Context context) {

        // Channels exist from Android 8 (O) onward. Creating one that already exists with the same
        // id leaves it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Spyder Device Alerts";
            String description = "Channel for alerts about connected Spyder Device";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

    }

    /**
     * Matches public methods, including inherited ones, by name only and ignores their parameters.
     * The callers cast to SpyderHelperCallback after a true result, so a context that has the
     * method must also implement that interface.
     */
    private static boolean hasMethod(Object obj, String methodName)
    {
        Class<?> klass = obj.getClass();
        for (Method method : klass.getMethods())
        {
            if (method.getName().equals(methodName))
                return true;
        }
        return false;
    }

    /**
     * Returns true when the app is already exempt. Otherwise it opens the exemption request for
     * this package and returns false; the setup chain then continues in the batteryResultLauncher
     * callback.
     */
    private static boolean requestBatteryOptimization(Context context){

        String packageName = context.getPackageName();
        if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
            Intent enterBatteryOptimizationSettings = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            enterBatteryOptimizationSettings.setData(Uri.parse("package:" + packageName));
            batteryResultLauncher.launch(enterBatteryOptimizationSettings);
            return false;
        } else {
            return true;
        }

    }

    /**
     * If a required permission is missing, it requests them and returns;
     * onRequestPermissionsResult calls back in. From Android 12 BLUETOOTH_SCAN is requested as
     * well, though it is not checked. Then a disabled adapter starts the enable launcher, whose
     * callback continues the chain; an enabled one goes straight to initSDCard.
     */
    private static void initBluetooth(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {

                ActivityCompat.requestPermissions(
                        (Activity) context,
                        new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        SpyderHelper.REQUEST_PERMISSION_BLUETOOTH_CONNECT
                );
                return;
            }
        } else {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {

                ActivityCompat.requestPermissions(
                        (Activity) context,
                        new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        SpyderHelper.REQUEST_PERMISSION_BLUETOOTH_CONNECT
                );
                return;
            }
        }

        if (!mBluetoothAdapter.isEnabled()) {

            final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            btResultLauncher.launch(enableIntent);

        } else {
            initSDCard(context);
        }
    }

    /**
     * Acts only on Android 13 (TIRAMISU) and above, and only when permission is missing.
     * setupSpyder does not call this, so the host must call it; the result arrives under
     * REQUEST_PERMISSION_NOTIFICATIONS.
     */
    public static void initNotifications(Context context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        (Activity) context,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        SpyderHelper.REQUEST_PERMISSION_NOTIFICATIONS
                );
            }
        }
    }

    private static void initSDCard(Context context){

        // When the exemption is already held, the setup steps finish here; otherwise the battery
        // launcher callback runs the same steps.
        if(requestBatteryOptimization(context)){

            permissionsSetupComplete = true;

            initFileSystem(context);

            if(spyderCallback != null){
                spyderCallback.updateDisplay();
            }else if(hasMethod(context, "updateDisplay")){
                ((SpyderHelperCallback) context).updateDisplay();
            }
        }
    }

    private static void initFileSystem(Context context){

        // Does nothing until the permission chain has completed.
        if(!permissionsSetupComplete){
            return;
        }

        String sPATH = StoragePaths.getBasePath(context);

        // The order matters: later code uses the index to choose a cleanup, with 1 for logs, 2 for
        // emptying, 5 for backups and 8 for the size-based purge.
        String[] folderNames = {
                "rd_database//",
                "log//",
                "tempUpdateDat//",
                "UpdateDat//",
                "SpyderSSL//",
                "BackDat//",
                "UploadLog//",
                "downApp",
                "tempLog//"
        };

        for( int i = 0; i < folderNames.length; i++ ) {
            File folder = new File(sPATH + folderNames[i]);

            // A missing folder is created with its parents and skips cleanup on this run.
            if (!folder.exists()) {
                folder.mkdirs();
            }else {
                //Delete log files older than 14 days
                if (i == 1) {
                    // Only files named "<yyyy-MM-dd>.txt" with a single dot are checked. Those
                    // more than 1209600000 ms away from now (14 × 24 × 3600 × 1000), in either
                    // direction, are deleted. A .txt name that does not parse is deleted too.
                    DateFormat dateFormat;
                    File fileList[] = folder.listFiles();
                    Date timeNow = new java.util.Date();
                    for (File file : fileList) {
                        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        String[] fileDate = file.getName().split("\\.");
                        if ((fileDate.length == 2) && fileDate[1].equals("txt")) {
                            try {
                                Date dateSrc = dateFormat.parse(fileDate[0]);
                                if (Math.abs(timeNow.getTime() - dateSrc.getTime()) > 1209600000) {
                                    file.delete();
                                }
                            } catch (Exception e) {
                                file.delete();
                            }
                        }
                    }
                }

                // Every entry in this folder is deleted on each run. File.delete does not remove a
                // non-empty subfolder.
                if (i == 2) {
                    File fileList[] = folder.listFiles();
                    for (File file : fileList) {
                        file.delete();
                    }
                }

                //Delete backup files older than 30 days
                if( i == 5 ) {
                    File fileList[] = folder.listFiles();
                    Calendar cal = Calendar.getInstance(Locale.getDefault());
                    // Moves the current instant back by the zone and daylight offsets; at UTC+2,
                    // timeNow is two hours earlier than the real time.
                    cal.add(Calendar.MILLISECOND, - (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
                    long timeNow = cal.getTimeInMillis();
                    for (File file : fileList) {
                        String[] fileDate = file.getName().split("\\.");
                        String[] fileTime;
                        // Names with exactly one dot are split at underscores, and the part after
                        // the first underscore is parsed as yyyyMMddHHmmss. Files more than
                        // 2592000000 ms (30 days) away are deleted; a name without an underscore,
                        // or with a bad stamp, fails and is deleted.
                        if( fileDate.length == 2 ) {
                            fileTime = fileDate[0].split("\\_");
                            try {
                                final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                                Date dateSrc = df.parse(fileTime[1]);
                                if (Math.abs(timeNow - dateSrc.getTime()) > 2592000000L) {
                                    file.delete();
                                }
                            } catch (Exception e) {
                                file.delete();
                            }
                        }
                    }
                }

                // This folder is emptied only once it holds 7 or more entries.
                if ((i == 8) && (folder.listFiles().length >= 7)) {

                    File fileList[] = folder.listFiles();
                    for (File file : fileList) {
                        file.delete();
                    }

                }
            }
        }

        // The tables are created only when this call makes the file; an existing database file is
        // left as it is.
        File sql_file = new File( StoragePaths.getBasePath(context) + SpyderService.DATABASE_FILE_PATH);

        if( sql_file.exists() == false ) {

            try {
                if( sql_file.createNewFile() ) {
                    DatabaseCreator.createTables(context);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns null both for a missing name and for the stored text "null".
     */
    public static String getSelectedBluetoothName(Context context){
        BluetoothDevice2 device = SpyderHelper.getSelectedBluetoothDevice(context);
        if(device.getDeviceName() == null || device.getDeviceName().equals("null")){
            return null;
        }else{
            return device.getDeviceName();
        }
    }

    public static String getServiceStatusMessage(){
        return SpyderHelper.serviceStatusMessage;
    }

    public static int getServiceStatusCode(){
        return SpyderHelper.serviceStatusCode;
    }

    /**
     * Reads the importance of this process only; anything other than IMPORTANCE_FOREGROUND counts
     * as background.
     */
    public static boolean isAppInForeground() {
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    private static boolean isBackground() {
        return !isAppInForeground();
    }

    /**
     * The host activity must forward its permission results here for the setup chain to continue
     * after a prompt.
     */
    public static void onRequestPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == SpyderHelper.REQUEST_PERMISSION_BLUETOOTH_CONNECT){

            // The first result is BLUETOOTH_CONNECT or BLUETOOTH. initBluetooth, which asks again
            // for any of its permissions not held, is entered only when both location permissions
            // are held as well, so a refused one ends the prompts here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                initBluetooth(context);
            } else {
                Toast.makeText(context, context.getString(R.string.require_permission_bluetooth), Toast.LENGTH_LONG).show();
            }

        }else if(requestCode == SpyderHelper.REQUEST_PERMISSION_NOTIFICATIONS){

            // A refused notification permission only shows a toast; nothing here asks again.
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(context, context.getString(R.string.require_permission_notifications), Toast.LENGTH_LONG).show();
            }

        }

        // The display is refreshed for every request code, including ones this class does not own.
        if(spyderCallback != null){
            spyderCallback.updateDisplay();
        }else if(hasMethod(context, "updateDisplay")){
            ((SpyderHelperCallback) context).updateDisplay();
        }
    }

    public static void performFirmwareUpdate(Context context){
        if (isSpyderServiceRunning()) {
            // Marks the device as needing setup before the update action goes to the running
            // service.
            SpyderHelper.connectedDeviceNeedsSetup();
            Intent spyderService = new Intent(context, SpyderService.class);
            spyderService.setAction("SpyderService.PerformFirmwareUpdate");
            context.startService(spyderService);
        }
    }


    public static void runSpyderService(Context context) {

        // Only the first call starts the service. Its context becomes currentContext, the fallback
        // callback target and the context used for drawing and markers; later calls with another
        // context change nothing.
        if (spyderService == null) {
            spyderService = new Intent(context, SpyderService.class);
            // The Messenger lets the service deliver messages to spyderServiceHandler in this
            // process.
            Messenger messenger = new Messenger(spyderServiceHandler);
            spyderService.putExtra("spyderServiceHandler", messenger);
            context.startService(spyderService);
            currentContext = context;
        }
    }

    public static void stopSpyderService(Context context) {

        // The broadcast goes out and the waveform view is torn down before the service stops, so
        // StopUIService is sent while it still runs.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("cancel_all_messages"));

        destroyWaveformView(context);

        if (spyderService != null) {

            context.stopService(spyderService);

            spyderService = null;
            currentContext = null;

            // The callback is cleared as well, so a later setupSpyder must pass it again.
            spyderCallback = null;

        }

        // The status is reset even when no service was running.
        serviceStatusCode = -1;
        serviceStatusMessage = "";
    }

    /**
     * Never returns null; a missing record gives an empty BluetoothDevice2.
     */
    private static BluetoothDevice2 getSelectedBluetoothDevice(Context context){
        BluetoothDevice2 device = DatabaseHelper.loadBluetoothDevice(new BluetoothDevice2(), context);
        if(device == null){
            return new BluetoothDevice2();
        }
        return device;
    }

    private static void setSelectedBluetoothDevice(Context context, BluetoothDevice2 device) {

        // The choice is stored in the database first, then pushed to the service only if it is
        // running; otherwise the service can read it from storage.
        DatabaseHelper.saveBluetoothDevice(device, context);

        if(isSpyderServiceRunning()){
            Intent spyderService = new Intent(context, SpyderService.class);
            spyderService.setAction("SpyderService.BluetoothObject");
            spyderService.putExtra("BluetoothObject", device);
            context.startService(spyderService);
        }
    }

    public static void toggleDeviceMode(Context context){
        // The action is sent only while the service is running.
        if (isSpyderServiceRunning()) {
            Intent spyderService = new Intent(context, SpyderService.class);
            spyderService.setAction("SpyderService.ToggleDeviceMode");
            context.startService(spyderService);
        }
    }

    /**
     * Indexes outside 1 to 3 are ignored.
     */
    public static void toggleDrawWaveform(int drawWaveform){
        if(drawWaveform == 1){
            drawWaveform1 = !drawWaveform1;
        }else if(drawWaveform == 2){
            drawWaveform2 = !drawWaveform2;
        }else if(drawWaveform == 3){
            drawWaveform3 = !drawWaveform3;
        }
    }

    /**
     * An unknown type does nothing. In the background, every known type becomes a system
     * notification; in the foreground, all but the two connection types become a toast, and those
     * two are dropped.
     */
    public static void showNotification(int notificationType, Context context){
        String message = null;
        if( notificationType == NOTIF_BT_CONNECTING ){
            message = context.getResources().getString(R.string.notification_connecting);
        }else if( notificationType == NOTIF_BT_CONNECTED ){
            message = context.getResources().getString(R.string.notification_connected);
        }else if( notificationType == NOTIF_DEVICE_LOW_POWER ){
            message = context.getResources().getString(R.string.notification_low_power);
        }else if( notificationType == NOTIF_DEVICE_LEAD_OFF){
            message = context.getResources().getString(R.string.notification_lead_off);
        }else if( notificationType == NOTIF_DEVICE_LEAD_ON ){
            message = context.getResources().getString(R.string.notification_lead_on);
        }
        if(message != null){
            if( isBackground() ){
                showNotification(message, notificationType, context);
            }else{
                if( notificationType != NOTIF_BT_CONNECTED && notificationType != NOTIF_BT_CONNECTING ){
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static void showNotification(String message, int notificationID, Context context) {

        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        if(intent != null){
            // Clears the launch flags and sets NEW_TASK with RESET_TASK_IF_NEEDED, so tapping the
            // notification brings the app's existing task forward.
            intent.setFlags(0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // FLAG_IMMUTABLE is required for PendingIntent from Android 12 onward; request code 0
        // means each notification reuses the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.spyder_logo_notif3_round)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Posts only when notifications are allowed, or below Android 13, where no runtime
        // permission exists.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            notificationManager.notify(notificationID, mBuilder.build());
        }

    }

    /**
     * Parses a UTC yyyyMMddHHmmss stamp and returns the whole seconds since then. A stamp 90 s in
     * the past gives 90, and a future stamp gives a negative value. Unparseable input throws an
     * unchecked exception.
     */
    public static long getTimeElapsed(String addedLogTime) {

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            Date eventDate = sdf.parse(addedLogTime);

            long timeCurrent_millis = new Date().getTime();
            long timeEvent_millis = eventDate.getTime();

            return (timeCurrent_millis - timeEvent_millis) / 1000;

        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Whole seconds since the epoch, truncated.
     */
    public static long getNowEpochTimestamp(){
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Writes epoch seconds in the same UTC yyyyMMddHHmmss form that getTimeElapsed parses; feeding
     * it getNowEpochTimestamp and passing the result back gives about 0.
     */
    public static String getTimestampFromEpoch(long timeValue){

        Date eventDate = new Date(timeValue * 1000);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(eventDate);
    }

    /**
     * Returns a new array sorted by ascending "id" and leaves the input untouched. Returns null
     * when an element is not a JSONObject.
     */
    public static JSONArray sortJSONArrayById(JSONArray arrayIn) {
        try {
            JSONArray sortedJsonArray = new JSONArray();

            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            for (int i = 0; i < arrayIn.length(); i++) {
                jsonValues.add(arrayIn.getJSONObject(i));
            }
            Collections.sort(jsonValues, new Comparator<JSONObject>() {
                public int compareById( JSONObject a, JSONObject b ) {
                    long valA = 0;
                    long valB = 0;

                    try {
                        // Any number is read as a long. A missing id counts as 0 and sorts
                        // first, and the stable sort keeps ties in input order.
                        valA = a.has( "id" ) ? a.getLong( "id" ) : 0;
                        // If an id cannot be read as a number, that value, and any not yet read,
                        // stays at 0.
                        valB = b.has( "id" ) ? b.getLong( "id" ) : 0;
                    }
                    catch (JSONException e) {
                    }

                    return Long.compare(valA, valB);
                }

                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    return compareById( o1, o2 );
                }
            });

            for (int i = 0; i < arrayIn.length(); i++) {
                sortedJsonArray.put(jsonValues.get(i));
            }
            return sortedJsonArray;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Scans in order and returns the first object whose "id" equals targetId, or null. An element
     * without a numeric id makes getLong throw JSONException.
     */
    public static JSONObject findObjectById(JSONArray array, long targetId) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            long id = obj.getLong("id");
            if (id == targetId) {
                return obj;
            }
        }
        return null; // Object not found
    }

    public static byte[] downloadFileAsBytes(String urlThatFileIsAt) {
        HttpURLConnection urlConnection = null;
        try {

            // The permissive policy lets this run on the main thread as well, and it stays set on
            // the calling thread after return.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            URL url = new URL(urlThatFileIsAt);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Connecting and reading each time out after 10 s.
            urlConnection.setConnectTimeout(10 * 1000);
            urlConnection.setReadTimeout(10 * 1000);
            urlConnection.connect();


            // Any status other than 200 falls through to return null, as does any exception.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (InputStream is = urlConnection.getInputStream()) {
                    byte[] buffer = new byte[4096];

                    int bytesRead = 0;

                    // Copies the body in 4 KB chunks until read returns -1 at the end of the
                    // stream.
                    while ((bytesRead = is.read(buffer)) != -1)

                        bos.write(buffer, 0, bytesRead);

                }

                return bos.toByteArray();

            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                // The connection is released on every path, including after an exception.
                urlConnection.disconnect();
            }
        }

        return null;
    }

}
