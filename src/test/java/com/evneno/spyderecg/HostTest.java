package com.evneno.spyderecg;

import android.app.Application;
import android.content.Context;

import java.io.File;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import app.bluetooth.BluetoothDevice2;
import app.bluetooth.DatabaseCreator;
import app.bluetooth.DatabaseHelper;
import app.storage.StoragePaths;

/**
 * Base of the job tests: the app runs from the start on the start runner's host, with the device
 * stand-in as the device. Each job test class runs in its own JVM (the pom's surefire settings),
 * since the app keeps its state in static fields, as a fresh process would not.
 */
public abstract class HostTest {

    /**
     * These are JSON objects in the form savedDevices joins into the saved list; their deviceId
     * and deviceAddr match what the tests pass to selectedBefore.
     */
    static final String HOLTER = "{\"name\":\"Holter\",\"deviceId\":\"ECG-A1\",\"deviceAddr\":\"C0:FF:EE:00:00:01\"}";
    static final String CHEST_STRAP = "{\"name\":\"Chest strap\",\"deviceId\":\"ECG-A2\",\"deviceAddr\":\"C0:FF:EE:00:00:02\"}";

    final Application app = RuntimeEnvironment.getApplication();
    final AppStart host = new AppStart();

    @After
    public void stopHost() {
        host.stop();
    }

    /** The devices that an earlier run of the app saved. */
    void savedDevices(String... devices) {
        // commit() writes synchronously, so the list is stored before the app starts.
        // savedDevices(HOLTER) stores "[{...}]" and a call with no argument stores "[]".
        app.getSharedPreferences("SpyderSettings", Context.MODE_PRIVATE).edit()
                .putString("savedDevices", "[" + String.join(",", devices) + "]").commit();
    }

    /** The device that an earlier run of the app had selected and set up. */
    void selectedBefore(String name, String address) {
        // The database folder must exist before the tables can be created in it.
        new File(StoragePaths.getBasePath(app) + "rd_database").mkdirs();
        DatabaseCreator.createTables(app);
        DatabaseHelper.saveBluetoothDevice(new BluetoothDevice2(address, name), app);
    }

    /** Starts the app as a first run and goes past the login screen. */
    void start() throws Exception {
        // fast is set before start() so that it applies from launch.
        host.fast = true;
        host.start();
        host.step("wait 1");
        host.step("tap Continue without an account");
    }
}
