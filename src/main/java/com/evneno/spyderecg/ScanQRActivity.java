/*
 * Inflates the QR screen's layout through view binding and closes the screen when its cancel
 * button is tapped.
 */
package com.evneno.spyderecg;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evneno.spyderecg.databinding.ActivityScanqrBinding;

/**
 * QR screen opened from AddDevicesFragment. It only offers to close itself.
 */
public class ScanQRActivity extends AppCompatActivity {

    private ActivityScanqrBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is inflated first because setContentView takes its root view.
        binding = ActivityScanqrBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.qrcancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity uncovers whatever screen started it. No result is returned.
                finish();
            }
        });
    }
}
