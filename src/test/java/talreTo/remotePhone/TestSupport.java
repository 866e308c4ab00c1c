/*
 * Helpers the Robolectric tests share to put the phone in a known state and to act as the PC. The
 * Wi-Fi and licence helpers set Android manager shadows and static fields, and connect chains them
 * ahead of the service start and the handshake on port 12330. The service does its work on its own
 * threads, so dataChannel and waitFor poll for up to five seconds; waitFor also runs the main
 * looper between tries. reset stops the service and puts the statics back to their starting
 * values, so state set by one test does not reach the next.
 */
package talreTo.remotePhone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.HashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app.upnp.UpnpDevice;

/**
 * What the tests share: the phone on a Wi-Fi network at 127.0.0.1, the licence state that the
 * tests set themselves, a data provider and a PC client speaking the control channel.
 */
class TestSupport {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// Runs the tasks waiting on the main looper, so work that other threads post there is done
		// at a point the test chooses.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phone joins the Wi-Fi network ssid; its address and gateway are 127.0.0.1. */
	static void onWifi(String ssid) throws IOException {
		// Set before anything can start the service, as it is in every entry point here.
		UpnpDevice.timeToLive = 0;
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network must report Wi-Fi as connected; the WifiInfo and DHCP record below
		// then supply the address, SSID and gateway.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(info).setSSID(ssid);
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		shadowOf(wm).setDhcpInfo(dhcp);
	}

	/** The test, not the project, puts the licence in the activated state. */
	static void licenceActivated() {
		Preferences.licenceActivatedFlag = 2;
	}

	static void reset() {
		// The service is stopped and its queued main-looper work is drained before the fields
		// below are put back to their starting values.
		RemotePhone.stopRemotePhone(app());
		idle();
		Preferences.licenceActivatedFlag = 0;
		Preferences.licenceState = 100L;
		Preferences.keyStatus = -1;
		Preferences.networkErrorCode = 0;
		Preferences.licenceErrorCode = 0;
		Preferences.serviceMessage = null;
		RemotePhone.licenceCheckPending = false;
		// a screen a test left open would get the next test's dialogs
		try {
			// currentActivity is private in Preferences, so it is reached by reflection. If the
			// field is missing, the AssertionError fails the test at once instead of leaving a
			// screen behind.
			java.lang.reflect.Field screen = Preferences.class.getDeclaredField("currentActivity");
			screen.setAccessible(true);
			screen.set(null, null);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/**
	 * Registers the call log, contacts and SMS providers, starts the service on Wi-Fi behind the
	 * licence gate and connects a PC with the right password.
	 */
	static PcClient connect(HashMap<String, DataProvider> providers) throws Exception {
		// Each provider is registered under the authority used as its key, and table() chains
		// CREATE statements onto its own in-memory database; the caller keeps the map to seed rows
		// and read query counts later.
		providers.put("call_log", Robolectric.setupContentProvider(DataProvider.class, "call_log")
				.table("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER)"));
		providers.put("com.android.contacts", Robolectric.setupContentProvider(DataProvider.class, "com.android.contacts")
				.table("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data15, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, lookup TEXT)")
				.table("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)")
				.table("CREATE TABLE phone_lookup(_id INTEGER, display_name TEXT, number TEXT)"));
		providers.put("sms", Robolectric.setupContentProvider(DataProvider.class, "sms")
				.table("CREATE TABLE sms(_id INTEGER PRIMARY KEY, person INTEGER, address TEXT, date INTEGER, body TEXT, type INTEGER, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)"));
		// Wi-Fi and the licence are set up before the service starts.
		onWifi("Home");
		licenceActivated();
		RemotePhone.startRemotePhone(app());
		// 12330 is the control-channel port; handshake sends the PC name and the Wi-Fi password
		// stored in Preferences, and any byte other than 1 fails the test.
		PcClient pc = new PcClient(12330);
		if (pc.handshake("Office PC", Preferences.getWifiPassword(app())) != 1) {
			throw new AssertionError("refused");
		}
		return pc;
	}

	/** Connects to the data channel, which opens once the PC is accepted. */
	static PcClient dataChannel() throws Exception {
		// The data channel can still be closed when the handshake returns, so refused connections
		// are retried every 20 ms; after five seconds the last ConnectException propagates.
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			try {
				return new PcClient(12331);
			} catch (java.net.ConnectException ex) {
				if (System.currentTimeMillis() > end) {
					throw ex;
				}
				Thread.sleep(20);
			}
		}
	}

	/**
	 * Polls the condition every 20 ms and runs the main looper between tries, so work it depends
	 * on can finish; after five seconds the test fails with a message that names what.
	 */
	static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Providers for the call log, contacts and SMS: each path names an SQLite table whose columns
	 * are the ones the app asks for. phone_lookup/<number> finds rows by their number.
	 */
	public static class DataProvider extends ContentProvider {
		/**
		 * create(null) gives a fresh in-memory database per provider instance, so its tables and
		 * rows never outlive it.
		 */
		SQLiteDatabase db = SQLiteDatabase.create(null);
		/**
		 * Query counts per table name, read through queryCount; the synchronized methods guard it,
		 * since the service queries from its own threads.
		 */
		HashMap<String, Integer> queries = new HashMap<String, Integer>();

		@Override
		public boolean onCreate() {
			return true;
		}

		DataProvider table(String sql) {
			db.execSQL(sql);
			return this;
		}

		private String table(Uri uri) {
			return uri.getPathSegments().isEmpty() ? uri.getAuthority() : uri.getPathSegments().get(0);
		}

		@Override
		public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			String table = table(uri);
			queries.put(table, queries.containsKey(table) ? queries.get(table) + 1 : 1);
			// For phone_lookup the caller's selection and sort order are ignored: the last
			// segment, e.g. 5551234 in .../phone_lookup/5551234, is matched against the number
			// column.
			if (table.equals("phone_lookup")) {
				return db.query(table, projection, "number=?", new String[] { uri.getLastPathSegment() }, null, null, null);
			}
			return db.query(table, projection, selection, args, null, null, sortOrder);
		}

		synchronized int queryCount(String table) {
			return queries.containsKey(table) ? queries.get(table) : 0;
		}

		@Override
		public synchronized Uri insert(Uri uri, ContentValues values) {
			long id = db.insert(table(uri), null, values);
			// Observers registered on this URI are told of the insert, so the app sees rows that a
			// test adds.
			getContext().getContentResolver().notifyChange(uri, null);
			// The new row id is appended to the URI, e.g. .../calls with id 7 gives .../calls/7.
			return Uri.withAppendedPath(uri, Long.toString(id));
		}

		@Override
		public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update(table(uri), values, selection, args);
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/** The PC side of the control channel and the data channel. */
	static class PcClient {
		final Socket socket;
		final InputStream in;
		final OutputStream out;

		PcClient(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			// Reads that wait longer than five seconds throw SocketTimeoutException, so a silent
			// phone fails the test instead of hanging it.
			socket.setSoTimeout(5000);
			in = socket.getInputStream();
			out = socket.getOutputStream();
		}

		int handshake(String name, String password) throws IOException {
			StreamUtils.writeString(out, name);
			StreamUtils.writeString(out, password);
			out.flush();
			// The first byte the phone sends back, or -1 if it closes the connection.
			return in.read();
		}

		/** Writes the command and its request id; the arguments follow on out. */
		void request(int command, int requestId) throws IOException {
			// The command goes out as a single byte, followed by the request id written through
			// StreamUtils.writeInt.
			out.write(command);
			StreamUtils.writeInt(out, requestId);
		}

		/** Reads a reply header and checks it is the one for the request. */
		void reply(int command, int requestId) throws IOException {
			// The request is flushed first, because the phone can only answer once it has the
			// request. The header is read as the request id and then the command byte, and any
			// mismatch throws.
			out.flush();
			if (StreamUtils.readInt(in) != requestId || in.read() != command) {
				throw new IOException("not the reply to " + command);
			}
		}

		/** Reads an event header and returns the event number. */
		int event() throws IOException {
			out.flush();
			// An event header carries -1 where a reply carries its request id, followed by the
			// event-number byte.
			if (StreamUtils.readInt(in) != -1) {
				throw new IOException("not an event");
			}
			return in.read();
		}

		void close() throws IOException {
			socket.close();
		}
	}
}
