/*
 * Plays the Android system and user around the app under Robolectric. run() calls start(), then
 * for each scripted step runs the host half a second and performs the step, then runs
 * start.seconds more and takes a shot. The state everything shares is the activity back stack
 * (last entry in front) and the services keyed by class name. serve() drains what the app asked of
 * the shadow application and of each activity: it delivers service start commands, answers system
 * screens, launches the app's activities and pops a finished front activity, handing its result
 * back. run() alternates serve(), the device settling and the looper clock. start() must come
 * first, because top() needs at least one activity; tests reach start, step, find and shown, which
 * are package-private.
 */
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
import android.os.PowerManager;
import android.provider.Settings;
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
 *       [-Dstart.heartRate=72] [-Dstart.refuse=android.permission.BLUETOOTH_CONNECT,...]
 *
 * It starts the backend and device stand-ins first. The user refuses the permissions and the
 * system screens (by action, e.g. android.bluetooth.adapter.action.REQUEST_ENABLE) named in
 * start.refuse, and grants or accepts the rest.
 *
 * start.do (or a file named by start.script, a step a line) holds the user's steps: "wait S",
 * "tap X" (a view by id name or shown text), "type ID TEXT", "back", "shot", "device ADDRESS
 * leadoff on|off" or "device ADDRESS battery N" (what happens at the device stand-in), "files
 * DIR" (lists the files under the app's files/DIR), "mail EMAIL" (follow the last link the
 * backend stand-in mailed there), "pair NAME ADDRESS" (pair a device in the system's settings),
 * "param NAME FIELD VALUE" (the backend's admin sets a field of the parameters kept for a device
 * name). At the end, and at each "shot", it prints the foreground screen's shown texts and writes
 * target/start-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow application records which services and activities the app started or stopped;
     * serve() reads and empties those queues.
     */
    private final ShadowApplication host = shadowOf(app);
    /**
     * The back stack of launched activities; the last entry is the one in front.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Holds at most one controller per service class name, whether the service was started, bound
     * or both.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** What the user refuses; the tests set their own. */
    List<String> refused = Arrays.asList(System.getProperty("start.refuse", "").split(","));
    /** In a test the clock runs about twenty times as fast as real time. */
    boolean fast;
    /**
     * Kept by identity so each new toast is printed once.
     */
    private Toast lastToast;
    /** Who asked for the result of a start not launched yet, and of each launched activity. */
    private final Map<Intent.FilterComparison, Activity> pendingCallers = new HashMap<>();
    /**
     * Maps a launched activity to the activity that gets its result when it finishes.
     */
    private final Map<Activity, Activity> callers = new HashMap<>();
    /**
     * startId rises by one per delivered start command, starting at 1; shots numbers the PNG files
     * from 1.
     */
    private int startId, shots;

    @Test
    public void run() throws Exception {
        start();
        String steps = System.getProperty("start.do", "");
        if (System.getProperty("start.script") != null) {
            // A script replaces start.do entirely rather than adding to it.
            steps = new String(Files.readAllBytes(Paths.get(System.getProperty("start.script"))));
        }
        // Splitting on ';' or newline can leave empty steps; step() trims them and ignores them.
        // The half second before each step lets the previous step's effects reach the screen.
        for (String step : steps.split("[;\n]")) {
            run(0.5);
            step(step.trim());
        }
        // The closing run defaults to five seconds.
        run(Double.parseDouble(System.getProperty("start.seconds", "5")));
        shot();
    }

    /** Starts the stand-ins and launches MainActivity as a first run. */
    void start() throws Exception {
        // GET_SERVICES fills info.services with the services the manifest declares, which is what
        // the binder loop below registers.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES);
        // The outside things: the web backend and the ECG devices.
        BackendStandIn.start();
        // The heart rate defaults to 72 when start.heartRate is not set.
        DeviceStandIn.start(Integer.getInteger("start.heartRate", 72));
        // A first run: Bluetooth is off and the app has no battery exemption yet.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // A bound service is created when its client first asks the binder for its interface.
        for (ServiceInfo service : info.services) {
            ComponentName name = new ComponentName(app, service.name);
            // Every manifest service gets a binder whose queryLocalInterface forwards to the real
            // service's own binder. The service is therefore built by service() on the first
            // query, and later queries reuse the same instance.
            host.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, new Binder() {
                @Override
                public IInterface queryLocalInterface(String descriptor) {
                    // This casts onBind's result to Binder and builds the service with a plain
                    // component intent if it is not running yet.
                    return ((Binder) service(new Intent().setComponent(name)).onBind(new Intent().setComponent(name))).queryLocalInterface(descriptor);
                }
            });
        }

        // The first launch gives top() an activity; serve() and window() depend on it.
        launch(new Intent(app, MainActivity.class));
    }

    /** Destroys the services that run and switches the stand-ins off. */
    void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Only destroy is run, so services that were never created are untouched.
            controller.destroy();
        }
        // Cleared so that a later service() call builds a fresh instance.
        services.clear();
        DeviceStandIn.stop();
        BackendStandIn.stop();
    }

    void step(String step) throws Exception {
        // The split keeps at most three parts so free text survives: "type name_editext Chest
        // strap" gives words[2] = "Chest strap".
        String[] words = step.split(" ", 3);
        switch (words[0]) {
            case "wait": run(Double.parseDouble(words[1])); break;
            // Uses the whole rest of the step as the key, so "tap ECG-A2" or a multi-word label is
            // matched as one text.
            case "tap": tap(find(step.substring(4))); run(0.3); break;
            // With no text after the id, the field is cleared.
            case "type": ((TextView) find(words[1])).setText(words.length > 2 ? words[2] : ""); break;
            // Back goes to the front activity, even when a dialog shows.
            case "back": top().get().onBackPressed(); run(0.3); break;
            case "shot": shot(); break;
            // "device C0:FF:EE:00:00:01 battery 40" yields ["battery", "40"] for device().
            case "device": device(DeviceStandIn.get(words[1]), words[2].split(" ")); break;
            case "files": files(new File(app.getFilesDir(), words[1])); break;
            case "mail": follow(BackendStandIn.verificationLink(words[1])); break;
            case "pair": pair(words[1], words[2]); break;
            // Only one more split, so the value keeps its spaces.
            case "param": param(words[1], words[2].split(" ", 2)); break;
            // An empty step is skipped; any other unknown word stops the run.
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
        // Copies the current bonded set and adds the device, so earlier pairings stay bonded.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
    }

    /** The user follows a link, as a browser would. */
    private void follow(String link) throws Exception {
        // Reading the response code sends the GET; the code is printed and the connection closed.
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        System.out.println("[user] followed " + link + ": " + connection.getResponseCode());
        connection.disconnect();
    }

    /**
     * Runs the host for the given seconds of the main looper's clock, kept in step with real time
     * in 10 ms steps (a device packet comes every 45 ms); in a test, in 50 ms steps, fast.
     */
    private void run(double seconds) throws Exception {
        // The end time is used only in real-time mode.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // In fast mode the loop runs seconds × 20 times, each adding 50 ms of looper time: "wait
        // 2" gives 40 passes and 2 s. Otherwise it loops until wall time passes the end, adding 10
        // ms per pass.
        for (int i = 0; fast ? i < seconds * 20 : System.currentTimeMillis() < end; i++) {
            // Each pass first serves what the app asked for, then settles the devices, then
            // advances the looper, so the app's requests are handled before more of its time
            // passes.
            serve();
            DeviceStandIn.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(fast ? 50 : 10));
            Thread.sleep(fast ? 2 : 10);
        }
        // A last serve() and a plain idle() run whatever is due at the final clock time without
        // advancing it.
        serve();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Does what the system would do with what the app asked for since the last call. */
    private void serve() throws Exception {
        for (Intent intent; (intent = host.getNextStartedService()) != null; ) {
            // The first start of a service builds it through service(); each start command gets
            // the next startId.
            service(intent).onStartCommand(intent, 0, ++startId);
        }
        for (Intent intent; (intent = host.getNextStoppedService()) != null; ) {
            // A stop is matched by class name; a stop for a service never created finds no
            // controller and is ignored.
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
        // Iterates over a copy because launch() adds to the back stack during the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            ShadowActivity activity = shadowOf(controller.get());
            // Each start is also listed here: a system screen that answers is answered by the user
            // and the system does what it asked: at the permission prompt the user grants all but
            // the permissions in start.refuse; enable Bluetooth and the battery exemption are
            // accepted unless their action is in start.refuse. The rest are launched below. While
            // one of these two screens shows, the app's activity in front is paused (the prompt
            // pauses it too on Android, where it stops asking after two refusals: not modelled).
            List<ShadowActivity.IntentForResult> screens = new ArrayList<>();
            // Drains every for-result start of this activity before answering any, so answers
            // cannot add to the list being read.
            for (ShadowActivity.IntentForResult forResult; (forResult = activity.getNextStartedActivityForResult()) != null; ) {
                screens.add(forResult);
            }
            // A screen the app opens again while one is answered waits for the next cycle.
            for (ShadowActivity.IntentForResult forResult : screens) {
                String action = forResult.intent.getAction();
                // Only a system screen other than the permission prompt pauses the activity, and
                // only when that activity is in front.
                boolean front = controller == top() && !ours(forResult.intent) && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action);
                if (front) controller.pause();
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action)) {
                    String[] names = forResult.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                    // The results hold the actual state after granting, checked with
                    // checkSelfPermission. A permission granted earlier therefore reads as granted
                    // even when start.refuse names it now.
                    int[] grants = new int[names.length];
                    for (int i = 0; i < grants.length; i++) {
                        if (!refused.contains(names[i])) host.grantPermissions(names[i]);
                        grants[i] = app.checkSelfPermission(names[i]);
                    }
                    // Answers in the shape the permission prompt returns: RESULT_OK with the names
                    // and the results extras.
                    activity.receiveResult(forResult.intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
                } else if (forResult.requestCode >= 0 && !ours(forResult.intent)) {
                    boolean accepted = !refused.contains(action);
                    if (accepted && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
                        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                    } else if (accepted && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(action)) {
                        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
                    }
                    // The answer carries no data, only the result code.
                    activity.receiveResult(forResult.intent, accepted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                } else if (forResult.requestCode >= 0) {
                    // the list is the app's, not this activity's: the one in front asked
                    pendingCallers.put(new Intent.FilterComparison(forResult.intent), top().get());
                }
                if (front) controller.resume();
            }
            // Plain starts, including the app's own for-result starts, are launched here.
            for (Intent intent; (intent = activity.getNextStartedActivity()) != null; ) {
                launch(intent);
            }
        }
        // Starts made through the application context are launched as well.
        for (Intent intent; (intent = host.getNextStartedActivity()) != null; ) {
            launch(intent);
        }
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        ActivityController<? extends Activity> top = top();
        // Only the front activity is checked each cycle, and the root activity is never popped, so
        // the stack keeps at least one entry.
        if (top.get().isFinishing() && activities.size() > 1) {
            activities.remove(top);
            // A finished activity started for a result hands its result to the one that asked.
            Activity caller = callers.remove(top.get());
            if (caller != null) {
                // The caller receives the result before it resumes, as Android orders it.
                shadowOf(caller).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
            }
            // Pause the finished activity, restart and resume the one below, then stop and destroy
            // the finished one.
            top.pause();
            top().restart().resume();
            top.stop().destroy();
        }
    }

    /** Launches an activity of the app; anything else (a browser, a system screen) is only shown. */
    private void launch(Intent intent) throws Exception {
        // Intents with no component, or with another package, are only printed.
        if (!ours(intent)) {
            System.out.println("[host] intent for another app: " + intent);
            return;
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The old front activity is paused before the new one is set up, and stopped only after
        // it, matching Android's order.
        if (!activities.isEmpty()) top().pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Pairs the new activity with the caller that serve() stored for a filter-equal for-result
        // intent, if there is one.
        Activity caller = pendingCallers.remove(new Intent.FilterComparison(intent));
        if (caller != null) callers.put(controller.get(), caller);
        // The new controller is not added yet, so the last entry is still the previous front
        // activity.
        if (activities.size() > 0) activities.get(activities.size() - 1).stop();
        activities.add(controller);
        System.out.println("[host] started " + type.getSimpleName());
    }

    private boolean ours(Intent intent) {
        // Implicit intents have no component and so count as another app's.
        return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
    }

    /**
     * Builds a service lazily, with only create(), from the first intent that names its class;
     * later calls return the same instance.
     */
    private Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            Class<? extends Service> type;
            try {
                type = Class.forName(name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                // Wrapped unchecked because this is also reached from queryLocalInterface, which
                // cannot throw checked exceptions.
                throw new IllegalStateException(e);
            }
            services.put(name, Robolectric.buildService(type, intent).create());
            System.out.println("[host] created " + type.getSimpleName());
        }
        return services.get(name).get();
    }

    ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    /** The shown window: the latest dialog if one shows, else the foreground activity's. */
    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog is ignored and the front activity's window is used instead.
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().get().getWindow().getDecorView();
    }

    View find(String key) {
        View view = find(window(), key);
        // Throwing makes a step that names nothing stop the run.
        if (view == null) throw new IllegalArgumentException("no view shows " + key);
        return view;
    }

    private View find(View view, String key) {
        // Hidden views and everything under them are skipped.
        if (!view.isShown()) return null;
        if (view.getId() != View.NO_ID) {
            try {
                // Ids match case-sensitively on the resource entry name.
                if (key.equals(view.getResources().getResourceEntryName(view.getId()))) return view;
            } catch (Resources.NotFoundException e) {
                // an id made at run time has no name
            }
        }
        // Text matches ignore case. The search is depth first and returns the first match in child
        // order.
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
        // Walks up from the found view. A view whose parent is an AdapterView is a list row, and
        // it gets an item click at its position, so tapping a row's text selects the row.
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

    /** What happens at the device: "leadoff on|off" (an electrode comes off), "battery N". */
    private void device(DeviceStandIn device, String[] what) {
        if (what[0].equals("leadoff")) {
            // "on" sets lead-off; any other word clears it.
            device.setLeadOff(what[1].equals("on"));
        } else if (what[0].equals("battery")) {
            device.setBattery(Integer.parseInt(what[1]));
        } else {
            throw new IllegalArgumentException("unknown device step: " + String.join(" ", what));
        }
    }

    /** Prints the files under a folder of the app's files, with their sizes. */
    private void files(File folder) throws Exception {
        // try-with-resources closes the walk's stream; sorting prints files in path order.
        try (java.util.stream.Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
            paths.filter(Files::isRegularFile).sorted().forEach(path ->
                    System.out.println("[files] " + folder.toPath().relativize(path) + " " + path.toFile().length()));
        }
    }

    /** The shown window's texts, as " | a | b". */
    String shown() {
        StringBuilder texts = new StringBuilder();
        texts(window(), texts);
        return texts.toString();
    }

    private void shot() throws Exception {
        View window = window();
        System.out.println("[screen " + top().get().getClass().getSimpleName() + "]" + shown());
        // A window that has not been laid out yet has zero size; its texts are printed, but no PNG
        // is written.
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // The file is written into target under the working directory, as start-1.png,
            // start-2.png and so on.
            File file = new File("target", "start-" + (++shots) + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[screen] " + file);
        }
    }

    private void texts(View view, StringBuilder out) {
        // Collects only non-empty texts of shown views, depth first, each as " | text".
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
