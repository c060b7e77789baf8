package com.evneno.spyderecg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.device.DeviceStandIn;
import stubs.backend.BackendStandIn;

/**
 * The start: Robolectric is the host that loads the app. This runner does the host's part and
 * nothing of the app's: it launches MainActivity and each activity the app starts (a finished one
 * started for a result hands it back to the one that asked), creates the services the app starts
 * or binds and delivers their start commands and binders, grants what a user grants on the first
 * run, and keeps the main looper going. It is outside the normal test run (its name matches no
 * test pattern):
 *
 *   mvn -q test -Dtest=AppStart [-Dstart.seconds=10] [-Dstart.do="tap Devices; wait 2; shot"]
 *       [-Dstart.heartRate=72] [-Dstart.refuse=android.permission.BLUETOOTH_SCAN,...]
 *
 * start.do (or a file named by start.script, a step a line) holds the user's steps: "wait S",
 * "tap X" (a view by id name or shown text), "type ID TEXT", "back", "shot", "mail EMAIL" (follow
 * the last link the backend stand-in mailed there), "pair NAME ADDRESS" (pair a device in the
 * system's settings), "param NAME FIELD VALUE" (the backend's admin sets a field of the parameters
 * kept for a device name). The stand-ins in stubs/ run. At the end, and at each "shot", it prints
 * the foreground screen's shown texts and writes target/start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<Activity, ShadowActivity.PermissionsRequest> answered = new HashMap<>();
    private final List<String> refused = Arrays.asList(System.getProperty("start.refuse", "").split(","));
    private Toast lastToast;
    /** Who asked for the result of a start not launched yet, and of each launched activity. */
    private final Map<Intent.FilterComparison, Activity> pendingCallers = new HashMap<>();
    private final Map<Activity, Activity> callers = new HashMap<>();
    private int startId, shots;

    @Test
    public void run() throws Exception {
        BackendStandIn.start();
        DeviceStandIn.start(Integer.getInteger("start.heartRate", 72));
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // A bound service is created when its client first asks the binder for its interface.
        for (ServiceInfo service : info.services) {
            ComponentName name = new ComponentName(app, service.name);
            host.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, new Binder() {
                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    return ((Binder) service(new Intent().setComponent(name)).onBind(new Intent().setComponent(name))).queryLocalInterface(descriptor);
                }
            });
        }

        launch(new Intent(app, MainActivity.class));
        String steps = System.getProperty("start.do", "");
        if (System.getProperty("start.script") != null) {
            steps = new String(Files.readAllBytes(Paths.get(System.getProperty("start.script"))));
        }
        for (String step : steps.split("[;\n]")) {
            run(0.5);
            step(step.trim());
        }
        run(Double.parseDouble(System.getProperty("start.seconds", "5")));
        shot();
    }

    private void step(String step) throws Exception {
        String[] words = step.split(" ", 3);
        switch (words[0]) {
            case "wait": run(Double.parseDouble(words[1])); break;
            case "tap": tap(find(step.substring(4))); run(0.3); break;
            case "type": ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : ""); break;
            case "back": top().get().onBackPressed(); run(0.3); break;
            case "shot": shot(); break;
            case "mail": follow(BackendStandIn.verificationLink(words[1])); break;
            case "pair": pair(words[1], words[2]); break;
            case "param": param(words[1], words[2].split(" ", 2)); break;
            default: if (!step.isEmpty()) throw new IllegalArgumentException("unknown step: " + step);
        }
    }

    /** The backend's admin sets a field of the parameters kept for a device name. */
    private void param(String deviceName, String[] fieldAndValue) {
        BackendStandIn.deviceParameters(deviceName).put(fieldAndValue[0], fieldAndValue[1]);
    }

    /** The user pairs a device in the system's Bluetooth settings: it is then a bonded device. */
    private void pair(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** The user follows a link, as a browser would. */
    private void follow(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        System.out.println("[user] followed " + link + ": " + connection.getResponseCode());
        connection.disconnect();
    }

    /** Runs the host for the given seconds, the main looper's clock kept in step with real time. */
    private void run(double seconds) throws Exception {
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        serve();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does what the system would do with what the app asked for since the last call. */
    private void serve() throws Exception {
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            // Across processes the intent is parcelled: what it carries is copied, as on Android.
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            intent = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            service(intent).onStartCommand(intent, 0, ++startId);
        }
        for (Intent intent; (intent = host.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            ShadowActivity activity = shadowOf(controller.get());
            ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
            if (request != null && answered.get(controller.get()) != request) {
                answered.put(controller.get(), request);
                // At the prompt the user grants all but the permissions named in start.refuse.
                int[] grants = new int[request.requestedPermissions.length];
                for (int i = 0; i < grants.length; i++) {
                    if (!refused.contains(request.requestedPermissions[i])) host.grantPermissions(request.requestedPermissions[i]);
                    grants[i] = app.checkSelfPermission(request.requestedPermissions[i]);
                }
                controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
            }
            // Each start is also listed here: a system screen that answers (enable Bluetooth,
            // battery exemption) is accepted by the user; the rest are launched below.
            for (ShadowActivity.IntentForResult forResult; (forResult = activity.getNextStartedActivityForResult()) != null; ) {
                if (forResult.requestCode >= 0 && !ours(forResult.intent)) {
                    activity.receiveResult(forResult.intent, Activity.RESULT_OK, null);
                } else if (forResult.requestCode >= 0) {
                    // the list is the app's, not this activity's: the one in front asked
                    pendingCallers.put(new Intent.FilterComparison(forResult.intent), top().get());
                }
            }
            for (Intent intent; (intent = activity.getNextStartedActivity()) != null; ) {
                launch(intent);
            }
        }
        for (Intent intent; (intent = host.getNextStartedActivity()) != null; ) {
            launch(intent);
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        ActivityController<? extends Activity> top = top();
        if (top.get().isFinishing() && activities.size() > 1) {
            activities.remove(top);
            // A finished activity started for a result hands its result to the one that asked.
            Activity caller = callers.remove(top.get());
            if (caller != null) {
                shadowOf(caller).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
            }
            top.pause();
            top().restart().resume();
            top.stop().destroy();
        }
    }

    /** Launches an activity of the app; anything else (a browser, a system screen) is only shown. */
    private void launch(Intent intent) throws Exception {
        if (!ours(intent)) {
            System.out.println("[host] intent for another app: " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!activities.isEmpty()) top().pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity caller = pendingCallers.remove(new Intent.FilterComparison(intent));
        if (caller != null) callers.put(controller.get(), caller);
        if (activities.size() > 0) activities.get(activities.size() - 1).stop();
        activities.add(controller);
        System.out.println("[host] started " + type.getSimpleName());
    }

    private boolean ours(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    private Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            Class<? extends Service> type;
            try {
                type = Class.forName(name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, Robolectric.buildService(type, intent).create());
            System.out.println("[host] created " + type.getSimpleName());
        }
        return services.get(name).get();
    }

    private ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    /** The shown window: the latest dialog if one shows, else the foreground activity's. */
    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().get().getWindow().getDecorView();
    }

    private View find(String key) {
        View view = find(window(), key);
        if (view == null) throw new IllegalArgumentException("no view shows " + key);
        return view;
    }

    private View find(View view, String key) {
        if (!view.isShown()) return null;
        if (view.getId() != View.NO_ID) {
            try {
                if (key.equals(view.getResources().getResourceEntryName(view.getId()))) return view;
            } catch (Resources.NotFoundException e) {
                // an id made at run time has no name
            }
        }
        if (view instanceof TextView && key.equalsIgnoreCase(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap reaches the first clickable view from the one found up, or the list row it is in. */
    private void tap(View view) {
        for (View v = view; v != null; ) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
            v = parent instanceof View ? (View) parent : null;
        }
    }

    private void shot() throws Exception {
        View window = window();
        StringBuilder texts = new StringBuilder();
        texts(window, texts);
        System.out.println("[screen " + top().get().getClass().getSimpleName() + "]" + texts);
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File file = new File("target", "start-" + (++shots) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[screen] " + file);
        }
    }

    private void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
