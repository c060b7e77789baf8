/*
 * Declares what the host activity does for its fragments: device search and choice, service and
 * waveform control, navigation, sessions and markers.
 */
package com.evneno.spyderecg;

public interface FragmentInterface {
    void searchDevices(AddDevicesListAdapter adapter);
    void changeBluetoothDevice(String name);
    void startStopService();
    void showWaveform();
    void hideWaveform();
    void secondFragmentChanged(String label);
    void showAddDevices();
    void updateDisplay();
    void popBackFragment();
    void showLoginInterface();
    void showUserProfile();
    void addMarker();
    void showScanQR();

    void startSession();

    void stopSession();

    void refreshSessionIfExists();
}
