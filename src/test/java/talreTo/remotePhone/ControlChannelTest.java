/*
 * Drives the phone's PC protocol end to end over real local sockets. Before each test
 * TestSupport.connect attaches a PcClient to the running service, and the test then talks to it
 * through StreamUtils framing and watches the app side through Robolectric shadows. The providers
 * map goes to TestSupport.connect, so fake content providers it fills can be inspected later, as
 * the SMS test does with its query count. tearDown closes the PC link before TestSupport.reset.
 * Every test reads replies and events in exactly the order the service writes them, because one
 * missed value shifts all later reads.
 */
package talreTo.remotePhone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IInterface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import talreTo.callLog.Resources;
import talreTo.remotePhone.TestSupport.PcClient;

@RunWith(RobolectricTestRunner.class)
public class ControlChannelTest {
	/**
	 * Filled by TestSupport.connect; the inbox SMS test looks up the "sms" entry here to learn
	 * when the observer has queried it.
	 */
	private HashMap<String, TestSupport.DataProvider> providers = new HashMap<String, TestSupport.DataProvider>();
	private PcClient pc;

	@Before
	public void setUp() throws Exception {
		pc = TestSupport.connect(providers);
	}

	@After
	public void tearDown() throws Exception {
		pc.close();
		TestSupport.reset();
	}

	@Test
	public void onlyTheRightPasswordIsAcceptedAndOnePcAtATime() throws Exception {
		// The connected flag is set asynchronously, so the test polls for it before reading the
		// subtitle, which names the PC from the handshake.
		TestSupport.waitFor("connected", () -> RemotePhone.getServiceStatus(TestSupport.app()).connected);
		assertEquals("Connected over Wi-Fi to Office PC", RemotePhone.getServiceStatus(TestSupport.app()).subtitle.toString());
		// A second PC with the right password gets 0 while the first is still connected, which
		// this test treats as refused.
		assertEquals(0, new PcClient(12330).handshake("Laptop", Preferences.getWifiPassword(TestSupport.app())));

		// A single 0 byte on the control stream is what this test uses to end the session, and the
		// status must drop to disconnected before another PC is tried.
		pc.out.write(0);
		pc.out.flush();
		TestSupport.waitFor("disconnected", () -> !RemotePhone.getServiceStatus(TestSupport.app()).connected);
		// The "x" prefix makes the password wrong; the handshake again yields 0, and the service
		// starts the preferences screen with the client name and a wrong-password flag.
		assertEquals(0, new PcClient(12330).handshake("Laptop", "x" + Preferences.getWifiPassword(TestSupport.app())));
		TestSupport.waitFor("password dialog", () -> shadowOf(TestSupport.app()).peekNextStartedActivity() != null);
		Intent show = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals("Laptop", show.getStringExtra("wifiClientName"));
		assertTrue(show.getBooleanExtra("wifiPwdWasWrong", false));
		// Opening Preferences with that intent shows the password dialog, prefilled with the
		// phone's current password.
		Robolectric.buildActivity(Preferences.class, show).setup();
		TextView pwd = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(Resources.Id.wifiPwdPwd);
		assertEquals(Preferences.getWifiPassword(TestSupport.app()), pwd.getText().toString());
	}

	@Test
	public void theDataChannelAnswersTheAcceptedPcWhileItIsConnected() throws Exception {
		ContentValues call = new ContentValues();
		call.put("number", "0123");
		call.put("date", 1000L);
		call.put("duration", 42);
		call.put("type", 2);
		TestSupport.app().getContentResolver().insert(Uri.parse("content://call_log/calls"), call);

		// TestSupport.dataChannel opens the second connection for the PC already accepted on the
		// control channel.
		PcClient data = TestSupport.dataChannel();
		data.request(1, 7);
		// The int 10 follows the request header; the reply then holds one record, matching the
		// single call inserted above.
		StreamUtils.writeInt(data.out, 10);
		data.reply(1, 7);
		assertEquals(1, StreamUtils.readInt(data.in));
		// The record's leading long is skipped because the insert does not fix its value; number,
		// duration, date and type follow in that order, which is not the insert order.
		StreamUtils.readLong(data.in);
		assertEquals("0123", StreamUtils.readString(data.in));
		assertEquals(42, StreamUtils.readInt(data.in));
		assertEquals(1000L, StreamUtils.readLong(data.in));
		assertEquals(2, StreamUtils.readInt(data.in));

		data.close();
		// Binding to a second loopback address gives a source address different from the accepted
		// PC's, so the data port must close the link without sending anything; the timeout makes a
		// silent server fail the read instead of blocking it.
		Socket stranger = new Socket();
		stranger.bind(new InetSocketAddress("127.0.0.2", 0));
		stranger.connect(new InetSocketAddress("127.0.0.1", 12331));
		stranger.setSoTimeout(5000);
		assertEquals(-1, stranger.getInputStream().read());
		stranger.close();

		// Ending the control session must also stop the data listener on 12331, and the loop sees
		// that as a refused connect.
		pc.out.write(0);
		pc.out.flush();
		TestSupport.waitFor("data channel closed", () -> {
			try {
				new Socket("127.0.0.1", 12331).close();
				return false;
			} catch (ConnectException ex) {
				return true;
			}
		});
	}

	@Test
	public void dialStartsTheCall() throws Exception {
		// The reply is read synchronously, so the call activity has already been started when the
		// queue is checked below.
		pc.request(1, 3);
		StreamUtils.writeString(pc.out, "0123");
		pc.reply(1, 3);
		Intent dial = shadowOf(TestSupport.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals(Uri.parse("tel:0123"), dial.getData());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void smsOverTheMonthlyMaximumAnswersTheQuotaResult() throws Exception {
		// the host's part: the phone's SMS service names subscription 1 as the preferred one
		Class<?> sms = Class.forName("com.android.internal.telephony.ISms");
		// The proxy answers asBinder with a fresh Binder, every int method with 1, every boolean
		// method with false and every other method with null.
		Object service = Proxy.newProxyInstance(sms.getClassLoader(), new Class<?>[] { sms },
				(proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
						: method.getReturnType() == int.class ? (Object) 1 : method.getReturnType() == boolean.class ? (Object) false : null);
		ShadowServiceManager.addBinderService("isms", (Class<IInterface>) sms, (IInterface) service);
		// A maximum of "0" puts any message over the monthly limit, so the request gets the quota
		// result along with the event below.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("maximumSMSCount", "0").commit();
		pc.request(4, 9);
		StreamUtils.writeString(pc.out, "sms1");
		StreamUtils.writeString(pc.out, "0123");
		StreamUtils.writeString(pc.out, "Hello");
		pc.out.flush();
		// the event comes from the writer thread, so the reply may come first
		boolean replied = StreamUtils.readInt(pc.in) == 9;
		if (replied) {
			assertEquals(4, pc.in.read());
			// -1 is the answer this test expects for a message over the quota.
			assertEquals(-1, StreamUtils.readInt(pc.in));
		}
		// The event, code 6, repeats the subscription name, number and text, and ends with the
		// byte 5.
		assertEquals(6, pc.in.read());
		assertEquals("sms1", StreamUtils.readString(pc.in));
		assertEquals("0123", StreamUtils.readString(pc.in));
		assertEquals("Hello", StreamUtils.readString(pc.in));
		assertEquals(5, pc.in.read());
		// When the event arrived first, the reply is still unread and pc.reply consumes it.
		if (!replied) {
			pc.reply(4, 9);
		}
	}

	@Test
	public void phoneStateReachesThePc() throws Exception {
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0456");
		TestSupport.app().sendBroadcast(ringing);
		// idle runs the main looper, so the receiver has handled the broadcast before the event is
		// read.
		TestSupport.idle();
		assertEquals(1, pc.event());
		// The state 1 matches TelephonyManager.CALL_STATE_RINGING, and the incoming number follows
		// it.
		assertEquals(1, StreamUtils.readInt(pc.in));
		assertEquals("0456", StreamUtils.readString(pc.in));
	}

	@Test
	public void aNewInboxSmsReachesThePc() throws Exception {
		// An insert made before the content observer is registered would produce no event, so the
		// test waits until the fake provider has been queried at least once.
		TestSupport.waitFor("SMS observer", () -> providers.get("sms").queryCount("sms") > 0);
		ContentValues sms = new ContentValues();
		sms.put("address", "0789");
		sms.put("date", System.currentTimeMillis());
		sms.put("body", "Hi there");
		sms.put("type", 1);
		TestSupport.app().getContentResolver().insert(Uri.parse("content://sms"), sms);

		// Event 4 carries the new message: its id, the address, a date long left unchecked because
		// it comes from the clock, the body and three flag bytes.
		assertEquals(4, pc.event());
		long id = StreamUtils.readLong(pc.in);
		assertEquals("0789", StreamUtils.readString(pc.in));
		StreamUtils.readLong(pc.in);
		assertEquals("Hi there", StreamUtils.readString(pc.in));
		assertEquals(1, pc.in.read());
		assertEquals(0, pc.in.read());
		assertEquals(0, pc.in.read());
		// Event 5 follows with a count of 1, the same id and two zero ints.
		assertEquals(5, pc.event());
		assertEquals(1, StreamUtils.readInt(pc.in));
		assertEquals(id, StreamUtils.readLong(pc.in));
		assertEquals(0, StreamUtils.readInt(pc.in));
		assertEquals(0, StreamUtils.readInt(pc.in));

		PcClient data = TestSupport.dataChannel();
		// Command 7 sends two ids; the unknown one must not stop the known one from being marked
		// read, which the query below checks.
		data.request(7, 3);
		StreamUtils.writeInt(data.out, 2);
		StreamUtils.writeLong(data.out, id + 1); // not in the SMS store
		StreamUtils.writeLong(data.out, id);
		data.reply(7, 3);
		Cursor read = TestSupport.app().getContentResolver().query(Uri.parse("content://sms"), new String[] { "read" }, "_id=?",
				new String[] { String.valueOf(id) }, null);
		assertTrue(read.moveToFirst());
		assertEquals(1, read.getInt(0));
		read.close();
	}
}
