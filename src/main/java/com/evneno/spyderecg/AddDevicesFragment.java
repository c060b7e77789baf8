/*
 * Shows the screen for adding a device. A scan fills a list from the main activity's discovered
 * devices. Tapping a row copies that device's id and address into a form, and the add button
 * stores the device with its entered name under the savedDevices preference. The host activity is
 * reached through MainActivity.thisMainActivity, which must be set before this view is created.
 * The selected device is kept between the row tap and the add tap, and the add button does nothing
 * until a row has been tapped.
 */
package com.evneno.spyderecg;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evneno.spyderecg.databinding.FragmentAddDeviceBinding;
import com.valdavio.SpyderHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDevicesFragment extends Fragment implements AddDevicesListAdapter.ItemClickListener {

    private static FragmentAddDeviceBinding binding = null;
    AddDevicesListAdapter adapter;

    FragmentInterface callback;
    JSONObject selectedDevice = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        callback = MainActivity.thisMainActivity;

        binding = FragmentAddDeviceBinding.inflate(inflater, container, false);

        callback.secondFragmentChanged( getResources().getString(R.string.add_device));

        RecyclerView recyclerView = binding.addDevicesListView;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Starts with no data; getItemCount reports 0 for a null list, so the list stays empty
        // until a scan.
        adapter = new AddDevicesListAdapter(getContext(), null);
        adapter.setClickListener(this);
        recyclerView.setAdapter(adapter);

        binding.scandevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.searchDevices(adapter);
                // The adapter is pointed at the activity's own lstDevices instance, so the rows
                // show whatever that list holds at each redraw.
                adapter.mData = MainActivity.thisMainActivity.lstDevices;
                adapter.notifyDataSetChanged();
            }
        });

        binding.scanqrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showScanQR();
            }
        });

        binding.adddeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add Device
                if (selectedDevice != null)
                {
                    try {
                        // Returns null both when nothing is stored yet and when the stored text
                        // does not parse, so either case starts a new list.
                        JSONArray devices = CommonUtil.getPreferenceJSONArray("savedDevices");
                        if (devices == null)
                            devices = new JSONArray();

                        selectedDevice.put("name", binding.nameEditext.getText());
                        devices.put(selectedDevice);

                        CommonUtil.savePreferenceJSONArray("savedDevices", devices );

                        // Runs only after the save is queued, and leaves this screen.
                        callback.popBackFragment();

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }



    @Override
    public void  onItemClick(View view, int position) {

        try {
            // Builds a separate object from the entry's text, so putting the name into it later
            // leaves the list entry unchanged. A missing deviceId or deviceAddr key throws, and
            // the exception is rethrown unchecked.
            selectedDevice = new JSONObject(MainActivity.thisMainActivity.lstDevices.get(position).toString());

            binding.deviceidEdittext.setText(selectedDevice.getString("deviceId"));
            binding.deviceaddrEdittext.setText(selectedDevice.getString("deviceAddr"));

            if (selectedDevice != null)
            {
                // Hides the search list and shows the form holding the copied id and address.
                binding.searchDeviceLayout.setVisibility(View.GONE);
                binding.addDeviceLayout.setVisibility(View.VISIBLE);
            }else
            {
                binding.searchDeviceLayout.setVisibility(View.VISIBLE);
                binding.addDeviceLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The scan this screen started ends with it.
        SpyderHelper.stopScanDevices();
        // Cleared so the destroyed view hierarchy is not held after the view is gone.
        binding = null;
    }

}
