/*
 * Shows the settings list in a RecyclerView and acts on row taps according to whether a login
 * token exists. When logged in, row 0 opens the user profile through the activity callback, row 2
 * opens a web page in a browser and row 3 asks to log out. When logged out, row 0 opens the login
 * interface and row 2 opens the same page. Row 1 does nothing in either state.
 */
package com.evneno.spyderecg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evneno.spyderecg.databinding.FragmentThirdBinding;

public class ThirdFragment extends Fragment implements SettingsListAdapter.ItemClickListener {

    private FragmentThirdBinding binding;
    SettingsListAdapter adapter;
    /**
     * Taken from MainActivity.thisMainActivity on each onCreateView. It may be null, so every use
     * checks it first.
     */
    FragmentInterface callback;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        callback = MainActivity.thisMainActivity;
        binding = FragmentThirdBinding.inflate(inflater, container, false);
        RecyclerView settingsListView = binding.settingsListView;
        settingsListView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new SettingsListAdapter(getContext());

        // Draws a divider between rows, oriented like a default vertical LinearLayoutManager.
        settingsListView.addItemDecoration(new DividerItemDecoration(settingsListView.getContext(), new LinearLayoutManager(getContext()).getOrientation()));
        adapter.setClickListener(this);
        settingsListView.setAdapter(adapter);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row when the fragment comes back, so the rows are redrawn from the
        // adapter's current data.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The token is checked on every tap, so the same position can mean a different action
        // before and after login.
        if (CommonUtil.getLoginToken() != null) {
            // Logged In
            if (position == 0) {
                if (callback != null) {
                    callback.showUserProfile();
                }
            }
            else if (position == 1) {
                // nothing to do
            }
            else if (position == 2) {
                // Open Browser
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://staging.portal.example/"));
                startActivity(browse);
            }
            else if (position == 3) {
                // LOGOUT
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            CommonUtil.updateLoginToken(null, null);
                            adapter.notifyDataSetChanged();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // No button clicked
                            break;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.thisMainActivity);
                builder.setTitle(getResources().getString(R.string.logout));
                builder.setMessage(getResources().getString(R.string.prompt_logout));
                builder.setPositiveButton(getResources().getString(R.string.yes_logout), dialogClickListener);
                builder.setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener);
                builder.show();
            }
        } else {
            // Not Logged In
            if (position == 0) {
                if (callback != null) {
                    callback.showLoginInterface();
                }
            }
            else if (position == 1) {
                // nothing to do
            }
            else if (position == 2) {
                // Open Browser
                Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://staging.portal.example/"));
                startActivity(browse);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the fragment holds no views after they are destroyed; adapter and callback
        // stay set.
        binding = null;
    }

}
