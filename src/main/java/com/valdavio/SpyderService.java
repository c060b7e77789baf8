/*
 * Runs a background Android service that keeps a paired Bluetooth device connected, drives a bound
 * ControlService, and relays that service's events to a client Messenger. Startup runs onCreate,
 * then storage preparation, then message 0 on mainHandler, which loads the saved device and sends
 * message 1; message 1 starts a retry loop on a worker thread and binds ControlService. Once
 * bound, the service takes the EcgBuffer from ControlService and registers a callback whose state
 * codes return through mainHandler; a successful connection restarts the device, saves it and
 * fetches parameters over HTTPS with Volley. Start intents carry commands such as markers,
 * waveform display start and stop, and firmware update. The waveform thread, clock ticker and
 * screen state decide whether the buffer records. Shared state includes the static device record
 * and started flag, the connected and running flags, and a per-day marker count in shared
 * preferences.
 */
package com.valdavio;

import app.bluetooth.BluetoothDevice2;
import app.bluetooth.DatabaseCreator;
import app.bluetooth.DatabaseHelper;
import app.bluetooth.NetworkConfig;
import app.bluetooth.SystemParams;
import app.bluetooth.UpdateOption;
import app.ecg.EcgBuffer;
import app.storage.FileLogger;
import app.storage.NotificationHolder;
import app.storage.SpyderUtils;
import app.storage.StoragePaths;
import app.ui.WaveformThread;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.valdavio.server.ControlService;
import com.valdavio.server.MService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A started service only: onBind returns null, so clients reach it through start intents, and it
 * answers through the Messenger that those intents carry in their extras.
 */
public class SpyderService  extends Service {

    /**
     * Static, so it outlives a single service instance. onStartCommand replaces it with a parceled
     * device, and startWelcome refills it from the database when its name is null or the text
     * "null".
     */
    static BluetoothDevice2 bluetoothInfo = new BluetoothDevice2();
    Context appContext;
    private final String privacyPolicyUrl = "https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fwww.vendor.example%2Fprivacy-policy.pdf";

	/**
	 * Only WELCOME is assigned in this class. The clock ticker's idle shutdown checks for
	 * MAIN_VIEW.
	 */
	enum ViewState {
		WELCOME,
		BLUE_CONNECT,
		SEARCH_BLUE,
		MAIN_VIEW,
		BLUE_CONNECT_VIEW,
		NETWORK_CONNECT_VIEW,
		BACK_LOGIN,
		APPUPDATE,
		BACKRUN
	}

	NotificationHolder notificationHolder = new NotificationHolder();
	PowerManager powerManager = null;
	ActivityManager activityManager = null;
	BluetoothAdapter bluetoothAdapter;

	/**
	 * Preferences file that holds one int per day: the marker count under that day's date key.
	 */
	private String prefsName = "SETTING_Pref";
	/**
	 * The "yyyy-MM-dd" text of the day startServices last ran. markerHandler uses it to bump that
	 * day's count.
	 */
	private static String dateKey = "";

	/**
	 * Static, so ControlService is started and bound once across instances until shutdown resets
	 * it. It also decides whether a BluetoothObject intent restarts recording at once.
	 */
	private static boolean serviceStarted = false;

	Intent serviceIntent = null;
	Intent pendingIntent = null;
	/**
	 * Set from the "spyderServiceHandler" extra of any start intent. Every outgoing status, heart
	 * rate and waveform message is skipped while it is null.
	 */
	Messenger clientMessenger = null;

	/**
	 * Created on the main thread, so this handler runs there. Binder callbacks that post to it are
	 * moved off the binder thread this way.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			// Codes come from ControlService through serverCallback and from local sends. Codes
			// sent to the client differ; for example, case 4 reports DISPLAY_STORAGE_PROBLEM (3).
			switch (msg.what) {
				// Step one of startup, sent by ensureDatabaseFile. Since it is handled after
				// onCreate returns, workerHandler already exists when startWelcome chains to
				// message 1.
				case 0:
					startWelcome();

					if(clientMessenger != null){
						Message message = Message.obtain();
						message.what = SpyderHelper.DISPLAY_INITIALIZING;
						Bundle bundle = new Bundle();
						bundle.putString("message", "Service Initializing");
						message.setData(bundle);
						try {
							clientMessenger.send(message);
						}catch(RemoteException e){
							Log.w(getClass().getName(), "Exception sending message", e);
						}
					}
					break;
				case 1:
					startBluetoothConnect();

					if(clientMessenger != null){
						Message message = Message.obtain();
						message.what = SpyderHelper.DISPLAY_BT_CONNECTING;
						Bundle bundle = new Bundle();
						bundle.putString("message", "Bluetooth Connecting");
						message.setData(bundle);
						try {
							clientMessenger.send(message);
						}catch(RemoteException e){
							Log.w(getClass().getName(), "Exception sending message", e);
						}
					}
					break;
				// A successful connect or a finished waveform thread lands here. Clearing the
				// worker queue stops further connect retries.
				case 2:
					cancelWorker(true);

					if(clientMessenger != null){
						Message message = Message.obtain();
						message.what = SpyderHelper.DISPLAY_SERVICE_RUNNING;
						Bundle bundle = new Bundle();
						bundle.putString("message", "Running - All OK");
						message.setData(bundle);
						try {
							clientMessenger.send(message);
						}catch(RemoteException e){
							Log.w(getClass().getName(), "Exception sending message", e);
						}
					}
					break;
				case 11:
					onSessionEnded();
					break;
				case 3:
					onConnectFailed();
					break;
				case 4:
					onError("");

					if(clientMessenger != null){
						Message message = Message.obtain();
						message.what = SpyderHelper.DISPLAY_STORAGE_PROBLEM;
						Bundle bundle = new Bundle();
						bundle.putString("message", "Error with File Storage");
						message.setData(bundle);
						try {
							clientMessenger.send(message);
						}catch(RemoteException e){
							Log.w(getClass().getName(), "Exception sending message", e);
						}
					}
					break;
				case 5:
					onStorageError();
					break;
				case 6:
					onRecordingState(false);
					break;
				case 7:
					onRecordingState(true);
					break;
				case 9:
					onDeviceReady();
					break;
				// Same queue clearing as case 2, but the client is not told anything.
				case 10:
					cancelWorker(false);
					break;
			}
			// Runs after every code, known or not, which also resets the idle tick count used by
			// the clock ticker.
			updateRecordingState();
		}
	};

	/**
	 * Starts MService, rolls the daily counter, then prepares storage; prepareStorage ends by
	 * posting message 0.
	 */
	private void startServices() {
        serviceIntent = new Intent(this, MService.class);
        startService(serviceIntent);
		
		SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
        // Uses the default time zone and locale, so the key changes at local midnight.
        dateKey = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

		//===== Resetting the record count for the new day
        if (!settings.contains(dateKey)){
            // Clearing before the put drops every earlier day's count, leaving only today's key at
            // 0. On a later start the same day, contains() is true and the count is kept.
            settings.edit().clear().commit();
            settings.edit().putInt(dateKey, 0).commit();
        }
        
        //=== Prepare Storage
        prepareStorage();
	    
	}

	/**
	 * Each folder is created when missing. Existing folders are cleaned by their index in strDirs
	 * (1 log, 2 tempUpdateDat, 5 BackDat, 8 tempLog), so reordering the array changes which folder
	 * gets which rule.
	 */
	private void createDataDirectories(){

		String baseFolder = StoragePaths.getBasePath(this);
		//Create base dir
		String strDirs[] = {
				baseFolder + "rd_database//",
				baseFolder + "log//",
				baseFolder + "tempUpdateDat//",
				baseFolder + "UpdateDat//",
				baseFolder + "SpyderSSL//",
				baseFolder + "BackDat//",
				baseFolder + "UploadLog//",
				baseFolder + "downApp",
				baseFolder + "tempLog//"
		};
		for(int i = 0 ; strDirs.length > i; i++){
			File path = new File(strDirs[i]);

			if(!path.exists()){
				path.mkdirs();
			}else{
				// Delete log files older than 14 days
				if(i == 1){
					File [] dirList = path.listFiles();

					long currentMills = new Date().getTime();
					for(File file : dirList){
						SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						String [] strFileName = file.getName().split("\\.");

						// Only names of the form name.txt with a single dot are checked. Other
						// files in the log folder are left alone.
						if(strFileName.length == 2 && strFileName[1].equals("txt")){
							try {
								Date date = df.parse(strFileName[0]);
								long fileTime = date.getTime();
								// 14 days is 1,209,600,000 ms. With Math.abs, a file whose parsed
								// date lies more than 14 days in the future is deleted too.
								if(Math.abs(currentMills - fileTime) > 14 * 24 * 60 * 60 * 1000L){
									file.delete();
								}
							}catch(Exception e){
								// A .txt name that does not parse as yyyy-MM-dd is deleted rather
								// than kept.
								file.delete();
							}
						}
					}
				}

				// Clear the temporary update folder
				if(i == 2){
					File [] dirList = path.listFiles();
					for(File file : dirList){
						file.delete();
					}
				}

				//Delete backup files older than 30 days
				if(i == 5){
					File [] dirList = path.listFiles();
					Calendar cal= Calendar.getInstance(Locale.getDefault());
					// Moves "now" back by the zone and daylight offsets before it is compared with
					// file stamps that SimpleDateFormat parses in the default zone.
					cal.add(Calendar.MILLISECOND,-(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
					long currentMills = cal.getTimeInMillis();

					for(File file : dirList){
						String [] strFileName = file.getName().split("\\.");

						if(strFileName.length == 2){
							// Backup names are expected as prefix_yyyyMMddHHmmss.ext. With no '_',
							// strBaseName has one element, index 1 throws, and the catch deletes
							// the file.
							String [] strBaseName = strFileName[0].split("\\_");
							try {
								SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
								Date date = df.parse(strBaseName[1]);
								long fileTime = date.getTime();
								// 30*24*60*60 stays an int (2,592,000), and the 1000L turns the
								// product into a long of 2,592,000,000 ms, above the int maximum
								// of 2,147,483,647.
								if(Math.abs(currentMills - fileTime) > 30 * 24 * 60 * 60 * 1000L){
									file.delete();
								}
							}catch(Exception e){
								file.delete();
							}
						}

					}
				}

				//Delete the temporary logs once there are 7 or more
				if(i == 8){
					// Below seven files nothing is removed; at seven or more the whole folder is
					// emptied, not just the oldest files.
					if(path.listFiles().length >= 7){
						File [] dirList = path.listFiles();

						for(File file : dirList){
							file.delete();
						}
					}
				}
			}
		}

	}
	
	/**
	 * Tables are created only when createNewFile actually made the file. An existing file is
	 * assumed to hold them already.
	 */
	private void ensureDatabaseFile() {
		//Check Database and create if not exit
		String baseFolder = StoragePaths.getBasePath(this);
		File databaseFile = new File(baseFolder + DATABASE_FILE_PATH);

		if(!databaseFile.exists()){
			try {
				if (databaseFile.createNewFile()) {
					DatabaseCreator.createTables(this);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Posted whether or not the file step failed, so startup always moves on to the welcome
		// step.
		mainHandler.sendEmptyMessage(0);
	}

	/**
	 * Called from onServiceConnected. It first drops all queued worker work, then posts one fresh
	 * connect attempt if no device is connected yet.
	 */
	private void startBackgroundProcess() {
		workerHandler.removeCallbacksAndMessages(null);
		if(!connected && (bluetoothAdapter != null) && (bluetoothInfo != null)) {
			workerHandler.postDelayed(connectRunnable, retryDelay);
		}

		try {
			//===== Set the callback for points flowing in from server
			recorder = controlService.getBuffer();
			controlService.registerListener(serverCallback);
			controlService.setEnabled(true);
			controlService.connect();
		}catch(RemoteException e){
			FileLogger.writeLog("start the background process failure!", this);
		}
	}

	/**
	 * Returns false when there is no buffer or the screen is off, and true otherwise. The buffer
	 * records while no waveform thread exists, or while the screen is off, and stops recording
	 * while a waveform thread runs.
	 */
	public boolean updateRecordingState() {
		idleTicks = 0;
		if(recorder == null) {
			return false;
		}
		if(activityManager == null){
			activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		}

		// With the screen off the waveform view and its clock are stopped
		if (powerManager != null && powerManager.isScreenOn() == false) {
			recorder.startRecording();
			if (waveformThread != null) {
				waveformThread.requestStop();
			}
			waveformThread = null;
			if(uiHandler != null && clockTicker != null){
				uiHandler.removeCallbacks(clockTicker);
			}
			return false;
		}

		if (waveformThread != null) {
			recorder.stopRecording();
		} else {
			recorder.startRecording();
		}

		return true;
	}
	
    protected void prepareStorage() {
    	createDataDirectories();
    	ensureDatabaseFile();
    }

    //Upload parameters
	protected synchronized  void uploadParameters(){
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("update_datetime", deviceConfig.getUpdateDatetime()));
			params.add(new BasicNameValuePair("devicename", deviceConfig.getDeviceName()));
			params.add(new BasicNameValuePair("_spyder", deviceConfig.getSpyder()));

			TimeZone tz = TimeZone.getDefault();
			params.add(new BasicNameValuePair("timezone", tz.getID()));
			params.add(new BasicNameValuePair("is_marker", "" + deviceConfig.getIsMarker()));
			params.add(new BasicNameValuePair("update_offset", "" + deviceConfig.getUpdateOffset()));
			params.add(new BasicNameValuePair("update_status", "" + deviceConfig.getUpdateStatus()));
			params.add(new BasicNameValuePair("upload_log_status", "" + deviceConfig.getUploadLogStatus()));
			params.add(new BasicNameValuePair("ipaddress", "" + deviceConfig.getIpAddress()));
			params.add(new BasicNameValuePair("port", "" + deviceConfig.getPort()));
			params.add(new BasicNameValuePair("data_type", "up"));


			URI url = URIUtils.createURI(
					"https", deviceConfig.getIpAddress(), -1,
					networkConfig.getParameterEntry().getControllerName(),
					URLEncodedUtils.format(params, "UTF-8"), null);

			// Volley.newRequestQueue builds and starts a queue with its own worker threads for
			// each call.
			RequestQueue queue = Volley.newRequestQueue(this);
			// The queue serves this one request, so it is stopped once the answer is in.
			StringRequest request = new StringRequest(Request.Method.GET, url.toString(),response -> {
				queue.stop();
				FileLogger.writeLog("Success to upload parameters!!", appContext);
			}, error -> {
				queue.stop();
				FileLogger.writeLog("Failed to upload parameters!!", appContext);
			});
			queue.add(request);

		}catch(Exception e){
			FileLogger.writeLog("Upload parameters:" + e, this);
		}
	}

    @Override
	 public void onCreate() {
	 	super.onCreate();
		appContext = this;
		running = true;
		 
		if(powerManager == null){
    		powerManager = (PowerManager)getSystemService(POWER_SERVICE);
    	}

	    //Check the BT adapter
	    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (bluetoothAdapter == null) {
	    	Toast.makeText(this, getString(R.string.no_bluetooth_support), Toast.LENGTH_LONG).show();
	    	return;
	    }
	    
	    //Otherwise start the main service
	    startServices();
		// The connect loop runs on this thread, so its blocking socket connects and sleeps never
		// stall the main thread.
		HandlerThread thread = new HandlerThread("BLHandler");
		thread.start();
		workerHandler = new Handler(thread.getLooper());
	}

	@Override
	public void onDestroy() {
		shutdown();
	    super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions are matched as exact strings. Unknown actions fall through, and only the
		// Messenger extra below is read.
		if(intent.getAction() != null){
			if(intent.getAction().equals("SpyderService.BluetoothObject")) {
				bluetoothInfo = intent.getExtras().getParcelable("BluetoothObject");
				// When ControlService is already bound, a new device takes effect at once through
				// a restart with shutdownReq true. Otherwise it is used by the next connect loop.
				if (serviceStarted) {
					startRecording(true);	
				}
			}else if(intent.getAction().equals("SpyderService.SetMarker")) {
				if(recorder != null) {
					recorder.setReady(true);
				}
			}else if(intent.getAction().equals("SpyderService.AddMarker")) {
				// The parceled Message goes to markerHandler, which acts only on what 13.
				markerHandler.sendMessage(intent.getExtras().getParcelable("MarkerObject"));		
			}else if(intent.getAction().equals("SpyderService.StartUIService") && recorder != null) {
				// Dropped until ControlService has bound and supplied the recorder.
				recorder.stopRecording();
				if (waveformThread != null){
					waveformThread.requestStop();
				}
				// Width and height are kept in fields and passed with viewMode to the new waveform
				// thread.
				viewWidth = intent.getExtras().getInt("viewWidth");
				viewHeight = intent.getExtras().getInt("viewHeight");
				waveformThread  = new WaveformThread(recorder, uiHandler, viewWidth, viewHeight, surfaceView, powerManager , viewMode, getApplicationContext());
				waveformThread.start();
				// The clock ticker first runs one second after the waveform thread starts; a
				// pending one from an earlier request is replaced.
				uiHandler.removeCallbacks(clockTicker);
				uiHandler.postDelayed(clockTicker, 1000);
			}else if(intent.getAction().equals("SpyderService.StopUIService")) {
				if (waveformThread != null){
					waveformThread.requestStop();
					waveformThread = null;
				}
				if (recorder != null) {
					recorder.startRecording();
				}
				if(uiHandler != null && clockTicker != null){
					uiHandler.removeCallbacks(clockTicker);
				}
			}else if(intent.getAction().equals("SpyderService.RestartRecording")) {
				if(controlService != null){
					try {
						controlService.restartRecording();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}else if(intent.getAction().equals("SpyderService.ToggleDeviceMode")) {
				//====== Toggle the Device Mode In this case run mode and Test Mode
				if(controlService != null){
					try {
						controlService.toggleDeviceMode();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}else if(intent.getAction().equals("SpyderService.PerformFirmwareUpdate")) {
				//====== Perform the Firmware Update.
				if(controlService != null){
					try {
						controlService.performFirmwareUpdate();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
		}

		if(intent.getExtras() != null) {
			if (intent.getExtras().get("spyderServiceHandler") != null) {
				clientMessenger = (Messenger) intent.getExtras().get("spyderServiceHandler");
			}
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it, so a new
		// start intent is needed.
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent) {
		return null;
	}
	
	// Service connection
	private ServiceConnection serviceConnection = null;

	ViewState viewState;

	/**
	 * When the stored record has no usable name, the device saved by startRecording is read back
	 * from the database before connecting.
	 */
	public void startWelcome() {
		viewState = ViewState.WELCOME;
		if(bluetoothInfo.getDeviceName() == null || bluetoothInfo.getDeviceName().equals("null")){
			bluetoothInfo = DatabaseHelper.loadBluetoothDevice(bluetoothInfo, appContext);
		}
		mainHandler.sendEmptyMessage(1);
	}

	NetworkConfig networkConfig;
	SystemParams deviceConfig;

	Handler workerHandler;
	/**
	 * Milliseconds between connect attempts, used both for the first attempt and for every retry.
	 */
	long retryDelay = 3000;
	/**
	 * Posted to workerHandler and reposted by itself every retryDelay until a device is connected
	 * or running turns false.
	 */
	Runnable connectRunnable = new Runnable() {
		// Returns false without any I/O when the device record has no MAC address.
		private boolean isDeviceConnectable(BluetoothDevice2 deviceInfo) {
			boolean deviceStatus = false;
				if (deviceInfo != null && deviceInfo.getMacAddress() != null && !deviceInfo.getMacAddress().isEmpty()) {
					BluetoothDevice device = btAdapter.getRemoteDevice(deviceInfo.getMacAddress());

					// LE devices are not opened here. Only an existing GATT connection, as
					// reported by BluetoothManager, counts.
					if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
						//================ Check for the Device Status in case of LE ==================//
						BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
						int status = manager.getConnectionState(device, BluetoothProfile.GATT);
						if (status == BluetoothProfile.STATE_CONNECTED) {
							deviceStatus = true;
						}
						//=============================================================================//
					} else {
						//====== For the Classic devices 2.0
						UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

						BluetoothSocket sppSocket = null;
						try {
							sppSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
						} catch (Exception e) {
							Log.e("", "Error creating socket");
						}
						if (sppSocket != null) {
								try {
									// connect() blocks on the worker thread and throws IOException
									// on failure. When it returns, the loop below closes the
									// socket and reports true.
									sppSocket.connect();
									int counter = 0;
									while (true) {
										if (sppSocket.isConnected()) {
											sppSocket.close();
											deviceStatus = true;
											return deviceStatus;
										}
										if (counter >= 3) {
											sppSocket.close();
											deviceStatus = true;
											return deviceStatus;
										}
										counter++;
										try {
											Thread.sleep(300);
										} catch (Exception e) {
										}
									}
								} catch (IOException e) {
									Log.e("", e.getMessage());
									BluetoothSocket socket = null;
									try {
										// The failed socket is closed, then the fallback opens
										// RFCOMM channel 1 directly through the hidden
										// createRfcommSocket method.
										sppSocket.close();
										socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", new Class[]{Integer.TYPE}).invoke(device, new Object[]{1});
										socket.connect();
										int counter = 0;
										while (!socket.isConnected()) {
											if (counter >= 3) {
												break;
											}
											counter++;
											try {
												Thread.sleep(300);
											} catch (Exception ex) {
											}
										}
										socket.close();
										deviceStatus = true;
									} catch (Exception e2) {
										Log.e("", "Couldn't establish Bluetooth connection!");
										if (socket != null) {
											try {
												socket.close();
											} catch (IOException e3) {
											}
										}
									}
								}
							}
					}
				}

			return deviceStatus;
		}

		@Override
		public void run() {
			//====== Make sure the Bluetooth is ON
			if (btAdapter == null) {
				// Looked up once and then reused by later runs. Enabling the radio is
				// asynchronous, so the first attempts may fail until it is on.
				btAdapter = BluetoothAdapter.getDefaultAdapter();
				//====== Turn On the Bluetooth Radio
				if (btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
					btAdapter.enable();
				}
				//====== Stop the Default Discoveries
				btAdapter.cancelDiscovery();
			}

			if (btAdapter != null && bluetoothInfo != null && bluetoothInfo.getDeviceName() != null && !bluetoothInfo.getDeviceName().equals("null")) {
				connected = isDeviceConnectable(bluetoothInfo);

				if (connected) {
					try {
						// Any error here is ignored so that recording can still start.
						controlService.setEnabled(true);
					} catch (Exception e) {}

					// Start the Recording
					startRecording(false);
					workerHandler.removeCallbacksAndMessages(null);
				}
			}
			// running becomes false in shutdown, which ends the retry chain.
			if (!connected && running) {
				workerHandler.postDelayed(connectRunnable, retryDelay);
			}
		}
	};

	BluetoothAdapter btAdapter = null;

	/**
	 * Sent as message 1. removeCallbacks first keeps a single pending attempt, so repeated calls
	 * do not stack retries.
	 */
	public void startBluetoothConnect() {
		connected = false;
		if(bluetoothInfo != null) {
			workerHandler.removeCallbacks(connectRunnable);
			workerHandler.postDelayed(connectRunnable, retryDelay);
		}

		//Start Sevice
		if(serviceConnection == null) {
			// Built once and kept until releaseResources clears it. An existing controlService is
			// not replaced on a later connect.
			serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					//====== Set the control service
					if(controlService == null){
						controlService = com.valdavio.server.RemoteService.RemoteServiceStub.asInterface(service);
					}

					//start background process
					startBackgroundProcess();
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					controlService = null;
				}
			};
		}

		// The service is started and bound, so it lives on its own start and not just on the
		// binding. BIND_AUTO_CREATE creates it if needed.
		if(serviceStarted == false){
			Intent intent = new Intent(this,ControlService.class);
			startService(intent);

			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			serviceStarted = true;
		}
	}

	/**
	 * Stops UI work, unregisters the receiver, disconnects ControlService and asks it for an
	 * upload pass, then unbinds. Last, the worker looper quits, and after that workerHandler
	 * cannot take new posts.
	 */
	private void releaseResources() {
		notificationHolder.cancelNotification();	
		
		if (waveformThread != null){
			waveformThread.requestStop();
		}
		waveformThread = null;
		if(uiHandler != null && clockTicker != null){
			uiHandler.removeCallbacks(clockTicker);
		}
		
	    if (stateReceiver != null) {
	    	try {
				unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		    
	    if(controlService != null) {
		    try {
		    	controlService.setEnabled(true);
		    	controlService.disconnect();
		    	controlService.runUploadPass();
			}catch (Exception e) {
				e.printStackTrace();
			}
	    }
	    
	    if(serviceConnection != null) {
	    	unbindService(serviceConnection);
			serviceConnection = null;
	    }
	    
	    controlService = null;
	    // The worker thread is not created when the device has no Bluetooth adapter
	    if (workerHandler != null) {
			workerHandler.removeCallbacks(connectRunnable);
			// quitSafely lets messages already due finish but drops delayed ones, such as a
			// pending connect retry.
			workerHandler.getLooper().quitSafely();
	    }
	}
	
	/**
	 * Written by the worker thread in connectRunnable and by startRecording, and read on the main
	 * thread in startBackgroundProcess.
	 */
	boolean connected = false;
	/**
	 * Set in onCreate and cleared in shutdown; the connect loop retries only while it is true.
	 */
	boolean running = false;
	BroadcastReceiver stateReceiver = null;

	protected void onError(String message) {
	    //Implemented by child
	}
	
	protected void onRecordingState(boolean recording) {
		//Implemented by child
	}
	
	/**
	 * Binder stub handed to ControlService. Its methods run on binder threads, so state codes are
	 * forwarded to mainHandler, and data is sent straight to the client Messenger.
	 */
	private com.valdavio.server.CallListener.CallListenerStub serverCallback = new com.valdavio.server.CallListener.CallListenerStub() {
		@Override
		public void notifyCallState(int what) {
			mainHandler.sendEmptyMessage(what);
		}
		@Override
		public void deviceStatusUpdated(int batteryLevel, int storageLevel, String deviceMode, String firmwareVersion){
			if(clientMessenger != null){
				Message message = Message.obtain();
				message.what = SpyderHelper.DEVICE_STATUS_UPDATED;
				Bundle bundle = new Bundle();
				bundle.putInt("batteryLevel", batteryLevel);
				bundle.putInt("storageLevel", storageLevel);
				bundle.putString("deviceMode", deviceMode);
				bundle.putString("firmwareVersion", firmwareVersion);
				message.setData(bundle);
				try{
					clientMessenger.send(message);
				}catch(RemoteException e){
					Log.w(getClass().getName(), "Exception sending message", e);
				}
			}
		}
		@Override
		public void receivedEcgData(int []ecgData){
			if(clientMessenger != null){
				Message message = Message.obtain();
				message.what = SpyderHelper.RECEIVED_ECG_DATA;
				Bundle bundle = new Bundle();
				// The array goes to the client as is, one message per callback, with no buffering
				// in this service.
				bundle.putIntArray("ecgData", ecgData);
				message.setData(bundle);
				try {
					clientMessenger.send(message);
				}catch(RemoteException e){
					Log.w(getClass().getName(), "Exception sending message", e);
				}
			}
		}
	};
	
    public void onStorageError() {
        //Implemented by child
    }
    
    public void onConnectFailed() {
		//Implemented by child
    }
    
    public void onDeviceReady() {
	    //Implemented by child
    }
    
    protected void onSessionEnded(){
    	
    }
    
    /**
     * success is not used. Both codes 2 and 10 only clear the worker queue.
     */
    public void cancelWorker(boolean success) {
	    workerHandler.removeCallbacksAndMessages(null);
    }
    
    
    /**
     * Order matters: the local broadcast goes out first, then ControlService is stopped and
     * resources are released. The static started flag is reset last so a later instance binds
     * again.
     */
    protected void shutdown() {
    	LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cancel_all_messages"));
		stopService(new Intent(this,ControlService.class));
		releaseResources();
		serviceStarted = false;
		running = false;
    }
    
    /**
     * Null until onServiceConnected and again after disconnect or release. Callers in
     * onStartCommand check it; startRecording's use throws into its catch when it is null.
     */
    private com.valdavio.server.RemoteService controlService = null;
    EcgBuffer recorder = null;
    
    /**
     * shutdownReq is passed to ControlService.restartDevice: true from a new BluetoothObject
     * intent, false from the connect loop.
     */
    private void startRecording(boolean shutdownReq) {
		// Stops pending connection attempts. Message 2 at the end, which clears the worker queue,
		// is sent only when the calls below succeed; a failure leaves the connect loop to retry.
		workerHandler.removeCallbacks(connectRunnable);
		try{
	    	controlService.restartDevice(shutdownReq);
	  		DatabaseHelper.saveBluetoothDevice(bluetoothInfo, appContext);

	    	//==== Unregister the Callback Listener From Service
	    	controlService.unregisterListener();
	  	  	if(bluetoothInfo.getDeviceName() != null && !bluetoothInfo.getDeviceName().equals("null")){

	  	  		DatabaseHelper.updateDeviceName(bluetoothInfo.getDeviceName(), appContext);
	  	  		// The download runs on a plain thread because it loads database rows before
	  	  		// handing the request to Volley.
	  	  		Thread downloadthread = new Thread(){
	  	  			@Override
	  	  			public void run(){
					downloadParameters();
	  	  			}
	  	  		};
	  	  		downloadthread.start();

		  	}else{
		  		onError("Please pair the Bluetooth!!!");
		  	}
	  	
		}catch(Exception e){
			e.printStackTrace();
			connected = false;
			return;
		}
		mainHandler.sendEmptyMessage(2);
	}

	// Download parameters
	protected synchronized  void downloadParameters() {
		try {
			deviceConfig = DatabaseHelper.loadSystemParams(appContext);
			if (networkConfig == null) {
				networkConfig = new NetworkConfig();
			}
			// Network entries are loaded by fixed ids 1 to 4. The parameter entry (2) supplies the
			// request path.
			networkConfig.setUploadEntry(DatabaseHelper.loadNetworkEntry(new NetworkConfig.NetworkEntry(1), appContext));
			networkConfig.setParameterEntry(DatabaseHelper.loadNetworkEntry(new NetworkConfig.NetworkEntry(2), appContext));
			networkConfig.setAppUpdateEntry(DatabaseHelper.loadNetworkEntry(new NetworkConfig.NetworkEntry(3), appContext));
			networkConfig.setAppDownloadEntry(DatabaseHelper.loadNetworkEntry(new NetworkConfig.NetworkEntry(4), appContext));
			// A missing config row or an empty device name means no request is sent.
			if (deviceConfig != null && !deviceConfig.getDeviceName().isEmpty()) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("update_datetime", deviceConfig.getUpdateDatetime()));
				params.add(new BasicNameValuePair("devicename", deviceConfig.getDeviceName()));
				params.add(new BasicNameValuePair("data_type", "down"));

				URI url = URIUtils.createURI("https", deviceConfig.getIpAddress(), -1,
						networkConfig.getParameterEntry().getControllerName(),
						URLEncodedUtils.format(params, "UTF-8"), null);

				RequestQueue queue = Volley.newRequestQueue(this);
				// Volley delivers this response on the main thread. The queue serves this one
				// request, so it is stopped once the answer is in.
				JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url.toString(), null, response -> {
					queue.stop();
					try {
						SystemParams systemParams = SpyderUtils.parseDevice(response, appContext);

						// Downloaded parameters are applied only when they belong to the same
						// device name and the phone's update_status is not 1; with 1 the phone's
						// own are sent instead.
						if (systemParams != null && deviceConfig.getUpdateStatus() != 1 && deviceConfig.getDeviceName().equals(systemParams.getDeviceName())) {
							DatabaseHelper.saveSystemParams(systemParams, appContext);
							// From here on, later uploads and marker windows use the downloaded
							// values.
							deviceConfig = systemParams;
							if (waveformThread != null) {
								waveformThread.setColorMode(systemParams.getIsMarker());
							}
							if (controlService != null) {
								controlService.reloadParameters();
							}

							FileLogger.writeLog("Download the parameters of sucessed!!!", appContext);

						} else if (systemParams != null && deviceConfig.getUpdateStatus() == 1 &&
								deviceConfig.getDeviceName().equals(systemParams.getDeviceName())) {
							// Runs on the main thread from Volley's callback. Its sync lock is
							// free by then, because downloadParameters returned after queueing.
							uploadParameters();
						}
					} catch (Exception e) {
						FileLogger.writeLog("Download parameters:" + e, appContext);
					}
				}, error -> {
					queue.stop();
					FileLogger.writeLog("Download parameters:" + error, appContext);
				});

				queue.add(request);

			}
		}catch(Exception e){
			FileLogger.writeLog("Download parameters:" + e, this);
		}
	}

	/**
	 * Main-thread handler given to WaveformThread; its codes are unrelated to mainHandler's.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			// 19 means the waveform thread ended; 20 forwards the heart rate to the client as
			// UPDATE_HR; 22 forwards the raw buffer as DRAW_WAVEFORM.
			if (what == 19) {
				if (waveformThread != null) {
					waveformThread.requestStop();
					waveformThread = null;
				}
				// After the display thread ends, message 2 clears connect retries and reports the
				// service as running; updateRecordingState then resumes recording.
				mainHandler.sendEmptyMessage(2);
			} else if (what == 20) {
				int heartRate = msg.getData().getInt("hr");
				if (clientMessenger != null) {
					Message message = Message.obtain();
					message.what = SpyderHelper.UPDATE_HR;
					Bundle bundle = new Bundle();
					bundle.putInt("hr", heartRate);
					message.setData(bundle);
					try {
						clientMessenger.send(message);
					} catch (RemoteException e) {
						Log.w(getClass().getName(), "Exception sending message", e);
					}
				}
			} else if (what == 22 && clientMessenger != null) {
				Message message = Message.obtain();
				message.what = SpyderHelper.DRAW_WAVEFORM;
				Bundle bundle = new Bundle();
				bundle.putShortArray("btBuf", msg.getData().getShortArray("btBuf"));
				bundle.putInt("iDcount", msg.getData().getInt("iDcount"));
				message.setData(bundle);
				try {
					clientMessenger.send(message);
				} catch (RemoteException e) {
					Log.w(getClass().getName(), "Exception sending message", e);
				}
			}
			super.handleMessage(msg);
		}
	};
	WaveformThread waveformThread = null;
	TextView statusText;
	TextView detailText;
	TextView clockText;
	Button actionButton;
	CustBtn customButton;
	AppCompatButton appButton;
	
    int recordCount = 0;
    int sampleCount = 0;
    boolean uiVisible = false;

    WindowManager windowManager = null;

    SurfaceView surfaceView = null;
	private int lastHeartRate = 0;
	private int idleTicks = 0;
	/**
	 * Runs once a second on the main thread. idleTicks counts seconds in a row where the waveform
	 * thread reports -1, and it is reset by any new heart rate value and by every mainHandler
	 * message.
	 */
	Runnable clockTicker = new Runnable() {
		@Override
		public void run() {
			if(waveformThread != null){
				int currentHeartRate = waveformThread.getHeartRate();
				
				// More than 60 idle ticks (so at least 61 seconds without a reading) shuts the
				// service down, but only in MAIN_VIEW.
				if(idleTicks > 60) {
					if(viewState == ViewState.MAIN_VIEW) {
						idleTicks = 0;
						shutdown();
					}
				}
				
				if(currentHeartRate != -1 && lastHeartRate != currentHeartRate) {
					idleTicks = 0;
					lastHeartRate = currentHeartRate;
					String timeString = DateFormat.format("kk:mm", System.currentTimeMillis()).toString();
					if (clockText != null && timeString != clockText.getText().toString()) {				
						clockText.setText(timeString);
				    }				
				} else if(currentHeartRate == -1) {
					idleTicks++;
				} else {
					idleTicks = 0;
				}
			}
			// Reposts itself every second until StopUIService, screen-off or shutdown removes it.
			uiHandler.postDelayed(this, 1000);
		}    		        	
	};
	
	// Stores a marker and saves the time window around it
	Handler markerHandler = new Handler() {
		// Needs recorder to be set, since it is read without a null check. Each marker also raises
		// today's count in preferences.
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 13) {
				SharedPreferences settings = getSharedPreferences(prefsName, MODE_PRIVATE);
				// The count is keyed by dateKey from startServices, so markers after midnight
				// still count under the start day until the service restarts.
				int markerCount = settings.getInt(dateKey, 0) + 1;
				settings.edit().putInt(dateKey, markerCount).commit();
				// Holds lock while session info is read, the log is appended and the window is
				// stored, so that sequence is not interleaved with other users of lock.
				synchronized (lock) {
					String[] markerInfo = recorder.getSessionInfo();
					JSONObject object = new JSONObject();
					try {
						object.put("DatFileName", markerInfo[0]);
						object.put("MPostion", markerInfo[1]);
						String marker = msg.getData().getString("marker");
						String markerDesc = msg.getData().getString("markerdesc");
						object.put("Marker", marker);
						object.put("MarkerDesc", markerDesc);
						recorder.appendLog(object);
					} catch (JSONException e) {
						FileLogger.writeLog("Marker file save fail!!!", appContext);
					}
					System.out.println("ADDED TO STACK : " + recorder.getLog());
					java.text.DateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
					Calendar markerTime = Calendar.getInstance(Locale.getDefault());
					String fileName = markerInfo[0];
					int underscoreIndex;
					int dotIndex;
					if (fileName != null) {
						underscoreIndex = fileName.lastIndexOf('_');
						dotIndex = markerInfo[0].lastIndexOf('.');
					} else {
						underscoreIndex = -1;
						dotIndex = -1;
					}
					// The time between the last '_' and the last '.' of the data file name is
					// parsed as the marker time. If it is missing or cannot be parsed, markerTime
					// keeps the current time.
					if (underscoreIndex != -1 && dotIndex != -1) {
						try {
							markerTime.setTime(format.parse(markerInfo[0].substring(underscoreIndex + 1, dotIndex)));
						} catch (ParseException e) {
						}
					}
					if (deviceConfig == null) {
						deviceConfig = DatabaseHelper.loadSystemParams(appContext);
					}
					// Window half-width in seconds. For example, update offset 2 gives 2*60+5 =
					// 125, so the window runs from 125 s before the marker to 125 s after it.
					int offsetSeconds = deviceConfig.getUpdateOffset() * 60 + 5;
					Calendar startCal = (Calendar) markerTime.clone();
					startCal.add(Calendar.SECOND, -offsetSeconds);
					// The "ddHHmmss" text becomes a number, which drops a leading zero in the day:
					// day 07 at 14:02:05 gives 7140205. Comparisons across a month change are not
					// ordered by this value.
					long startTime = Long.parseLong(DateFormat.format("ddHHmmss", startCal).toString());
					Calendar endCal = (Calendar) markerTime.clone();
					endCal.add(Calendar.SECOND, offsetSeconds);
					long endTime = Long.parseLong(DateFormat.format("ddHHmmss", endCal).toString());
					Calendar uploadCal = (Calendar) markerTime.clone();
					// Upload time is (offset + 6) minutes after the marker; with offset 2 that is
					// 480 s later.
					uploadCal.add(Calendar.SECOND, (deviceConfig.getUpdateOffset() + 6) * 60);
					long uploadTime = Long.parseLong(DateFormat.format("ddHHmmss", uploadCal).toString());
					String datFileName = markerInfo[0];
					// The file name must contain '_' at this point, because the device name is the
					// text before the last '_'.
					String deviceName = datFileName.substring(0, datFileName.lastIndexOf('_'));
					DatabaseHelper.insertUpdateOption(new UpdateOption(deviceName, startTime, endTime, uploadTime), appContext);
				}
				// progressDialog is only read here; it is dismissed for each what 13 message when
				// set.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		}
	};

	private int viewWidth = 0;
	private int viewHeight = 0;
	private int viewMode = 0;

	String lastFileName = "";
    JSONArray markers = null;
    
    Dialog progressDialog = null;

    /**
     * Monitor used by markerHandler to guard the marker sequence.
     */
    private Object lock = new Object();

	/**
	 * Relative to StoragePaths.getBasePath, inside the rd_database folder that
	 * createDataDirectories makes. The folder must exist before ensureDatabaseFile runs
	 * createNewFile.
	 */
	public static String DATABASE_FILE_PATH ="rd_database//rddb";

}
