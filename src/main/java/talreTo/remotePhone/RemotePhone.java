/*
 * Controls the Remote Phone service through static state. startRemotePhone checks the licence,
 * registers broadcast receivers and opens the Wi-Fi and Bluetooth listeners the settings allow,
 * and stopRemotePhone undoes this. Each ControlListener thread accepts PCs and runs a control loop
 * per connection. The accepted socket becomes client, which the event methods read to frame phone,
 * call and SMS events and queue them on a single writer thread. Every write to the PC, replies and
 * events alike, goes through send under writeLock, and every UI update is passed to the main
 * thread through refreshState.
 */
package talreTo.remotePhone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.licensing.e;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import talreTo.callLog.Resources;
import talreTo.remotePhone.TelephonyCallHelper.CallInfo;
import talreTo.remotePhone.sync.Message2;
import talreTo.remotePhone.sync.ResultCode;

/**
 * The Remote Phone service. It runs only behind the licence check, listens for the PC on Wi-Fi
 * (TCP 12330, with the UPnP installer server) and Bluetooth (RFCOMM), serves one PC at a time on
 * the control channel and forwards phone, call and SMS events to it.
 */
public class RemotePhone {
	/**
	 * Set when startRemotePhone declines to start for lack of a valid licence.
	 */
	static boolean licenceCheckPending = false;
	/**
	 * Trial end in epoch milliseconds; isLicenceValid compares it with the current time, so 0
	 * always fails that check.
	 */
	static long licenceValidUntil = 0;

	private static final int CONTROL_PORT = 12330;
	private static final int SSDP_PORT = 1900;
	private static final UUID CONTROL_UUID = UUID.fromString("1E5BD723-E9D6-44E9-A378-88DF5673967D");
	private static final int NOTIFICATION_ID = 1;

	private static Context appContext;
	private static boolean running = false;
	/**
	 * Records whether the call state listener runs, so setApiExEnabled starts and stops it only
	 * once.
	 */
	private static boolean apiExStarted = false;
	private static RemotePhoneServer server;
	private static ControlListener wifiListener;
	private static ControlListener bluetoothListener;

	/**
	 * The connected PC. Every write to the PC is serialised on writeLock.
	 */
	private static SocketWrapper client;
	private static final Object writeLock = new Object();
	// events come from the main thread, where Android allows no socket write; one writer keeps their order
	private static final ExecutorService eventWriter = Executors.newSingleThreadExecutor();

	/**
	 * Carries work from network and licence threads to the main thread.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	// network changes reach only receivers registered at run time on Android 7 and later
	private static RemotePhoneConnectivityManagerBroadcastReceiver connectivityReceiver = new RemotePhoneConnectivityManagerBroadcastReceiver();
	private static RemotePhoneWifiBroadcastReceiver wifiReceiver = new RemotePhoneWifiBroadcastReceiver();

	/**
	 * The service runs with an activated key, or in the trial time: the licence mode is the one
	 * expected, less than 15 days are used and the trial end has not passed.
	 */
	private static boolean isLicenceValid() {
		return Preferences.licenceActivatedFlag == 2 ||
				(Preferences.currentLicenceMode == Preferences.expectedLicenceMode &&
						Preferences.licenceTimeLeft < 1296000000L &&
						System.currentTimeMillis() <= licenceValidUntil);
	}

	private static void applyLicenceAnswer(String key, e answer) {
		// An accepted answer sets flag 2, which isLicenceValid takes as an activated key; any
		// other answer sets 3.
		Preferences.licenceActivatedFlag = answer.accepted ? 2 : 3;
		Preferences.keyStatus = answer.keyStatus;
		Preferences.networkErrorCode = answer.networkErrorCode;
		Preferences.licenceErrorCode = answer.licenceErrorCode;
		// A null key, as startRemotePhone passes, keeps the stored serviceMessage.
		if (key != null) {
			Preferences.serviceMessage = key;
		}
	}

	/**
	 * Asks the licence server off the main thread; the answer is written into the Preferences
	 * licence fields on the main thread and the key screen is refreshed.
	 */
	public static void changeLicence(Context context, String key, final e.a_2 action) {
		// With no key given, the stored serviceMessage is sent again.
		final String requestKey = (key != null ? key : Preferences.serviceMessage);
		// Deactivate sets 5 and every action but Verify sets 4 before the request;
		// applyLicenceAnswer replaces it with 2 or 3 when the answer arrives.
		if (action == e.a_2.Deactivate) {
			Preferences.licenceActivatedFlag = 5;
		} else if (action != e.a_2.Verify) {
			Preferences.licenceActivatedFlag = 4;
		}
		ShowKeyLicenceState.requestStatusRefresh();

		Thread thread = new Thread(new Runnable() {
			public void run() {
				final e answer = e.request(requestKey, action);
				// Preferences fields and views are changed only on the main thread, so the answer
				// is posted there.
				mainHandler.post(new Runnable() {
					public void run() {
						applyLicenceAnswer(requestKey, answer);
						ShowKeyLicenceState.requestStatusRefresh();
					}
				});
			}
		});
		thread.setName("RemotePhoneLicence");
		thread.start();
	}

	public static void startRemotePhone(Context context) {
		// Receivers are registered on the application context so stopRemotePhone can unregister
		// them on the same context, whatever component called.
		Context app = context.getApplicationContext();
		if (running) {
			return;
		}
		// Only a licence never checked (flag 0) is verified here, synchronously on the caller's
		// thread; other states are not asked again.
		if (!isLicenceValid() && Preferences.licenceActivatedFlag == 0) {
			applyLicenceAnswer(null, e.request(Preferences.serviceMessage, e.a_2.Verify));
		}
		if (!isLicenceValid()) {
			Log.d("RemotePhone", "startRemotePhone: no valid licence -> service is not started");
			Preferences.licenceState = 1001L;
			licenceCheckPending = true;
			refreshState(app);
			return;
		}

		Log.d("RemotePhone", "startRemotePhone");
		appContext = app;
		// running is set before the helpers below because each opens its part only while running
		// is true, and they use the appContext set just above.
		running = true;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		filter.addAction("android.intent.action.PRECISE_CALL_STATE");
		filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
		filter.addAction("android.bluetooth.headset.action.AUDIO_STATE_CHANGED");
		filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
		filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
		app.registerReceiver(RemotePhoneBroadcastReceiver.getInstance(), filter);
		app.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		app.registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));

		setSmsEnabled(Preferences.isSmsEnabled(app));
		setApiExEnabled(Preferences.isApiExEnabled(app));
		updateWifiConnections(app);
		updateBluetoothConnections(app);

		Intent intent = new Intent("talreTo.remotePhone.stopOtherServices");
		intent.putExtra("senderPackageName", app.getPackageName());
		app.sendBroadcast(intent);

		refreshState(app);
	}

	public static void stopRemotePhone(Context context) {
		Context app = context.getApplicationContext();
		if (!running) {
			return;
		}
		Log.d("RemotePhone", "stopRemotePhone");
		// Cleared first so updateBluetoothConnections and the setters below see the service as
		// stopped and close their parts.
		running = false;

		closeWifi(app);
		updateBluetoothConnections(app);
		setSmsEnabled(false);
		setApiExEnabled(false);
		// Unregistering a receiver that is not registered throws IllegalArgumentException; the
		// running guard keeps this in step with the registration in startRemotePhone.
		app.unregisterReceiver(RemotePhoneBroadcastReceiver.getInstance());
		app.unregisterReceiver(connectivityReceiver);
		app.unregisterReceiver(wifiReceiver);

		refreshState(app);
	}

	/**
	 * Brings the service to what the settings call for: a running service re-applies its Wi-Fi
	 * and Bluetooth rules, a stopped one starts when it is to start with the device or with
	 * Bluetooth.
	 */
	public static void startStopService(Context context) {
		if (running) {
			updateWifiConnections(context);
			updateBluetoothConnections(context);
			refreshState(context);
		} else if (Preferences.isAutoStartWithDevice(context) ||
				(Preferences.isAutoStartWithBluetooth(context) && isBluetoothOn())) {
			startRemotePhone(context);
		}
	}

	public static void onBluetoothAdapterStateChanged(Context context) {
		if (running) {
			updateBluetoothConnections(context);
			refreshState(context);
		} else if (Preferences.isAutoStartWithBluetooth(context) && isBluetoothOn()) {
			startRemotePhone(context);
		}
	}

	public static void disableOtherAutoStarts(Context context) {
		Intent intent = new Intent("talreTo.remotePhone.disableOtherAutoStart");
		intent.putExtra("senderPackageName", context.getPackageName());
		context.sendBroadcast(intent);
	}

	public static void setSmsEnabled(boolean enabled) {
		// Any call while stopped unregisters, so enabling SMS before start takes effect only when
		// startRemotePhone calls this again.
		if (running && enabled) {
			SMSContentObserver.register(appContext);
		} else {
			SMSContentObserver.unregister(appContext);
		}
	}

	public static void setApiExEnabled(boolean enabled) {
		// With the listener already started a second enable does nothing; disabling, or calling
		// while stopped, stops it once and clears the flag.
		if (running && enabled && !apiExStarted) {
			TelephonyCallHelper.startCallStateListener(appContext);
			apiExStarted = true;
		} else if (!(running && enabled) && apiExStarted) {
			TelephonyCallHelper.stopCallStateListener(appContext);
			apiExStarted = false;
		}
	}

	public static void refreshWifiState(Context context) {
		updateWifiConnections(context);
	}

	public static void refreshNetworkState(Context context) {
		refreshState(context);
	}

	/**
	 * With drop false nothing changes.
	 */
	public static void resetWifiConnections(Context context, boolean drop) {
		if (drop) {
			closeWifi(context);
		}
	}

	/**
	 * The Wi-Fi side is open while the service runs, Wi-Fi connections are allowed and the phone
	 * is on a Wi-Fi network whose SSID is allowed.
	 */
	public static void updateWifiConnections(Context context) {
		// All conditions are re-evaluated on each call; a listener already open is left as it is.
		boolean open = running && Preferences.isWifiAllowed(context) && NetworkUtils.isOnWifi(context);
		if (open && !Preferences.isWifiSidAllowed(context, NetworkUtils.getWifiSsid(context))) {
			// The toast shows on every call made while on a network whose SSID is not allowed.
			Toast.makeText(context, Resources.String.remotePhoneWifiSSIDNotAllowedToastText, Toast.LENGTH_LONG).show();
			open = false;
		}

		if (open && wifiListener == null) {
			try {
				// The listener thread starts in its constructor, so the port accepts before the
				// UPnP server announces it; a busy port throws IOException.
				wifiListener = new ControlListener(context, new ServerSocketWrapper(new ServerSocket(CONTROL_PORT), false), false);
				startServer(context);
			} catch (IOException ex) {
				Log.e("RemotePhone", "updateWifiConnections: " + ex);
				// closeWifi stops any server already started and leaves wifiListener null, so the
				// next call tries again.
				closeWifi(context);
			}
		} else if (!open) {
			closeWifi(context);
		}
		refreshState(context);
	}

	/**
	 * Announces the service again under the phone name that is set now.
	 */
	public static void publishServiceInfo(Context context) {
		// Only restarts while the Wi-Fi side is open, since server exists only then.
		if (server != null) {
			server.stop(context);
			server = null;
			startServer(context);
		}
	}

	private static void startServer(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A name-based UUID of the Android ID and package name stays the same across restarts on
		// one device and differs between packages, so searchers see the same device each time.
		String udn = "uuid:" + UUID.nameUUIDFromBytes((androidId + context.getPackageName()).getBytes());
		server = new RemotePhoneServer(context, udn, Preferences.getWifiPhoneName(context));
		server.start(context, 0, SSDP_PORT);
	}

	private static void closeWifi(Context context) {
		// Each part is closed only if open, so repeated calls do nothing more.
		if (wifiListener != null) {
			wifiListener.cancel();
			wifiListener = null;
		}
		if (server != null) {
			server.stop(context);
			server = null;
		}
	}

	private static boolean isBluetoothOn() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	private static void updateBluetoothConnections(Context context) {
		boolean open = running && Preferences.isBluetoothAllowed(context) && isBluetoothOn();
		// A failed listen leaves bluetoothListener null, so the next call retries; this method
		// does not refresh the UI, its callers do.
		if (open && bluetoothListener == null) {
			try {
				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				bluetoothListener = new ControlListener(context, new ServerSocketWrapper(adapter.listenUsingRfcommWithServiceRecord("RemotePhone", CONTROL_UUID)), true);
			} catch (IOException ex) {
				Log.e("RemotePhone", "updateBluetoothConnections: " + ex);
			}
		} else if (!open && bluetoothListener != null) {
			bluetoothListener.cancel();
			bluetoothListener = null;
		}
	}

	/*
	 * Status
	 */
	public static MessageItem getServiceStatus(Context context) {
		MessageItem item = new MessageItem();
		item.serviceRunning = running;
		item.connected = client != null;
		item.subtitle = getStatusText(context);
		return item;
	}

	private static String getStatusText(Context context) {
		// client is read once, so a disconnect on another thread between the check and getPeer
		// cannot make it null here.
		SocketWrapper connected = client;
		if (!running) {
			return context.getString(Resources.String.remotePhoneNotRunningNodificationText);
		} else if (connected != null) {
			// A wrapper that is not a plain socket is the Bluetooth connection.
			int text = !connected.isSocket() ? Resources.String.remotePhoneBluetoothConnectedNodificationText : Resources.String.remotePhoneWiFiConnectedNodificationText;
			return context.getString(text).replace("{0}", connected.getPeer().getDisplayName());
		} else if (wifiListener != null && bluetoothListener != null) {
			return context.getString(Resources.String.remotePhoneWifiOrBluetoothDisconnectedNodificationText);
		} else if (wifiListener != null) {
			return context.getString(Resources.String.remotePhoneWifiDisconnectedNodificationText);
		} else if (bluetoothListener != null) {
			return context.getString(Resources.String.remotePhoneBluetoothDisconnectedNodificationText);
		}
		return context.getString(Resources.String.remotePhoneRunningNodificationText);
	}

	/**
	 * The name the phone is known by while the service runs; none while it is stopped.
	 */
	public static CallerInfo getServiceInfo(Context context) {
		CallerInfo info = new CallerInfo();
		info.displayName = running ? Preferences.getWifiPhoneName(context) : null;
		return info;
	}

	public static String getSetupUrl(Context context) {
		RemotePhoneServer current = server;
		return current != null ? current.getSetupUrl(context) : null;
	}

	/**
	 * Shows the state on the settings screen, the installation screen and the notification; the
	 * work is done on the main thread.
	 */
	public static void refreshState(final Context context) {
		// Listener and connection threads call this too; views and the notification are changed
		// only on the main thread, so the call is re-posted there.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			mainHandler.post(new Runnable() {
				public void run() {
					refreshState(context);
				}
			});
			return;
		}
		Preferences.updateServiceState(context);
		ClientInstallation.refreshSetupViews();
		ClientInstallation.refreshStatusView();
		updateNotification(context);
	}

	private static void updateNotification(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!running) {
			manager.cancel(NOTIFICATION_ID);
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists adds nothing, so every refresh keeps the same
			// single channel.
			manager.createNotificationChannel(new NotificationChannel("RemotePhone", context.getString(Resources.String.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, "RemotePhone");
		} else {
			builder = new Notification.Builder(context);
		}
		// The icon follows whether a PC is connected.
		builder.setSmallIcon(client != null ? Resources.Drawable.notify_icon_connected : Resources.Drawable.notify_icon_disconnected);
		builder.setContentTitle(context.getText(Resources.String.RemoteTelephoneNodificationTitle));
		builder.setContentText(getStatusText(context));
		builder.setOngoing(true);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, Preferences.class), PendingIntent.FLAG_UPDATE_CURRENT));
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/*
	 * Events to the connected PC: int -1, byte event, payload
	 */
	private static ByteArrayOutputStream newEvent(int event) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Replies begin with the request id and events with -1.
		StreamUtils.writeInt(os, -1);
		os.write(event);
		return os;
	}

	private static void sendEvent(final ByteArrayOutputStream message) {
		// The client is captured when the event is queued; if it disconnects before the write,
		// writing to the closed socket fails and is only logged.
		final SocketWrapper socket = client;
		eventWriter.execute(new Runnable() {
			public void run() {
				send(socket, message);
			}
		});
	}

	private static void send(SocketWrapper socket, ByteArrayOutputStream message) {
		// Serialises with the accept byte written in handleConnection and with command replies, so
		// frames never interleave on the stream.
		synchronized (writeLock) {
			// Null means no PC was connected when the event was queued.
			if (socket == null) {
				return;
			}
			try {
				OutputStream os = socket.getOutputStream();
				message.writeTo(os);
				os.flush();
			} catch (IOException ex) {
				Log.d("RemotePhone", "RemotePhone.send: " + ex);
			}
		}
	}

	private static void writeCalls(OutputStream os, List<CallInfo> calls) throws IOException {
		// Format: call count, then for each call its id, number, capabilities, state and
		// direction; an empty list writes only 0.
		StreamUtils.writeInt(os, calls.size());
		for (CallInfo call : calls) {
			StreamUtils.writeInt(os, call.callId);
			StreamUtils.writeString(os, call.number);
			StreamUtils.writeInt(os, call.capabilities);
			StreamUtils.writeInt(os, call.state);
			StreamUtils.writeInt(os, call.direction);
		}
	}

	public static void onPhoneStateChanged(int state, String number) {
		// Events are built only while a PC is connected; send checks the captured socket again on
		// the writer thread.
		if (client == null) {
			return;
		}
		try {
			ByteArrayOutputStream os = newEvent(1);
			StreamUtils.writeInt(os, state);
			StreamUtils.writeString(os, number);
			sendEvent(os);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void onBluetoothHeadsetStateChanged(int state, BluetoothDevice device) {
		if (client == null) {
			return;
		}
		try {
			ByteArrayOutputStream os = newEvent(2);
			StreamUtils.writeInt(os, state);
			// A null device writes a null string.
			StreamUtils.writeString(os, device != null ? device.getAddress() : null);
			sendEvent(os);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void setCalls(List<CallInfo> calls) {
		// The byte after the event id is 1 for a whole list and 0 for an update.
		sendCalls(1, calls);
	}

	public static void updateCalls(List<CallInfo> calls) {
		sendCalls(0, calls);
	}

	private static void sendCalls(int wholeList, List<CallInfo> calls) {
		if (client == null) {
			return;
		}
		try {
			ByteArrayOutputStream os = newEvent(3);
			os.write(wholeList);
			writeCalls(os, calls);
			sendEvent(os);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void onNewSms(Message2 message) {
		if (client == null) {
			return;
		}
		try {
			ByteArrayOutputStream os = newEvent(4);
			message.writeTo(os);
			sendEvent(os);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void onSmsIdsChanged(List<Long> newIds, List<Long> changedIds, List<Long> removedIds) {
		if (client == null) {
			return;
		}
		try {
			ByteArrayOutputStream os = newEvent(5);
			// Each list is written as its count followed by its ids as longs, in the order new,
			// changed, removed; every list must be non-null.
			for (List<Long> ids : new List[] { newIds, changedIds, removedIds }) {
				StreamUtils.writeInt(os, ids.size());
				for (Long id : ids) {
					StreamUtils.writeLong(os, id.longValue());
				}
			}
			sendEvent(os);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static void onSmsSent(String id, String address, String text, ResultCode code) {
		if (client == null) {
			return;
		}
		try {
			ByteArrayOutputStream os = newEvent(6);
			StreamUtils.writeString(os, id);
			StreamUtils.writeString(os, address);
			StreamUtils.writeString(os, text);
			// Only the low eight bits of the code are written.
			os.write(code.getCode());
			sendEvent(os);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Accepts PCs on one listening socket (Wi-Fi or Bluetooth); each connection is handled on a
	 * thread of its own, so a second PC is refused while one is connected.
	 */
	private static class ControlListener extends Thread {
		private final ServerSocketWrapper serverSocket;
		private final Context context;
		private final boolean bluetooth;
		/**
		 * Guards cancelled and connection between cancel, the accept loop and the connection
		 * threads.
		 */
		private Object lock = new Object();
		private boolean cancelled;
		private SocketWrapper connection;

		public ControlListener(Context context, ServerSocketWrapper serverSocket, boolean bluetooth) {
			this.context = context;
			this.serverSocket = serverSocket;
			this.bluetooth = bluetooth;
			setName(bluetooth ? "RemotePhoneBluetooth" : "RemotePhoneWifi");
			// The thread starts here, after every final field is set.
			start();
		}

		public void cancel() {
			synchronized (lock) {
				cancelled = true;
				try {
					// Closing the server socket makes a blocked accept throw, and the cancelled
					// flag tells the loop to leave; closing connection ends the serving thread's
					// read.
					serverSocket.close();
					if (connection != null) {
						connection.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			while (true) {
				final SocketWrapper socket;
				try {
					socket = serverSocket.accept(context);
				} catch (IOException ex) {
					// Any other accept failure is retried after 500 ms.
					synchronized (lock) {
						if (cancelled) {
							break;
						}
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex2) {
					}
					continue;
				}
				// Each connection gets its own thread so the loop returns to accept; a second PC
				// is refused in handleConnection while client is set.
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							handleConnection(socket);
						} catch (IOException ex) {
							Log.d("RemotePhone", "RemotePhone connection: " + ex);
						} finally {
							try {
								socket.close();
							} catch (IOException ex) {
								Log.d("RemotePhone", "RemotePhone connection close: " + ex);
							}
						}
					}
				});
				thread.setName("RemotePhoneControl");
				thread.start();
			}
		}

		private void handleConnection(SocketWrapper socket) throws IOException {
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			// The PC first sends its name and password as strings; both are read before any answer
			// goes back.
			final String clientName = StreamUtils.readString(is);
			final String password = StreamUtils.readString(is);

			boolean accepted;
			// writeLock is taken before lock, here and in the cleanup below, and the accept byte
			// is written under writeLock, so no event for this client reaches the stream before
			// it.
			synchronized (writeLock) {
				synchronized (lock) {
					// A PC is refused while another is connected or the listener is cancelled.
					accepted = client == null && !cancelled;
					// Only Wi-Fi checks the password; a wrong or missing one refuses and posts the
					// password dialog with the name and whether a password was sent.
					if (!bluetooth && accepted && !Preferences.getWifiPassword(context).equals(password)) {
						accepted = false;
						mainHandler.post(new Runnable() {
							public void run() {
								Preferences.showWifiPwdDialog(context, clientName, password != null);
							}
						});
					}
					if (accepted) {
						socket.setPeerName(clientName);
						client = socket;
						connection = socket;
					}
				}
				os.write(accepted ? 1 : 0);
				os.flush();
			}
			Log.d("RemotePhone", "RemotePhone connection from " + clientName + ": " + (accepted ? "accepted" : "refused"));
			// A refused socket is closed by the finally in run.
			if (!accepted) {
				return;
			}

			RemotePhoneData peerData = new RemotePhoneData();
			// A failure here is logged and the connection is still served.
			try {
				peerData.start(context, socket.getPeer());
			} catch (Exception ex) {
				Log.e("RemotePhone", "RemotePhoneData.start: " + ex);
			}
			// With per-connection passwords a new one is made once a PC is accepted, so the next
			// connection needs it.
			if (!bluetooth && Preferences.isWifiPwdPerConnection(context)) {
				Preferences.generateWifiPassword(context);
			}
			refreshState(context);

			try {
				serve(socket);
			} finally {
				// client is cleared under writeLock, so a write in progress finishes first, and
				// connection under lock, in the same lock order as above.
				synchronized (writeLock) {
					client = null;
					synchronized (lock) {
						connection = null;
					}
				}
				try {
					peerData.stop();
				} catch (Exception ex) {
					Log.d("RemotePhone", "RemotePhoneData.stop: " + ex);
				}
				refreshState(context);
			}
		}

		/**
		 * Requests: byte command, int requestId, arguments. Reply: int requestId, byte command and
		 * the result, if any. Command 0 closes the connection.
		 */
		private void serve(SocketWrapper socket) throws IOException {
			InputStream is = socket.getInputStream();
			while (true) {
				// -1 is end of stream and 0 the close command; both end serving and run's finally
				// closes the socket.
				int command = is.read();
				if (command == -1 || command == 0) {
					return;
				}
				int requestId = StreamUtils.readInt(is);
				Log.v("RemotePhone", "control command: " + command);
				// The reply is built in memory and written by one send under writeLock, so it
				// cannot mix with an event.
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				StreamUtils.writeInt(reply, requestId);
				reply.write(command);

				// The wake lock is held while one command runs and released in finally even when
				// it throws.
				LockManager.acquireWakeLock(context, "RemotePhoneControl");
				try {
					switch (command) {
						case 1:
							TelephonyCallHelper.placeCall(context, StreamUtils.readString(is));
							break;
						case 2:
							TelephonyCallHelper.answerRingingCall(context);
							break;
						case 3:
							TelephonyCallHelper.endCall(context);
							break;
						case 4: {
							String id = StreamUtils.readString(is);
							String address = StreamUtils.readString(is);
							String text = StreamUtils.readString(is);
							TelephonyCallHelper.sendSms(context, id, address, text);
							break;
						}
						case 5: {
							int callId = StreamUtils.readInt(is);
							// The tone arrives as an int and is cast to a char; any nonzero byte
							// starts it.
							char tone = (char) StreamUtils.readInt(is);
							boolean start = StreamUtils.readByte(is) != 0;
							TelephonyCallHelper.sendDtmfTone(context, callId, tone, start);
							break;
						}
						case 6:
							TelephonyCallHelper.sendHeadsetHookEvent(context);
							break;
						case 7:
							// Only commands 7 and 8 add a result; request id 42 with command 7
							// replies int 42, byte 7, int state, while the others reply with id
							// and command alone.
							StreamUtils.writeInt(reply, TelephonyCallHelper.getCallState2(context));
							break;
						case 8:
							writeCalls(reply, TelephonyCallHelper.getActiveCalls());
							break;
						case 9:
							TelephonyCallHelper.rejectCall(context, StreamUtils.readInt(is));
							break;
						case 10:
							TelephonyCallHelper.answerCall(context, StreamUtils.readInt(is));
							break;
						case 11:
							TelephonyCallHelper.enableSpeaker(context, StreamUtils.readInt(is));
							break;
						case 12: {
							int callId = StreamUtils.readInt(is);
							int secondCallId = StreamUtils.readInt(is);
							TelephonyCallHelper.mergeCalls(context, callId, secondCallId);
							break;
						}
						case 13:
							TelephonyCallHelper.disconnectCall(StreamUtils.readInt(is));
							break;
						case 14:
							TelephonyCallHelper.splitFromConference(StreamUtils.readInt(is));
							break;
						default:
							Log.w("RemotePhone", "unknown control command: " + command);
							// An unknown command ends the connection with no reply, since its
							// arguments cannot be skipped.
							return;
					}
				} finally {
					LockManager.releaseWakeLock("RemotePhoneControl");
				}
				send(socket, reply);
			}
		}
	}
}
