/*
 * Follows a patient marker from the dialog to the recorder's log and the update_option table.
 * SpyderHelper's start intents are copied through a Parcel and handed to a service built by hand.
 * Two live packets then give the recorder a data file and position. The dialog's save button sends
 * one more intent, which the service turns into the log entry and the update option.
 */
package com.valdavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import app.bluetooth.BluetoothDevice2;
import app.bluetooth.DatabaseHelper;
import app.ecg.EcgBuffer;
import app.storage.LivePackets;
import app.storage.PacketProcessor;
import app.ui.BleDeviceThread;
import com.valdavio.server.ControlService;

@RunWith(RobolectricTestRunner.class)
public class MarkerDialogsTest {

    @Test
    public void markerEnteredInTheDialogIsLoggedWithItsUpdateOption() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Android parcels each intent on its way to a service; Robolectric only records it, and the
        // looper would recycle the marker Message inside before it is delivered
        List<Intent> started = new ArrayList<>();
        // Catching startService here gives every intent a parcelled copy, kept in started for the
        // test to deliver in order.
        ContextWrapper context = new ContextWrapper(activity) {
            @Override
            public ComponentName startService(Intent service) {
                Parcel parcel = Parcel.obtain();
                service.writeToParcel(parcel, 0);
                // The parcel is read back from position 0 after writing. Recycling it afterwards
                // leaves the copy intact, as createFromParcel builds a new Intent.
                parcel.setDataPosition(0);
                started.add(Intent.CREATOR.createFromParcel(parcel));
                parcel.recycle();
                // The intent's component is returned as startService returns it, so the caller
                // sees a started service.
                return service.getComponent();
            }
        };

        // SpyderService starts and binds ControlService, whose binder is handed over here
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControlService.class),
                Robolectric.buildService(ControlService.class).create().get().onBind(null));
        ServiceController<SpyderService> controller = Robolectric.buildService(SpyderService.class).create();
        SpyderService service = controller.get();
        // Idling lets the service's bind to ControlService finish before any command arrives.
        shadowOf(Looper.getMainLooper()).idle();

        SpyderHelper.runSpyderService(context);
        SpyderHelper.addNewPatientMarker(context);
        // The start and the marker request reach the service in the order they were sent. Clearing
        // started leaves it to catch only the intent from the dialog.
        for (Intent intent : started) {
            service.onStartCommand(intent, 0, 1);
        }
        started.clear();

        // the next live packet carries the marker's data file and position
        BleDeviceThread.channelMode = 1;
        EcgBuffer recorder = service.recorder;
        PacketProcessor processor = new PacketProcessor(app, recorder, new BluetoothDevice2("00:11:22:33:44:55", "SPY-1"));
        // Steps 24 and 48 give two 24-sample packets. takeSamples after each lets the recorder
        // take that packet before the next is submitted.
        for (int step = 24; step <= 48; step += 24) {
            processor.submit(LivePackets.channelModeOne(1767258000L, step, new int[24]), PacketProcessor.PacketType.LIVE_DATA);
            recorder.takeSamples();
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.marker_text)).setText("Chest pain");
        ((EditText) dialog.findViewById(R.id.marker_desc)).setText("after stairs");
        dialog.findViewById(R.id.marker_primary_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving must send exactly one intent, delivered as the next command with startId 2.
        assertEquals(1, started.size());
        service.onStartCommand(started.get(0), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject marker = recorder.getLog().getJSONObject(0);
        assertEquals("Chest pain", marker.getString("Marker"));
        assertEquals("after stairs", marker.getString("MarkerDesc"));
        assertEquals("SPY-1_20260101090000.dat4", marker.getString("DatFileName"));
        // 09:00:00 on the 1st, within the update_option window of the marker
        assertTrue(DatabaseHelper.hasUpdateOption("SPY-1", 1090000L, app));
        // The service is destroyed before the helper's stop.
        controller.destroy();
        SpyderHelper.stopSpyderService(context);
    }
}
