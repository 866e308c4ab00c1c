/*
 * Starts, stops and gates the background service the way users and the system would: by clicking
 * launcher or preference controls, by delivering broadcasts or by calling RemotePhone directly.
 * The result is then checked from outside: whether anything accepts on port 12330, the status from
 * RemotePhone.getServiceStatus, notifications, dialogs and toasts. TestSupport.onWifi and
 * licenceActivated set the network and licence state a start depends on. idle runs pending
 * main-looper work before each check. tearDown resets after every test, because state such as the
 * static licenceActivatedFlag would otherwise leak into the next test.
 */
package talreTo.remotePhone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import talreTo.callLog.Resources;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/**
	 * Probes by connecting and closing at once; a ConnectException means nothing accepts on the
	 * port, and any other IOException propagates and fails the test.
	 */
	static boolean listening(int port) throws IOException {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (ConnectException ex) {
			return false;
		}
	}

	private NotificationManager notifications() {
		return (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void refusedStartShowsTheLicenceDialogAndListensNowhere() throws Exception {
		TestSupport.onWifi("Home");
		RemotePhoneController launcher = Robolectric.buildActivity(RemotePhoneController.class).setup().get();
		// Without licenceActivated the start click is refused; after idle nothing listens, the
		// service is not running and the licence flag is 3.
		launcher.findViewById(Resources.Id.startRemoteTelephone).performClick();
		TestSupport.idle();

		assertFalse(listening(12330));
		assertFalse(RemotePhone.getServiceStatus(launcher).serviceRunning);
		assertEquals(3, Preferences.licenceActivatedFlag);
		Intent next = shadowOf(TestSupport.app()).getNextStartedActivity();
		// The refusal opens Preferences, which shows the licence error as a dialog once it is
		// built from that intent.
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
		Robolectric.buildActivity(Preferences.class, next).setup();
		assertEquals("The licence key is not valid. (Code 1)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void startBehindTheGateOpensTheAllowedListenersAndStopClosesThem() throws Exception {
		TestSupport.onWifi("Home");
		TestSupport.licenceActivated();
		// With Bluetooth enabled, the waiting subtitle names both transports.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		RemotePhoneController launcher = Robolectric.buildActivity(RemotePhoneController.class).setup().get();
		launcher.findViewById(Resources.Id.startRemoteTelephone).performClick();
		TestSupport.idle();

		assertTrue(listening(12330));
		assertEquals("Waiting for a PC over Wi-Fi or Bluetooth", RemotePhone.getServiceStatus(launcher).subtitle);
		// The setup URL uses the Wi-Fi address from onWifi and whatever port its HTTP server got,
		// hence the \d+.
		assertTrue(RemotePhone.getSetupUrl(launcher).matches("http://127\\.0\\.0\\.1:\\d+/setup"));
		// A running service keeps exactly one notification; stopping removes it together with the
		// listener and the setup URL.
		assertEquals(1, shadowOf(notifications()).getAllNotifications().size());

		launcher.findViewById(Resources.Id.stopRemoteTelephone).performClick();
		TestSupport.idle();
		assertFalse(listening(12330));
		assertNull(RemotePhone.getSetupUrl(launcher));
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
		assertEquals("Service not running", RemotePhone.getServiceStatus(launcher).subtitle);
	}

	@Test
	public void serviceSwitchAsksForThePermissionsThenStartsAndStops() throws Exception {
		TestSupport.onWifi("Home");
		TestSupport.licenceActivated();
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putBoolean("autoStartServiceWithDevice", false).commit();
		ActivityController<Preferences> controller = Robolectric.buildActivity(Preferences.class).setup();
		Preferences screen = controller.get();
		CheckBoxPreference service = (CheckBoxPreference) screen.findPreference("dummyStartService");

		// Calling the change listener directly stands in for a tap; with no permissions granted it
		// requests the phone group under code 1001 instead of starting.
		service.getOnPreferenceChangeListener().onPreferenceChange(service, true);
		assertFalse(RemotePhone.getServiceStatus(screen).serviceRunning);
		assertEquals(1001, shadowOf(screen).getLastRequestedPermission().requestCode);
		String[] phone = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(phone).contains("android.permission.READ_PHONE_STATE"));
		// one permission of the group denied: the chain stops at the settings dialog
		int[] results = new int[phone.length];
		// Only the last result is denied; the others stay 0, which is PERMISSION_GRANTED.
		results[phone.length - 1] = PackageManager.PERMISSION_DENIED;
		screen.onRequestPermissionsResult(1001, phone, results);
		// The request code is unchanged, so no further permission group was requested after the
		// denial.
		assertEquals(1001, shadowOf(screen).getLastRequestedPermission().requestCode);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Once every permission the service asks for is granted, switching on starts the service
		// at once, switching off stops it, and the checkbox follows both.
		shadowOf(TestSupport.app()).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
				"android.permission.PROCESS_OUTGOING_CALLS", "android.permission.ANSWER_PHONE_CALLS", "android.permission.READ_CALL_LOG",
				"android.permission.READ_CONTACTS", "android.permission.SEND_SMS", "android.permission.RECEIVE_SMS",
				"android.permission.READ_SMS", "android.permission.WRITE_SMS");
		service.getOnPreferenceChangeListener().onPreferenceChange(service, true);
		TestSupport.idle();
		assertTrue(service.isChecked());
		assertTrue(listening(12330));

		service.getOnPreferenceChangeListener().onPreferenceChange(service, false);
		TestSupport.idle();
		assertFalse(service.isChecked());
		assertFalse(listening(12330));
		controller.pause();
	}

	@Test
	public void anSsidNotAllowedClosesTheWifiSide() throws Exception {
		TestSupport.onWifi("Home");
		TestSupport.licenceActivated();
		ActivityController<Preferences> preferences = Robolectric.buildActivity(Preferences.class).setup();
		RemotePhone.startRemotePhone(TestSupport.app());
		assertTrue(listening(12330));

		// Limiting the allowed networks to Office while on Home must, after idle, close the Wi-Fi
		// listener and show a toast while the service itself keeps running.
		PreferenceManager.getDefaultSharedPreferences(TestSupport.app()).edit().putString("allowedWifiSIDS", "Office").commit();
		TestSupport.idle();
		assertFalse(listening(12330));
		assertEquals("Remote Phone: this Wi-Fi network is not allowed", ShadowToast.getTextOfLatestToast());
		assertTrue(RemotePhone.getServiceStatus(TestSupport.app()).serviceRunning);

		TestSupport.onWifi("Office");
		// handed to the registered receiver as it is: Robolectric's copy of a NetworkInfo loses its type
		ConnectivityManager cm = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The intent carries Office's active NetworkInfo; every receiver registered for the
		// connectivity action is called directly, and afterwards the listener is open again.
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
		for (ShadowApplication.Wrapper registered : shadowOf(TestSupport.app()).getRegisteredReceivers()) {
			if (registered.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
				registered.broadcastReceiver.onReceive(TestSupport.app(), change);
			}
		}
		assertTrue(listening(12330));
		preferences.pause();
	}

	private static String udn() throws Exception {
		// The setup path is swapped for description.xml on the same host and port; the substring
		// keeps the opening tag and stops before the closing one, which is enough for comparison.
		String url = RemotePhone.getSetupUrl(TestSupport.app()).replace("/setup", "/description.xml");
		String description = new String(ScreensTest.read(new URL(url).openStream()), StandardCharsets.UTF_8);
		return description.substring(description.indexOf("<UDN>"), description.indexOf("</UDN>"));
	}

	@Test
	public void eachPhoneAnnouncesItsOwnUdnAcrossRestarts() throws Exception {
		TestSupport.onWifi("Home");
		TestSupport.licenceActivated();
		// The first and third ids are equal, so the same id must give the same UDN across a stop
		// and restart, and the second id must give a different one.
		String[] androidIds = { "1a2b3c4d5e6f7081", "9f8e7d6c5b4a3921", "1a2b3c4d5e6f7081" };
		String[] udns = new String[androidIds.length];
		for (int i = 0; i < androidIds.length; i++) {
			Settings.Secure.putString(TestSupport.app().getContentResolver(), Settings.Secure.ANDROID_ID, androidIds[i]);
			RemotePhone.startRemotePhone(TestSupport.app());
			udns[i] = udn();
			RemotePhone.stopRemotePhone(TestSupport.app());
		}
		assertNotEquals(udns[0], udns[1]);
		assertEquals(udns[0], udns[2]);
	}

	// manifest receivers get their broadcasts as Android delivers them, a new instance each
	@Test
	public void bootStartsTheServiceWhenItIsToStartWithTheDevice() {
		TestSupport.licenceActivated();
		// A boot broadcast to a fresh receiver starts the service when the licence is activated
		// and the auto-start preference is left at its default.
		new RemotePhoneServiceBroadcastReceiver().onReceive(TestSupport.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idle();
		assertTrue(RemotePhone.getServiceStatus(TestSupport.app()).serviceRunning);
	}

	@Test
	public void anotherVariantStopsTheServiceAndItsAutoStart() {
		TestSupport.licenceActivated();
		RemotePhone.startRemotePhone(TestSupport.app());
		// Both intents name another package as sender; the first stops the running service, and
		// the second clears this app's start-with-device setting.
		Intent stop = new Intent("talreTo.remotePhone.stopOtherServices").putExtra("senderPackageName", "other.variant");
		Intent noAutoStart = new Intent("talreTo.remotePhone.disableOtherAutoStart").putExtra("senderPackageName", "other.variant");
		new RemotePhoneServiceBroadcastReceiver().onReceive(TestSupport.app(), stop);
		new RemotePhoneServiceBroadcastReceiver().onReceive(TestSupport.app(), noAutoStart);
		TestSupport.idle();
		assertFalse(RemotePhone.getServiceStatus(TestSupport.app()).serviceRunning);
		assertFalse(Preferences.isAutoStartWithDevice(TestSupport.app()));
	}

	@Test
	public void keyScreenEndsRefusedAfterActivatingATypedKey() throws Exception {
		ShowKeyLicenceState screen = Robolectric.buildActivity(ShowKeyLicenceState.class).setup().get();
		// The screen checks the stored key when it is created; the test waits for that answer,
		// which leaves the flag at 3.
		TestSupport.waitFor("verify answer", () -> Preferences.licenceActivatedFlag == 3);
		screen.findViewById(Resources.Id.buttonChangeKey).performClick();
		EditText key = screen.findViewById(Resources.Id.editTextLicKey);
		// Typed text is reformatted as it is entered into upper case groups of five joined by
		// dashes, so 20 letters become "ABCDE-FGHJK-LMNPQ-RSTUV".
		key.setText("abcdefghjklmnpqrstuv");
		assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV", key.getText().toString());
		screen.findViewById(Resources.Id.buttonSetKey).performClick();
		// Setting the key changes the flag to 4 at once, before any answer; the activation answer
		// then brings it back to 3.
		assertEquals(4, Preferences.licenceActivatedFlag);

		TestSupport.waitFor("activate answer", () -> Preferences.licenceActivatedFlag == 3);
		TestSupport.idle();
		// The screen shows only the first five characters of the current key, and the refusal
		// dialog matches the one a refused start shows.
		assertEquals("Current key: ABCDE*...", ((TextView) screen.findViewById(Resources.Id.textViewCurrentKey)).getText().toString());
		assertEquals("The licence key is not valid. (Code 1)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
