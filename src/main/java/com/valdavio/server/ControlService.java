/*
 * Keeps one ECG buffer and a main-thread handler for its whole life. It builds a device thread on
 * each connect and an uploader on each upload pass. Each of these reads its device, parameters and
 * network entry from DatabaseHelper at creation, so SpyderService must store changes first.
 * reloadParameters pushes new parameters into the running thread and uploader. registerListener
 * must come before connect, because each thread and uploader gets the listener held at its
 * creation.
 */
package com.valdavio.server;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.bluetooth.BluetoothDevice2;
import app.bluetooth.DatabaseHelper;
import app.bluetooth.NetworkConfig;
import app.bluetooth.SystemParams;
import app.ecg.EcgBuffer;
import app.ui.BleDeviceThread;
import app.ui.LogUploader;

/**
 * Runs the recording for SpyderService, in the same process: owns the ECG buffer, the device
 * thread and the upload passes, and is driven through the RemoteService binder.
 */
public class ControlService extends Service {
    /**
     * One minute, in milliseconds.
     */
    private static final long UPLOAD_INTERVAL = 60 * 1000L;

    /**
     * The same buffer goes to every device thread and to binder clients through getBuffer.
     */
    private final EcgBuffer buffer = new EcgBuffer();
    /**
     * Receives the device thread's connection messages; SpyderService follows the connection
     * itself, so nothing more is done with them. Also runs the upload passes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null until registerListener is called. Objects created earlier keep the value they were
     * given.
     */
    private CallListener listener;
    private BleDeviceThread deviceThread;
    private LogUploader uploader;

    /**
     * Each run reposts itself, so passes repeat until setEnabled or onDestroy removes the
     * callback.
     */
    private final Runnable uploadPass = new Runnable() {
        @Override
        public void run() {
            // binder is a later field, but run only executes after construction, so binder is set
            // by then.
            binder.runUploadPass();
            handler.postDelayed(this, UPLOAD_INTERVAL);
        }
    };

    private final ServiceBinder binder = new ServiceBinder();

    private class ServiceBinder extends RemoteService.RemoteServiceStub {
        @Override
        public EcgBuffer getBuffer() {
            return buffer;
        }

        @Override
        public void registerListener(CallListener callListener) {
            listener = callListener;
        }

        /**
         * SpyderService unregisters right after each device change; the device threads, the one
         * running and those that later device changes start, keep reporting to it.
         */
        @Override
        public void unregisterListener() {
        }

        /**
         * While enabled, an upload pass runs every minute.
         */
        @Override
        public void setEnabled(boolean enabled) {
            // Removing first keeps one chain. For example, calling setEnabled(true) twice still
            // gives one pass a minute.
            handler.removeCallbacks(uploadPass);
            if (enabled) {
                // The first pass runs a minute after enabling, not at once.
                handler.postDelayed(uploadPass, UPLOAD_INTERVAL);
            }
        }

        /**
         * True is SpyderService's shutdown request (the device was changed or cleared): the
         * device thread stops, and a new one starts for the device now saved, if any.
         */
        @Override
        public void restartDevice(boolean restart) {
            if (restart) {
                disconnect();
                connect();
            }
        }

        @Override
        public void connect() {
            // Reads the saved device and parameters now, so the thread uses whatever SpyderService
            // stored last.
            deviceThread = new BleDeviceThread(ControlService.this, listener,
                    DatabaseHelper.loadBluetoothDevice(new BluetoothDevice2(), ControlService.this),
                    handler, buffer, DatabaseHelper.loadSystemParams(ControlService.this));
            deviceThread.start();
        }

        @Override
        public void disconnect() {
            if (deviceThread != null) {
                // After shutdown the reference is dropped, so the commands below do nothing until
                // connect runs again.
                deviceThread.shutdown();
                deviceThread = null;
            }
        }

        /**
         * One upload pass with the stored parameters, unless the last one is still running.
         */
        @Override
        public void runUploadPass() {
            // An uploader that is still alive blocks a new pass. A finished one is replaced.
            if (uploader == null || !uploader.isAlive()) {
                NetworkConfig network = new NetworkConfig();
                network.setUploadEntry(DatabaseHelper.loadNetworkEntry(new NetworkConfig.NetworkEntry(1), ControlService.this));
                // Each pass reloads the parameters, so changes take effect on the next pass even
                // without reloadParameters.
                uploader = new LogUploader(listener, DatabaseHelper.loadSystemParams(ControlService.this), network, ControlService.this);
                uploader.start();
            }
        }

        /**
         * Restarts the recording handshake.
         */
        @Override
        public void restartRecording() {
            // With no device thread, this call and the two commands after it do nothing.
            if (deviceThread != null) {
                deviceThread.restartStartup();
            }
        }

        /**
         * Toggles the device's channel mode.
         */
        @Override
        public void toggleDeviceMode() {
            if (deviceThread != null) {
                deviceThread.changeChannelMode();
            }
        }

        /**
         * Updates the device's firmware.
         */
        @Override
        public void performFirmwareUpdate() {
            if (deviceThread != null) {
                deviceThread.startFirmwareUpdate();
            }
        }

        /**
         * Hands the parameters SpyderService has just stored to the thread and the uploader.
         */
        @Override
        public void reloadParameters() {
            SystemParams params = DatabaseHelper.loadSystemParams(ControlService.this);
            if (deviceThread != null) {
                // A thread started later reads the parameters from the database itself.
                deviceThread.setSystemParams(params);
            }
            if (uploader != null) {
                uploader.setConfig(params);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder object.
        return binder;
    }

    @Override
    public void onDestroy() {
        // Removes the upload chain and any messages still queued on the handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
