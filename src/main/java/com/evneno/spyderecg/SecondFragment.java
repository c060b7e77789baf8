/*
 * Shows the saved devices from preferences in a RecyclerView and marks one of them as connected.
 * onResume and every button action call refreshDevices, which rereads the preference array and the
 * selected Bluetooth name, writes a "connected" flag into each entry and hands the array to the
 * adapter. Selecting or clearing a device goes through the callback, which is MainActivity's
 * static instance, and the list is redrawn afterwards. MainActivity can reach this fragment
 * through the static thisFragment field.
 */
package com.evneno.spyderecg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.evneno.spyderecg.databinding.FragmentSecondBinding;
import com.valdavio.SpyderHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Devices tab: the saved devices, the selected one marked "connected". Tapping a row selects that
 * device; the connected row's buttons restart recording, toggle the mode or disconnect.
 */
public class SecondFragment extends Fragment implements DevicesListAdapter.ItemClickListener {

    private FragmentSecondBinding binding;
    DevicesListAdapter adapter;

    /**
     * Taken from MainActivity's static instance in onViewCreated, so it is null before the view
     * exists.
     */
    FragmentInterface callback;
    /**
     * Set in onViewCreated, so MainActivity can refresh the list on status changes.
     */
    static SecondFragment thisFragment;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentSecondBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        callback = MainActivity.thisMainActivity;
        thisFragment = this;

        binding.devicesListView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with no data. The first onResume fills it through refreshDevices.
        adapter = new DevicesListAdapter(getContext(), null);
        adapter.setClickListener(this);
        binding.devicesListView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        callback.secondFragmentChanged(getString(R.string.fragment2_title));
        refreshDevices();
    }

    /**
     * Reloads the saved devices and marks the one whose name is the selected device's.
     */
    public void refreshDevices() {
        // binding is null once onDestroyView has run, so a refresh that MainActivity sends after
        // that returns without touching the views.
        if (binding == null) {
            return;
        }
        // The array may be null. The adapter then receives null as its data.
        JSONArray devices = CommonUtil.getPreferenceJSONArray("savedDevices");
        String selectedName = SpyderHelper.getSelectedBluetoothName(getContext());
        if (devices != null) {
            for (int x = 0; x < devices.length(); x++) {
                JSONObject device = devices.optJSONObject(x);
                try {
                    // The flag is stored as the string "true" or "false". A row is marked only
                    // when its deviceId equals the selected Bluetooth name exactly.
                    device.put("connected", String.valueOf(device.optString("deviceId").equals(selectedName)));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        adapter.mData = devices;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            JSONObject device = adapter.getItem(position);
            // The device is passed as one string in the form deviceId|deviceAddr.
            callback.changeBluetoothDevice(device.optString("deviceId") + "|" + device.optString("deviceAddr"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Redraws the list so that the connected marks follow the new selection.
        refreshDevices();
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void onRestartRecordingPressed(View view, int position) {
        SpyderHelper.restartRecording(getContext());
    }

    @Override
    public void onChangeModePressed(View view, int position) {
        SpyderHelper.toggleDeviceMode(getContext());
    }

    @Override
    public void onDisconnectPressed(View view, int position) {
        // Passing null clears the selected device.
        callback.changeBluetoothDevice(null);
        refreshDevices();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding makes refreshDevices a no-op until the view is created again.
        binding = null;
    }
}
