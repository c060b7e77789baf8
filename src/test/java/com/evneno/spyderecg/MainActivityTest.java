package com.evneno.spyderecg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void launch() {
        MainActivity.toolbarMode = 1;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the monitor tab attaches its waveform 100 ms after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void tab(int itemId) {
        activity.findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int destination() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment_content_main).getCurrentDestination().getId();
    }

    @Test
    public void startsOnTheMonitorTabAndOpensLoginWithoutAToken() {
        assertEquals(R.id.NavFirstFragment, destination());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar2).getVisibility());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void devicesTabShowsTheAddButtonThatOpensAddDevices() {
        tab(R.id.devices_nav_graph);
        assertEquals(R.id.NavSecondFragment, destination());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.add_devices).getVisibility());

        activity.findViewById(R.id.add_devices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.NavAddDevicesFragment, destination());
        assertEquals(View.GONE, activity.findViewById(R.id.add_devices).getVisibility());
    }

    @Test
    public void settingsTabListsTheLoggedOutRowsAndThePortalOpensABrowser() {
        tab(R.id.settings_nav_graph);
        assertEquals(R.id.NavThirdFragment, destination());
        RecyclerView rows = activity.findViewById(R.id.settings_list_view);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        assertEquals(3, rows.getAdapter().getItemCount());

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
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.scanqr_button).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanQRActivity.class.getName(), started.getComponent().getClassName());

        ScanQRActivity scanQR = Robolectric.buildActivity(ScanQRActivity.class, started).setup().get();
        scanQR.findViewById(R.id.qrcancel_button).performClick();
        assertTrue(scanQR.isFinishing());
    }
}
