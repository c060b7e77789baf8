/*
 * Starts MainActivity under Robolectric and drives its three bottom tabs. It checks which
 * navigation destination and toolbar each tab shows, that Add devices and Scan QR open their
 * screens, that a recreated activity keeps its tab, and that the settings list opens the portal in
 * a browser. Navigation is queued on the main looper, so every click is followed by idling it
 * before the destination is read. The last test runs a local HTTPS server that answers every
 * request with an HTML error page and checks the login dialog.
 */
package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The controller is kept so that a test can recreate the activity; activity is then replaced
     * by the recreated instance.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        // toolbarMode is static and outlives the activity, so it is set before every build to keep
        // tests from inheriting one another's value.
        MainActivity.toolbarMode = 1;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // the monitor tab attaches its waveform 100 ms after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void tab(int itemId) {
        // Clicking the menu item's view switches tabs the way a user tap would; idle() then runs
        // the queued navigation.
        activity.findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int destination() {
        // Reads the current destination id from the nav controller of the main nav host.
        return Navigation.findNavController(activity, R.id.nav_host_fragment_content_main).getCurrentDestination().getId();
    }

    @Test
    public void startsOnTheMonitorTabAndOpensLoginWithoutAToken() {
        assertEquals(R.id.NavFirstFragment, destination());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar2).getVisibility());
        // Without a stored token the activity starts LoginActivity at launch. Later tests that
        // watch started activities clear this intent first.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void devicesTabShowsTheAddButtonThatOpensAddDevices() {
        // a waveform attach still pending when the monitor tab's view goes is dropped
        activity.showWaveform();
        // showWaveform queued an attach, and switching tabs at once removes the monitor view
        // before that attach runs.
        tab(R.id.devices_nav_graph);
        // Idling 200 ms runs the dropped attach past its 100 ms delay, so a crash at that point
        // would fail the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(R.id.NavSecondFragment, destination());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_devices).getVisibility());

        activity.findViewById(R.id.add_devices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.NavAddDevicesFragment, destination());
        // The add button is hidden while Add devices is showing.
        assertEquals(View.GONE, activity.findViewById(R.id.add_devices).getVisibility());
    }

    @Test
    public void aRecreatedActivityKeepsTheDevicesTabWithItsToolbarAndTheMonitorTabStillOpens() {
        tab(R.id.devices_nav_graph);
        // recreate() destroys and rebuilds the activity, so the field must take the new instance;
        // the old views no longer belong to the window.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.NavSecondFragment, destination());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar2).getVisibility());
        tab(R.id.spyder_nav_graph);
        assertEquals(R.id.NavFirstFragment, destination());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar1).getVisibility());
    }

    @Test
    public void settingsTabListsTheLoggedOutRowsAndThePortalOpensABrowser() {
        tab(R.id.settings_nav_graph);
        assertEquals(R.id.NavThirdFragment, destination());
        RecyclerView rows = activity.findViewById(R.id.settings_list_view);
        // A RecyclerView creates view holders only during layout, so it is measured and laid out
        // by hand; without this, findViewHolderForAdapterPosition returns null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // When logged out the settings list has three rows, and the portal is the third, at
        // position 2.
        assertEquals(3, rows.getAdapter().getItemCount());

        // Drops the login intent queued at launch so that the next started activity is the browser
        // one.
        shadowOf(activity).clearNextStartedActivities();
        rows.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://staging.portal.example/", browse.getDataString());
    }

    @Test
    public void scanQrOpensFromAddDevicesAndCancelClosesIt() {
        tab(R.id.devices_nav_graph);
        activity.showAddDevices();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the launch intent here as well, so the next intent is the one the Scan QR button
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.scanqr_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), started.getComponent().getClassName());

        // The intent is passed on so that ScanQRActivity starts with whatever MainActivity put in
        // it.
        ScanQRActivity scanQR = Robolectric.buildActivity(ScanQRActivity.class, started).setup().get();
        scanQR.findViewById(R.id.qrcancel_button).performClick();
        assertTrue(scanQR.isFinishing());
    }

    /** A gateway in the backend's place answers its own HTML error page: the login screen says it failed. */
    @Test
    public void loginShowsAnErrorWhenTheServerAnswersAnHtmlErrorPage() throws Exception {
        // The server's key and certificate come from a PKCS12 store, and the same password opens
        // both the store and its key.
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/backend/server.p12")) {
            key.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers and no random source are given, so the JDK defaults are used.
        tls.init(keys.getKeyManagers(), null, null);
        // The server binds port 443 on loopback, the default HTTPS port, so a request to that port
        // on this host reaches it.
        HttpsServer gateway = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        gateway.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path answers 502 with a short HTML body instead of a normal reply.
        gateway.createContext("/", exchange -> {
            byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        try {
            // This test never clears the login intent queued at launch, so that intent is still
            // pending and starts the login screen.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            ((TextView) login.findViewById(R.id.username_et)).setText("ann@mail.example");
            ((TextView) login.findViewById(R.id.password_et)).setText("pw-ann");
            login.findViewById(R.id.login_btn).performClick();
            // The request runs off the main thread, so the loop idles the main looper to let its
            // result post back. It gives up after 250 rounds of 20 ms, about 5 s, leaving the
            // dialog null.
            for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals("Generic Error Occurred", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            // stop(0) sits in finally so the port is freed even when the assertion fails.
            gateway.stop(0);
        }
    }
}
