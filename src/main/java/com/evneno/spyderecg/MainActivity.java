/*
 * An Android activity that hosts three tabs in one navigation graph and connects the ECG helper
 * service, the server API and the login state to them. A bottom-menu choice rebuilds the graph
 * with a new start destination and shows the matching toolbar, and the static toolbarMode records
 * which tab is up so that updateDisplay and deviceStatusUpdated refresh only that tab. onResume
 * redraws the screen and starts the service when it is not running. Helper callbacks are forwarded
 * to the fragments through their static thisFragment fields. A device search runs searchDevices
 * first, which builds lstDevices and stores the adapter, and then bluetoothDeviceDiscovered
 * appends each unseen address; API replies come back to onResponse keyed by request type.
 */
package com.evneno.spyderecg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.evneno.spyderecg.databinding.ActivityMainBinding;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.valdavio.SpyderHelper;
import com.valdavio.SpyderHelperCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragments call it through FragmentInterface, SpyderHelper reports through SpyderHelperCallback,
 * and APIUtil replies arrive through APIInterface; all three are implemented by the same instance.
 */
public class MainActivity extends FragmentActivity implements FragmentInterface, SpyderHelperCallback, APIUtil.APIInterface {

    /**
     * Holds 1, 2 or 3 for the tab now shown, and is written by showToolbar and by onCreate, which
     * sets 1 on a new start. Being static, it outlives a recreated activity, which keeps its tab.
     */
    static int toolbarMode = 1;

    /**
     * Assigned in onCreate; every toolbar and label method reads it, so none of them can run
     * before onCreate.
     */
    private ActivityMainBinding binding;
    /**
     * Set to the newest instance in onCreate; it is the context for the navigation lookups and the
     * logout confirmation dialog.
     */
    static MainActivity thisMainActivity;

    /**
     * Found in onCreate before the orientation check at its end, which hides or shows it.
     */
    BottomNavigationView bottomMenu;

    /**
     * Null until searchDevices fills it; bluetoothDeviceDiscovered appends to it and then notifies
     * adtDevices.
     */
    List<JSONObject> lstDevices = null;
    /**
     * The adapter handed to searchDevices, kept so that later discoveries can tell it the list
     * grew.
     */
    AddDevicesListAdapter adtDevices = null;

    /**
     * Bound to the main looper so the delayed waveform attach runs on the UI thread, and kept as a
     * field so each showWaveform call can cancel the previous post.
     */
    final Handler waveformHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the connection indicator blinks; every path that stops blinking cancels
     * and nulls it, so two blink timers never run at once.
     */
    Timer indicatorTimer;

    @Override
    protected void onResume(){
        super.onResume();
        // Redraws first, then starts the service. startStopService toggles, so it is called only
        // when the service is not running, which makes it a start, or a permission setup when
        // permissions are incomplete.
        this.updateDisplay();
        if(!SpyderHelper.isSpyderServiceRunning()){
            this.startStopService();
        }

        // A saved token without cached user details triggers a fetch, and the reply is stored by
        // the "getUserDetail" branch of onResponse.
        if(CommonUtil.getLoginToken() != null && CommonUtil.getLoginUser() == null) {
            APIUtil.getUserDetail(this);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        SpyderHelper.destroyMarkerViews();
        // The blinker stops with the screen; updateDisplay in onResume starts it again.
        if(indicatorTimer != null){
            indicatorTimer.cancel();
            indicatorTimer = null;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);
        // Landscape hides the top toolbar and the bottom menu, portrait shows them, and any other
        // orientation value leaves them as they are.
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            this.hideShowToolbars(false);
        }else if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT){
            this.hideShowToolbars(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the views inflated below use it.
        setTheme(R.style.Theme_SpyderECG);

        thisMainActivity = this;

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        View view = binding.getRoot();
        setContentView(view);

        // The graph is inflated in code rather than taken from the layout so that its start
        // destination can be chosen before it is set.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
        NavController navController = navHostFragment.getNavController();
        NavGraph navGraph = navController.getNavInflater().inflate(R.navigation.nav_graph);
        // A new start shows tab 1. A recreated activity keeps its tab, whose screen the navigation
        // restores: the graph's start, the toolbar and toolbarMode follow that tab.
        if(savedInstanceState == null){
            toolbarMode = 1;
        }
        // For example, toolbarMode 3 starts at NavThirdFragment, and any value other than 2 or 3
        // starts at NavFirstFragment.
        navGraph.setStartDestination(toolbarMode == 2 ? R.id.NavSecondFragment : toolbarMode == 3 ? R.id.NavThirdFragment : R.id.NavFirstFragment);
        navController.setGraph(navGraph);
        showToolbar(toolbarMode);

        // This must come before the orientation check at the end of onCreate, which calls
        // hideShowToolbars on it.
        bottomMenu = findViewById(R.id.bottomMenu);

        // Each branch runs only when the picked tab differs from toolbarMode, so choosing the
        // current tab again changes nothing. A change installs a fresh graph whose start is the
        // chosen tab, switches the toolbar, and allows any orientation for tab 1 but locks tabs 2
        // and 3 to portrait.
        bottomMenu.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The listener returns false, which tells the bottom bar not to mark the item
                // itself, so the item is checked here by hand.
                item.setChecked(true);
                if(item.getItemId() == R.id.spyder_nav_graph && toolbarMode != 1){
                    NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
                    NavController navController = navHostFragment.getNavController();
                    NavGraph navGraph = navController.getNavInflater().inflate(R.navigation.nav_graph);
                    navGraph.setStartDestination(R.id.NavFirstFragment);
                    navController.setGraph(navGraph);
                    showToolbar(1);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    navController = Navigation.findNavController(thisMainActivity, R.id.nav_host_fragment_content_main);
                    // An AppBarConfiguration built from the graph treats its start destination as
                    // top-level, so the toolbar shows no Up arrow on the tab's first screen.
                    AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).build();
                    NavigationUI.setupWithNavController(binding.toolbar, navController, appBarConfiguration);
                }else if(item.getItemId() == R.id.devices_nav_graph && toolbarMode != 2){
                    NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
                    NavController navController = navHostFragment.getNavController();
                    NavGraph navGraph = navController.getNavInflater().inflate(R.navigation.nav_graph);
                    navGraph.setStartDestination(R.id.NavSecondFragment);
                    navController.setGraph(navGraph);
                    showToolbar(2);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    navController = Navigation.findNavController(thisMainActivity, R.id.nav_host_fragment_content_main);
                    AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).build();
                    NavigationUI.setupWithNavController(binding.toolbar, navController, appBarConfiguration);
                }else if(item.getItemId() == R.id.settings_nav_graph && toolbarMode != 3){
                    NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main);
                    NavController navController = navHostFragment.getNavController();
                    NavGraph navGraph = navController.getNavInflater().inflate(R.navigation.nav_graph);
                    navGraph.setStartDestination(R.id.NavThirdFragment);
                    navController.setGraph(navGraph);
                    showToolbar(3);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    navController = Navigation.findNavController(thisMainActivity, R.id.nav_host_fragment_content_main);
                    AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(navController.getGraph()).build();
                    NavigationUI.setupWithNavController(binding.toolbar, navController, appBarConfiguration);
                }
                return false;
            }
        });

        // Hands the activity, which is also the SpyderHelperCallback, to the helper;
        // startStopService makes the same call with false when permissions are still incomplete.
        SpyderHelper.setupSpyder(this, true);

        binding.userCredentials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoginModal();
            }
        });

        binding.addDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDevices();
            }
        });

        // With no token, the login flow opens at once, because showLoginModal goes straight to
        // LoginActivity when the token is null.
        if(CommonUtil.getLoginToken() == null) {
            showLoginModal();
        }

        // The starting orientation is checked here because onConfigurationChanged is not called
        // for the configuration the activity is created in.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            this.hideShowToolbars(false);
        }else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            this.hideShowToolbars(true);
        }
    }

    @Override
    public void showAddDevices(){
        // Navigates by action id, so the add-devices screen goes onto the back stack and
        // popBackFragment returns from it.
        NavController navController = Navigation.findNavController(MainActivity.thisMainActivity, R.id.nav_host_fragment_content_main);
        navController.navigate(R.id.action_secondFragment_to_addDevicesFragment);
    }

    @Override
    public void refreshSessionIfExists(){
        if(SpyderHelper.getSelectedBluetoothName(this) != null) {
            APIUtil.getSession(this, SpyderHelper.getSelectedBluetoothName(this));
        }else{
            CommonUtil.updateCurrentSession(null);
        }
    }

    /**
     * When logged in, offers a two-item menu of profile and logout; otherwise it opens the login
     * screen directly.
     */
    public void showLoginModal(){
        if(CommonUtil.getLoginToken() != null){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            final CharSequence[] items = {
                getResources().getString(R.string.user_profile),
                getResources().getString(R.string.logout)
            };
            // Index 0 opens the profile and index 1 asks for confirmation. Only the positive
            // button clears the token, refreshes the name label (which then falls back to the
            // clinic-user string) and opens login; the negative button does nothing more.
            alert.setItems(items, (dialog, item) -> {
                if (item == 0) {
                    this.showUserProfile();
                }else if (item == 1) {
                    DialogInterface.OnClickListener dialogClickListener = (dialog1, which) -> {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            CommonUtil.updateLoginToken(null,null);
                            updateDisplay();
                            this.showLoginInterface();
                        }
                    };
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisMainActivity);
                    builder.setTitle(getResources().getString(R.string.logout)).setMessage(getResources().getString(R.string.prompt_logout)).setPositiveButton(getResources().getString(R.string.yes_logout), dialogClickListener).setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener).show();
                }
            });

            AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }else {
            this.showLoginInterface();
        }
    }

    @Override
    public void showLoginInterface(){
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    }

    @Override
    public void showUserProfile(){
        Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
        intent.putExtra("registration", false);
        startActivity(intent);
    }

    @Override
    public  void secondFragmentChanged(String label){
        // The add-devices button shows only when the label matches the tab-2 title, ignoring case;
        // the title text is updated in both cases.
        if(label.equalsIgnoreCase(getResources().getString(R.string.fragment2_title))) {
            binding.addDevices.setVisibility(View.VISIBLE);
        }else{
            binding.addDevices.setVisibility(View.GONE);
        }
        binding.toolbar2Title.setText(label);
    }

    /**
     * Any index other than 1, 2 or 3 still changes toolbarMode but leaves all three toolbars as
     * they were.
     */
    public void showToolbar(int toolbarIndex){
        toolbarMode = toolbarIndex;
        if(toolbarIndex==1){
            binding.toolbar1.setVisibility(View.VISIBLE);
            binding.toolbar2.setVisibility(View.GONE);
            binding.toolbar3.setVisibility(View.GONE);
        }else if(toolbarIndex==2){
            binding.toolbar1.setVisibility(View.GONE);
            binding.toolbar2.setVisibility(View.VISIBLE);
            binding.toolbar3.setVisibility(View.GONE);
        }else if(toolbarIndex==3){
            binding.toolbar1.setVisibility(View.GONE);
            binding.toolbar2.setVisibility(View.GONE);
            binding.toolbar3.setVisibility(View.VISIBLE);
        }
    }

    public void hideShowToolbars(boolean showToolbars){
        if(showToolbars){
            binding.toolbar.setVisibility(View.VISIBLE);
            bottomMenu.setVisibility(View.VISIBLE);
        }else{
            binding.toolbar.setVisibility(View.GONE);
            bottomMenu.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateHeartRate(){
        // A reading of zero or less is skipped. The value is passed as a string and dropped when
        // no first fragment exists.
        if(SpyderHelper.getHeartRate() > 0) {
            if (FirstFragment.thisFragment != null) {
                FirstFragment.thisFragment.updateHeartRate(SpyderHelper.getHeartRate() + "");
            }
        }
    }

    @Override
    public void updateDisplay(){
        // The name label is refreshed on every call; the rest runs only when permissions are set
        // up and the service is running, and it touches only the tab in toolbarMode.
        binding.loginUsernameTv.setText(CommonUtil.getLoginName() != null ? CommonUtil.getShortLoginName() : getResources().getString(R.string.clinic_user));
        if (SpyderHelper.isPermissionsSetupComplete() && SpyderHelper.isSpyderServiceRunning()) {
            if (toolbarMode == 1) {
                if (FirstFragment.thisFragment == null) {
                    return;
                }
                // Waveform and heart rate are shown only while the service reports
                // DISPLAY_SERVICE_RUNNING.
                if (SpyderHelper.getServiceStatusCode() == SpyderHelper.DISPLAY_SERVICE_RUNNING) {
                    this.showWaveform();
                    this.updateHeartRate();
                }

                // With no device selected, blinking stops and the indicator takes color code 3.
                if(SpyderHelper.getSelectedBluetoothName(this) == null){
                    if(indicatorTimer != null){
                        indicatorTimer.cancel();
                        indicatorTimer.purge();
                        indicatorTimer = null;
                    }
                    FirstFragment.thisFragment.changeConnectedIndicatorColor(3);
                }else{
                    // Any running timer is stopped before a new one is made, so repeated
                    // updateDisplay calls never stack blinkers.
                    if(indicatorTimer != null){
                        indicatorTimer.cancel();
                        indicatorTimer.purge();
                        indicatorTimer = null;
                    }
                    indicatorTimer = new Timer();
                    TimerTask blinkTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's own thread, so the toggle is handed to
                            // the UI thread, where view changes must happen.
                            runOnUiThread(() -> FirstFragment.thisFragment.showHideConnectedIndicator());
                        }
                    };
                    if (indicatorTimer != null) {
                        // Starts at once and repeats every 500 ms, which gives two toggles and one
                        // full on-off blink per second.
                        indicatorTimer.schedule(blinkTask, 0, 500);
                    }
                    // A selected device shows color code 1 while the display service runs and 2
                    // otherwise.
                    if(SpyderHelper.getServiceStatusCode() == SpyderHelper.DISPLAY_SERVICE_RUNNING) {
                        FirstFragment.thisFragment.changeConnectedIndicatorColor(1);
                    }else{
                        FirstFragment.thisFragment.changeConnectedIndicatorColor(2);
                    }
                }
            } else if (toolbarMode == 2) {
                if (SecondFragment.thisFragment == null) {
                    return;
                }
                // Tab 2 refreshes its device list; tab 3 gets no update here.
                SecondFragment.thisFragment.refreshDevices();
            }
        }
    }

    @Override
    public void receivedEcgData(int[] intValues){
    }

    @Override
    public void bluetoothDeviceDiscovered(JSONObject jsonObject){
        try{
            boolean foundInBonded = false;
            List<JSONObject> bondedDevices = SpyderHelper.getBondedDevices(this);
            if (bondedDevices != null) {
                for (JSONObject bondedDevice : bondedDevices) {
                    if (bondedDevice.optString("deviceAddr").equals(jsonObject.optString("deviceAddr"))) {
                        foundInBonded = true;
                        break;
                    }
                }
            }

            boolean alreadyExists = false;
            JSONArray prefDevices = CommonUtil.getPreferenceJSONArray("savedDevices");
            if (prefDevices != null) {
                for (int x = 0; x < prefDevices.length(); x++) {
                    JSONObject savedDevice = prefDevices.optJSONObject(x);
                    if (savedDevice != null && savedDevice.has("deviceAddr")) {
                        if (savedDevice.optString("deviceAddr").equalsIgnoreCase(jsonObject.optString("deviceAddr"))) {
                            alreadyExists = true;
                            break;
                        }
                    }
                }
            }

            if (lstDevices != null) {
                for (int x = 0; x < lstDevices.size(); x++) {
                    JSONObject listedDevice = lstDevices.get(x);
                    if (listedDevice != null && listedDevice.has("deviceAddr")) {
                        if (listedDevice.optString("deviceAddr").equalsIgnoreCase(jsonObject.optString("deviceAddr"))) {
                            alreadyExists = true;
                            break;
                        }
                    }
                }
            }

            if (!foundInBonded && !alreadyExists) {
                JSONObject newDevice = new JSONObject();
                if(jsonObject.has("name")) {
                    newDevice.put("name", jsonObject.get("name"));
                }
                if(jsonObject.has("deviceId")) {
                    newDevice.put("deviceId", jsonObject.get("deviceId"));
                }
                newDevice.put("deviceAddr", jsonObject.get("deviceAddr"));
                lstDevices.add(newDevice);

                runOnUiThread(new Runnable() {
                    public void run() {
                        // The adapter is notified on the UI thread, as list adapters require.
                        adtDevices.notifyDataSetChanged();
                    }
                });
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void deviceStatusUpdated( int status, int battery, String message, String type ){
        // The status, battery, message and type arguments go unused; the only effect is a
        // device-list refresh while tab 2 is shown.
        if (toolbarMode == 2) {
            if (SecondFragment.thisFragment == null) {
                return;
            }
            SecondFragment.thisFragment.refreshDevices();
        }
    }

    @Override
    public void searchDevices(AddDevicesListAdapter adtDevices){
        // Each call starts a new list. Bonded devices whose address is in "savedDevices" (ignoring
        // case) are left out, and bonded devices with an empty address are always added. For
        // example, bonded A and B with B saved gives [A] before scanning begins.
        lstDevices = new ArrayList<>();
        List<JSONObject> bondedDevices = SpyderHelper.getBondedDevices(this);
        if(bondedDevices != null) {
            JSONArray prefDevices = CommonUtil.getPreferenceJSONArray("savedDevices");
            for (JSONObject bondedDevice : bondedDevices) {
                boolean skip = false;
                String bondedDeviceAddress = bondedDevice.optString("deviceAddr");
                if(!bondedDeviceAddress.equalsIgnoreCase("")) {
                    if(prefDevices != null) {
                        for (int x = 0; x < prefDevices.length(); x++) {
                            JSONObject savedDevice = prefDevices.optJSONObject(x);
                            if (savedDevice != null && savedDevice.has("deviceAddr")) {
                                if (savedDevice.optString("deviceAddr").equalsIgnoreCase(bondedDeviceAddress)) {
                                    skip = true;
                                    break;
                                }
                            }
                        }
                    }
                    if(!skip){
                        lstDevices.add(bondedDevice);
                    }
                }else{
                    lstDevices.add(bondedDevice);
                }
            }
        }
        // The adapter is stored before the scan starts, so discoveries reported during the scan
        // can notify it.
        this.adtDevices = adtDevices;
        SpyderHelper.scanDevices(this);
    }

    @Override
    public void showScanQR(){
        startActivity(new Intent(getApplicationContext(), ScanQRActivity.class));
    }

    @Override
    public void popBackFragment(){
        NavController navController = Navigation.findNavController(MainActivity.thisMainActivity, R.id.nav_host_fragment_content_main);
        navController.popBackStack();
    }

    @Override
    public void stopSession(){
        // A stop request is sent only when a session exists and a device is selected; its reply is
        // handled in the "stopSession" branch of onResponse.
        if(CommonUtil.getCurrentSession() != null && SpyderHelper.getSelectedBluetoothName(this) != null) {
            APIUtil.stopSession(this, CommonUtil.getCurrentSessionId(), SpyderHelper.getSelectedBluetoothName(this));
        }
    }

    @Override
    public void startSession(){
        // The start screen opens only when no session is current and a device is selected.
        if(CommonUtil.getCurrentSession() == null && SpyderHelper.getSelectedBluetoothName(this) != null) {
            startActivity(new Intent(getApplicationContext(), StartSessionActivity.class));
        }
    }

    @Override
    public void onResponse(JSONObject jResp, String code, String type){
        try {
            if(type.equalsIgnoreCase("getSession")) {
                switch (code) {
                    case "200": {
                        JSONObject jResult = jResp.optJSONObject("result");
                        // A 200 reply without a "result" object clears the session rather than
                        // keeping the old one.
                        if(jResult != null){
                            CommonUtil.updateCurrentSession(jResult);
                        }else{
                            CommonUtil.updateCurrentSession(null);
                        }
                        refreshInfoContainer();
                    }
                    break;
                    default: {
                        String message = jResp.getString("message");

                        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    break;
                            }
                        };
                        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.error)).setMessage(message).setPositiveButton(getResources().getString(R.string.ok), dialogClickListener).show();
                    }
                }
            }else if(type.equalsIgnoreCase("stopSession")) {
                switch (code) {
                    case "200": {
                        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    break;
                            }
                        };
                        // On success, the confirmation is shown, then the local session is cleared
                        // and the info panel redrawn.
                        new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.session_stopped)).setPositiveButton(getResources().getString(R.string.ok), dialogClickListener).show();

                        CommonUtil.updateCurrentSession(null);
                        refreshInfoContainer();
                    }
                    break;
                    default: {
                        String message = jResp.getString("message");

                        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    break;
                            }
                        };
                        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.error)).setMessage(message).setPositiveButton(getResources().getString(R.string.ok), dialogClickListener).show();
                    }
                }
            }else if(type.equalsIgnoreCase("getUserDetail")) {
                switch (code) {
                    case "200": {
                        JSONObject jResult = jResp.optJSONObject("result");
                        // The user is only stored here; the name label changes on the next
                        // updateDisplay.
                        if(jResult != null){
                            CommonUtil.updateLoginUser(jResult);
                        }else{
                            CommonUtil.updateLoginUser(null);
                        }
                    }
                    break;
                    default: {
                        String message = jResp.getString("message");

                        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    break;
                            }
                        };
                        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getResources().getString(R.string.error)).setMessage(message).setPositiveButton(getResources().getString(R.string.ok), dialogClickListener).show();
                    }
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    public boolean isLastKnownGen2(){
        // Returns false only when all three last-known values still hold the reset values that
        // changeBluetoothDevice writes (-1, "", -1); any one reported value makes it true.
        return !(SpyderHelper.lastKnownBatteryLevel == -1 && SpyderHelper.lastKnownMode.equalsIgnoreCase("") && SpyderHelper.lastKnownStorageLevel == -1);
    }

    @Override
    public void appExit(){
        // The service is stopped before the process ends, because System.exit skips the normal
        // lifecycle callbacks.
        SpyderHelper.stopSpyderService(this);
        System.exit(0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are forwarded to the helper after the framework has handled them.
        SpyderHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void startStopService(){
        // When permissions are incomplete, this only starts the permission setup and returns;
        // otherwise it toggles the service on or off.
        if( ! SpyderHelper.isPermissionsSetupComplete() ) {
            SpyderHelper.setupSpyder( this, false );
            return;
        }

        if(!SpyderHelper.isSpyderServiceRunning()){
            SpyderHelper.runSpyderService(this);
        }else{
            SpyderHelper.stopSpyderService(this);
        }
    }

    @Override
    public void addMarker(){
        // A marker is added only while the service runs and reports DISPLAY_SERVICE_RUNNING;
        // otherwise the call does nothing.
        if (SpyderHelper.isPermissionsSetupComplete() && SpyderHelper.isSpyderServiceRunning()) {
            if(SpyderHelper.getServiceStatusCode() == SpyderHelper.DISPLAY_SERVICE_RUNNING) {
                SpyderHelper.addNewPatientMarker(this);
            }
        }
    }

    @Override
    public void hideWaveform(){
        // Acts only while the display service runs and the helper returns a view when asked with a
        // null container. The blink timer is stopped before the view is destroyed.
        if(SpyderHelper.getServiceStatusCode() == SpyderHelper.DISPLAY_SERVICE_RUNNING) {
            SurfaceView waveformView = SpyderHelper.getWaveformView(this, null);
            if (waveformView != null) {
                if(indicatorTimer != null){
                    indicatorTimer.cancel();
                    indicatorTimer.purge();
                    indicatorTimer = null;
                }
                SpyderHelper.destroyWaveformView(this);
            }
        }
    }

    public void refreshInfoContainer(){
        if (FirstFragment.thisFragment != null) {
            FirstFragment.thisFragment.refreshInfoContainer();
        }
    }

    @Override
    public void showWaveform(){
        if (FirstFragment.thisFragment == null) {
            return;
        }

        // Each call replaces any pending post, so a burst of calls becomes a single attach 100 ms
        // after the last one. The checks inside the post skip the attach if the activity has left
        // RESUMED or the first fragment's view has been destroyed in the meantime.
        waveformHandler.removeCallbacksAndMessages(null); // cancel any earlier posts

        waveformHandler.postDelayed(() -> {
            // The check runs when the post fires, not when it is queued, because the fragment or
            // activity may have changed during the 100 ms delay.
            if (this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) && FirstFragment.thisFragment.getView() != null){
                SurfaceView waveformView = SpyderHelper.getWaveformView(this, FirstFragment.thisFragment.getWaveformContainer());
                if (waveformView != null) {
                    // A view can have only one parent, so one attached elsewhere is detached
                    // before being added here. One already in this container is left alone, and
                    // one with no parent is added directly.
                    if(waveformView.getParent() != null){
                        if(waveformView.getParent() != FirstFragment.thisFragment.getWaveformContainer()){
                            ((ViewGroup) waveformView.getParent()).removeView(waveformView);
                            FirstFragment.thisFragment.addWaveformView(waveformView);
                        }
                    }else{
                        FirstFragment.thisFragment.addWaveformView(waveformView);
                    }
                }
            }
        }, 100 );
    }

    @Override
    public void changeBluetoothDevice(String bluetoothDeviceString){
        // The last-known device values are reset first, so isLastKnownGen2 returns false until the
        // newly chosen device reports again.
        SpyderHelper.lastKnownMode = "";
        SpyderHelper.lastKnownFirmwareVersion = "";
        SpyderHelper.lastKnownBatteryLevel = -1;
        SpyderHelper.lastKnownStorageLevel = -1;

        // A non-null string selects that device with flag true; null clears the selection with
        // flag false.
        if ( bluetoothDeviceString != null ) {
            SpyderHelper.setSelectedBluetoothDeviceString( this, bluetoothDeviceString, true );
        }else {
            SpyderHelper.setSelectedBluetoothDeviceString(this, null, false);
        }
    }

}
