/*
 * Runs the account and session jobs through the app's real activities against BackendStandIn. A
 * list of controllers serves as the back stack: open() launches the activity the front one started
 * last, and close() pops a finished front activity, handing its result down when it was started
 * for one. Server answers arrive on network threads, so await() idles the main looper until a
 * condition holds. dialogSays() waits for a dialog, checks its message and presses OK. post() and
 * verifiedUser() set up server state from outside the app, as another client would.
 */
package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.valdavio.SpyderHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendStandIn;

/**
 * The account and session jobs from the start, through the screens as the app joins them, against
 * the backend stand-in. Each activity the app starts is launched over the one in front, and a
 * finished one hands its result back, as the start runner does.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The back stack; the last controller is the activity in front.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * The activities started for a result, whose result close() delivers to the one below.
     */
    private final Set<Activity> startedForResult = new HashSet<>();

    @Before
    public void startBackendAndGrant() throws Exception {
        BackendStandIn.start();
        // Grants every permission the manifest requests, turns Bluetooth on and sets the battery
        // exemption, so the app opens no system screens.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** The app's exit stops the service that MainActivity started: SpyderHelper's state outlives a test. */
    @After
    public void exitApp() {
        SpyderHelper.stopSpyderService(app);
    }

    @Test
    public void loginSendsNothingEmptyRefusesAWrongPasswordSendsTheUnverifiedToVerificationAndStoresTheToken() throws Exception {
        // The first user is registered and verified; the second user is registered only, so
        // logging in sends that user to verification.
        verifiedUser("ann.example@mail.example", "pw-ann");
        post("register", "email=ben@mail.example&password=pw-ben");
        MainActivity main = launchMain();
        LoginActivity login = open(LoginActivity.class);

        click(login, R.id.login_btn);
        // Gives any request time to come back before idling; no dialog and an unfinished login
        // screen show that nothing was sent for the empty fields.
        Thread.sleep(300);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(login.isFinishing());

        type(login, R.id.username_et, "ann.example@mail.example");
        type(login, R.id.password_et, "wrong");
        click(login, R.id.login_btn);
        dialogSays("Wrong e-mail address or password.");

        type(login, R.id.username_et, "ben@mail.example");
        type(login, R.id.password_et, "pw-ben");
        click(login, R.id.login_btn);
        // The verification screen is started only after the server answers on a network thread,
        // hence the wait.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        UserVerificationActivity verification = open(UserVerificationActivity.class);
        assertNotNull(verification.getIntent().getStringExtra("verificationUserId"));
        click(verification, R.id.close_btn);
        close();

        type(login, R.id.username_et, "ann.example@mail.example");
        type(login, R.id.password_et, "pw-ann");
        click(login, R.id.login_btn);
        loggedInAs(login, main, "ann.exampl ...");
        // the calls share one request queue and its four network threads
        assertEquals(4, Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count());
    }

    @Test
    public void signUpFromTheLoginScreenWaitsForTheMailedLinkAndLogsTheNewAccountIn() throws Exception {
        verifiedUser("cleo.taken@mail.example", "pw-taken");
        MainActivity main = launchMain();
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.signup_btn);
        UserProfileActivity signUp = open(UserProfileActivity.class);
        type(signUp, R.id.username_et, "cleo@mail.example");
        click(signUp, R.id.register_button);
        // With only the e-mail typed, the app itself refuses and shows the prompt_mandatory_email
        // text.
        dialogSays(app.getString(R.string.prompt_mandatory_email));

        type(signUp, R.id.username_et, "cleo.taken@mail.example");
        type(signUp, R.id.password_et, "pw-cleo");
        click(signUp, R.id.register_button);
        // This message comes from the server, which refuses an address that is already registered.
        dialogSays("The e-mail address cleo.taken@mail.example is already registered.");

        type(signUp, R.id.username_et, "cleo@mail.example");
        click(signUp, R.id.register_button);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        UserVerificationActivity verification = open(UserVerificationActivity.class);
        click(verification, R.id.resend_button);
        dialogSays("A verification e-mail was sent to cleo@mail.example.");

        // the user opens the mail in another app, follows the link and comes back
        front().pause().stop();
        // The link is followed outside the app while its screens are stopped.
        HttpURLConnection link = (HttpURLConnection) new URL(BackendStandIn.verificationLink("cleo@mail.example")).openConnection();
        assertEquals(200, link.getResponseCode());
        // The verified dialog is expected only once the verification screen resumes.
        front().restart().resume();
        dialogSays("Your e-mail address is verified.");
        close();
        // After verification the sign-up screen is already finishing; the second close() pops it,
        // and the login screen then finishes with the token.
        assertTrue(signUp.isFinishing());
        close();
        loggedInAs(login, main, "cleo@mail. ...");
    }

    @Test
    public void profileFromTheAccountMenuShowsTheUserAndSendsAChangeThatTheServerThenReturns() throws Exception {
        verifiedUser("eve@mail.example", "pw-eve");
        // One user is logged in through the preferences; the other exists only so the e-mail
        // change below can clash with it.
        loggedIn(verifiedUser("dan@mail.example", "pw-dan"), "dan@mail.example");
        MainActivity main = launchMain();
        click(main, R.id.user_credentials);
        // The first item of the account menu opens the profile.
        pick(0);
        UserProfileActivity profile = open(UserProfileActivity.class);
        // The profile fields are filled from the server's answer, hence the wait.
        await(() -> text(profile, R.id.username_et).equals("dan@mail.example"));

        type(profile, R.id.contact_et, "555-0202");
        click(profile, R.id.gender_et);
        // The second gender item is chosen; the reopened profile shows "Female".
        pick(1);
        click(profile, R.id.register_button);
        dialogSays(app.getString(R.string.update_user_success));

        type(profile, R.id.username_et, "eve@mail.example");
        click(profile, R.id.register_button);
        // The refused e-mail change leaves the account's address unchanged, as the reopened
        // profile shows.
        dialogSays("The e-mail address eve@mail.example is already registered.");
        click(profile, R.id.close_btn);
        close();

        click(main, R.id.user_credentials);
        pick(0);
        UserProfileActivity again = open(UserProfileActivity.class);
        // A new profile screen loads again from the server and shows the contact saved earlier.
        await(() -> text(again, R.id.contact_et).equals("555-0202"));
        assertEquals("dan@mail.example", text(again, R.id.username_et));
        assertEquals("Female", text(again, R.id.gender_et));
    }

    @Test
    public void logoutFromTheAccountMenuAndFromTheSettingsTabClearsTheTokenAndTheScreensShowIt() throws Exception {
        String token = verifiedUser("fay@mail.example", "pw-fay");
        loggedIn(token, "fay@mail.example");
        MainActivity main = launchMain();
        assertEquals("fay@mail.e ...", text(main, R.id.login_username_tv));
        click(main, R.id.user_credentials);
        // The second menu item logs out; the positive button confirms.
        pick(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(CommonUtil.getLoginToken());
        assertEquals(app.getString(R.string.clinic_user), text(main, R.id.login_username_tv));
        // Logging out opened the login screen; standalone_btn closes it.
        LoginActivity login = open(LoginActivity.class);
        click(login, R.id.standalone_btn);
        close();

        // Logs back in by writing the token directly, for the settings-tab path.
        CommonUtil.updateLoginToken(token, "fay@mail.example");
        click(main, R.id.settings_nav_graph);
        RecyclerView rows = main.findViewById(R.id.settings_list_view);
        // A RecyclerView has no view holders until it is measured and laid out; 480×800 is large
        // enough to show all rows.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Four settings rows while logged in; after logout there are three, and the row at
        // position 3 is the logout entry.
        assertEquals(4, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(3).itemView.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(CommonUtil.getLoginToken());
        assertEquals(3, rows.getAdapter().getItemCount());
        click(main, R.id.spyder_nav_graph);
        assertEquals(app.getString(R.string.clinic_user), text(main, R.id.login_username_tv));
    }

    @Test
    public void sessionStartsOnTheSelectedDeviceAfterTheChecksShowsOnTheMonitorAndStops() throws Exception {
        String token = verifiedUser("gus@mail.example", "pw-gus");
        loggedIn(token, "gus@mail.example");
        // One saved device is written straight into the preferences before MainActivity is built.
        app.getSharedPreferences("SpyderSettings", Context.MODE_PRIVATE).edit().putString("savedDevices",
                "[{\"name\":\"Ward 3\",\"deviceId\":\"SPY-7\",\"deviceAddr\":\"00:11:22:33:44:55\"}]").commit();
        MainActivity main = launchMain();
        click(main, R.id.devices_nav_graph);
        RecyclerView devices = main.findViewById(R.id.devices_list_view);
        devices.measure(0, 0);
        devices.layout(0, 0, 480, 800);
        // Tapping the first row selects SPY-7 for the session.
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        click(main, R.id.spyder_nav_graph);
        click(main, R.id.start_session_button);
        StartSessionActivity session = open(StartSessionActivity.class);
        // the fields show the gender and duration that are preset to be sent
        assertEquals("Male", text(session, R.id.gender_et));
        assertEquals("24 hours", text(session, R.id.duration_et));

        type(session, R.id.patient_info_et, "Gus H");
        click(session, R.id.start_session_button);
        // Patient info alone is not enough; the empty age triggers the validation dialog.
        dialogSays(app.getString(R.string.error_empty_validation));
        type(session, R.id.age_et, "67");
        click(session, R.id.gender_et);
        // The second gender item and the second duration item; the server session shows "female"
        // and "48".
        pick(1);
        click(session, R.id.duration_et);
        pick(1);
        // the device and the login are checked again at the tap: here they go while the screen is open
        SpyderHelper.setSelectedBluetoothDeviceString(session, null, false);
        click(session, R.id.start_session_button);
        dialogSays(app.getString(R.string.error_device_not_connected));
        SpyderHelper.setSelectedBluetoothDeviceString(session, "SPY-7|00:11:22:33:44:55", false);
        // Clears the login the same way, to reach the login check.
        CommonUtil.updateLoginToken(null, null);
        click(session, R.id.start_session_button);
        dialogSays(app.getString(R.string.error_session_login_validation));
        CommonUtil.updateLoginToken(token, "gus@mail.example");

        click(session, R.id.start_session_button);
        dialogSays(app.getString(R.string.success_start_session));
        close();
        // The session is read back from the server as another client would read it, to check what
        // the app sent.
        JSONObject started = post("getDeviceSession", "device_id=SPY-7").getJSONObject("result");
        assertEquals("female", started.getString("Gender"));
        assertEquals("48", started.getString("Duration"));
        // The monitor tab fills the session id from the server, so it is awaited.
        await(() -> text(main, R.id.session_id_label).equals(started.optString("ID")));
        assertEquals("Gus H", text(main, R.id.patient_info_label));

        click(main, R.id.stop_session_button);
        press(DialogInterface.BUTTON_POSITIVE);
        dialogSays(app.getString(R.string.session_stopped));
        // After the stop the server holds no session for the device, and the start button is shown
        // again.
        assertTrue(post("getDeviceSession", "device_id=SPY-7").isNull("result"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.start_session_button).getVisibility());
    }

    /** The login screen closes on the server's token, and the toolbar shows the short login name. */
    private void loggedInAs(LoginActivity login, MainActivity main, String shortName) throws InterruptedException {
        // The login screen finishes only after the server's token arrives, so it is awaited before
        // close().
        await(login::isFinishing);
        close();
        assertNotNull(CommonUtil.getLoginToken());
        assertEquals(shortName, text(main, R.id.login_username_tv));
    }

    private MainActivity launchMain() {
        // A static field of MainActivity, set before the activity is built; it keeps its value
        // into later tests.
        MainActivity.toolbarMode = 1;
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        // Lets the monitor tab's delayed attach run before the test touches the screen.
        look();
        return (MainActivity) front().get();
    }

    /** Launches the activity the app started last over the one in front. */
    private <T extends Activity> T open(Class<T> type) {
        ShadowActivity caller = shadowOf(front().get());
        // Both queues are read: the plain one holds the intent, and the for-result one gives the
        // request code, which is below 0 for a plain start.
        Intent intent = caller.getNextStartedActivity();
        ShadowActivity.IntentForResult request = caller.getNextStartedActivityForResult();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pause the caller, set up the new activity, then stop the caller, in Android's order.
        front().pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        front().stop();
        screens.add(controller);
        if (request.requestCode >= 0)
            startedForResult.add(controller.get());
        return controller.get();
    }

    /** The activity in front has finished: its result goes to the one below, which comes to the front. */
    private void close() {
        // Asserts that the popped activity really finished, so a screen that stayed open fails the
        // test here.
        ActivityController<? extends Activity> done = screens.remove(screens.size() - 1);
        assertTrue(done.get().isFinishing());
        if (startedForResult.remove(done.get()))
            shadowOf(front().get()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(),
                    shadowOf(done.get()).getResultIntent());
        // The same order as the start runner: pause the finished activity, restart and resume the
        // one below, then stop and destroy the finished one.
        done.pause();
        front().restart().resume();
        done.stop().destroy();
        look();
    }

    private ActivityController<? extends Activity> front() {
        return screens.get(screens.size() - 1);
    }

    /** Idles the main looper until the condition holds: Volley answers on its own threads. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 250 tries with a 20 ms sleep between them, about five seconds; one last check
        // fails with "timed out".
        for (int i = 0; i < 250; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The user looks at the screen in front: the monitor tab attaches its waveform 100 ms after it shows. */
    private static void look() {
        // 200 ms of looper time covers the 100 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        // Idling after the click runs work that the click posted to the main looper.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A dialog shows the message, the app's or the server's, and the user closes it. */
    private static void dialogSays(String message) throws InterruptedException {
        await(BackendJobsTest::dialogShown);
        // The message is read from the standard android.R.id.message view of the alert dialog.
        assertEquals(message, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
    }

    private static boolean dialogShown() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /** Presses a button of the dialog in front. */
    private static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app shows both AndroidX and platform alert dialogs, so the button is found for
        // either type.
        Button button = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** Picks an item of the list dialog in front. */
    private static void pick(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        // An item click with no row view and the position as id, as the dialog's list would report
        // a tap.
        list.performItemClick(null, position, position);
        idle();
    }

    /** The app as a user left it logged in: the token and login name in its preferences. */
    private void loggedIn(String token, String name) {
        app.getSharedPreferences("SpyderSettings", Context.MODE_PRIVATE).edit()
                .putString(CommonUtil.loginKey, token).putString(CommonUtil.loginName, name).commit();
    }

    /** A user registered and verified before: answers a fresh token for that user. */
    private static String verifiedUser(String email, String password) throws Exception {
        // The form is not URL-encoded; the test addresses and passwords contain no characters that
        // need it.
        String form = "email=" + email + "&password=" + password;
        post("register", form);
        // Reading the verification link's response marks the address verified on the server.
        new URL(BackendStandIn.verificationLink(email)).openConnection().getInputStream().close();
        // Login takes the address as "username"; the "result" field of the answer is the token.
        return post("login", form.replace("email=", "username=")).getString("result");
    }

    /** A call to the backend from outside the app, as another client would make it. */
    private static JSONObject post(String call, String form) throws Exception {
        // Every call posts to endpointBase + "mobile/" + the call name, the same base the app
        // uses.
        HttpURLConnection connection = (HttpURLConnection) new URL(APIUtil.endpointBase + "mobile/" + call).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // Answers with a status of 400 or more are read from the error stream, so a refusal's JSON
        // body is still parsed.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
