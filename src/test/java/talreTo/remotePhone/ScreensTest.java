/*
 * Builds the app's activities and content provider under Robolectric and checks what they show and
 * which intents they start, with no PC connected. Views are found by Resources ids and preferences
 * by key after setup(). Started intents are taken from the shadow's queue, so each can be read
 * only once. TestSupport.onWifi and licenceActivated prepare the state a screen reads when it is
 * created, and tearDown resets that state after each test. readPipe and read are static so that
 * ServiceTest can reuse read for HTTP responses.
 */
package talreTo.remotePhone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.provider.OpenableColumns;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import talreTo.callLog.Resources;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@After
	public void tearDown() {
		TestSupport.reset();
	}

	@Test
	public void launcherOpensPreferencesFromItsSettingsButton() {
		// setup() takes the activity through create, start and resume, so its buttons exist when
		// they are looked up.
		RemotePhoneController activity = Robolectric.buildActivity(RemotePhoneController.class).setup().get();
		assertNotNull(activity.findViewById(Resources.Id.startRemoteTelephone));
		assertNotNull(activity.findViewById(Resources.Id.stopRemoteTelephone));
		activity.findViewById(Resources.Id.buttonActivateKey).performClick();
		assertEquals(Preferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void preferencesShowTheServiceStateAndTheWifiData() throws Exception {
		// Joining "Home" first gives the preferences screen a Wi-Fi connection to summarise.
		TestSupport.onWifi("Home");
		Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference service = activity.findPreference("dummyStartService");
		assertEquals("Service not running", service.getSummary().toString());
		String wifiInfo = activity.findPreference("dummyWifiInfo").getSummary().toString();
		assertEquals("Address: 127.0.0.1, password: " + Preferences.getWifiPassword(activity), wifiInfo);
		assertEquals(Preferences.getWifiPhoneName(activity), activity.findPreference("wifiPhoneName").getSummary());
		// This variant has no market category but keeps the key licence entry.
		assertNull(activity.findPreference("categoryGoToTheMarket"));
		assertNotNull(activity.findPreference("dummyKeyLicence"));

		WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("10.1.2.0"));
		shadowOf(wm).setConnectionInfo(info);
		// Changing the shadow's connection info does not refresh the summary by itself;
		// updateWifiSummaries reads it again and shows the new address.
		Preferences.updateWifiSummaries(activity);
		assertEquals("Address: 10.1.2.0, password: " + Preferences.getWifiPassword(activity),
				activity.findPreference("dummyWifiInfo").getSummary().toString());

		// the back key ends a Wi-Fi scan as its Cancel button does
		wm.setWifiEnabled(false);
		((ListPreferenceWIFIMultiSelect) activity.findPreference("allowedWifiSIDS")).onClick();
		// Opening the list turned Wi-Fi on for the scan; cancelling must turn it back off, as it
		// was before.
		assertTrue(wm.isWifiEnabled());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// idle lets the cancel handling run on the main looper before the Wi-Fi and scan flags are
		// checked.
		TestSupport.idle();
		assertFalse(wm.isWifiEnabled());
		assertFalse(ListPreferenceWIFIMultiSelect.isScanInProgress());
	}

	@Test
	public void clientInstallationSharesTheInstallerThroughTheProvider() {
		ClientInstallation activity = Robolectric.buildActivity(ClientInstallation.class).setup().get();
		TextView setup = activity.findViewById(Resources.Id.SetupView);
		// Before any start, the setup view shows the not-running text and the status view the same
		// "Service not running" text as the preferences.
		assertEquals(activity.getString(Resources.String.clientInstallationHttpNotRunning), setup.getText().toString());
		assertEquals("Service not running", ((TextView) activity.findViewById(Resources.Id.StatusView)).getText().toString());
		// running with no Wi-Fi, so with no setup URL
		TestSupport.licenceActivated();
		RemotePhone.startRemotePhone(activity);
		TestSupport.idle();
		// With the service running but no Wi-Fi, the setup view falls back to the phone name in
		// angle brackets, and the download location is shown without a scheme.
		assertEquals("<" + Preferences.getWifiPhoneName(activity) + ">", setup.getText().toString());
		assertEquals("www.dialer-download.example/v1.0/CallCenter.msi", ((TextView) activity.findViewById(Resources.Id.SetupWebUrlView)).getText().toString());

		activity.findViewById(Resources.Id.buttonActivateKey).performClick();
		// The button opens a chooser, and the send intent inside it points at the installer zip
		// served by the app's own provider.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("content://talreTo.remotePhone.provider/CallCenter.msi.zip"), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void setKeyLinkAsksTheKeyScreenToConfirm() {
		// The link carries KEY and TOKEN as query parameters, and the handler passes both on
		// unchanged in a SETKEY intent.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/sales/setLKKey.php?KEY=ABCDE-FGHJK-LMNPQ-RSTUV&TOKEN=0011"));
		SetLicenceKeyHandler handler = Robolectric.buildActivity(SetLicenceKeyHandler.class, view).setup().get();
		Intent setKey = shadowOf(handler).getNextStartedActivity();
		assertEquals("talreTo.remotePhoneLK.SETKEY", setKey.getAction());
		assertEquals("ABCDE-FGHJK-LMNPQ-RSTUV", setKey.getStringExtra("KEY"));
		assertEquals("0011", setKey.getStringExtra("TOKEN"));

		// Starting the key screen with that intent shows a confirmation dialog that names the key.
		Robolectric.buildActivity(ShowKeyLicenceState.class, setKey).setup();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(message, message.contains("ABCDE-FGHJK-LMNPQ-RSTUV"));
	}

	@Test
	public void threeTapsOnTheSmsCountOpenSendLog() throws Exception {
		TestSupport.onWifi("Home");
		Preferences preferences = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference count = preferences.findPreference("actualSMSCount");
		// The click listener is called directly; three calls in a row are what opens SendLog.
		for (int i = 0; i < 3; i++) {
			count.getOnPreferenceClickListener().onPreferenceClick(count);
		}
		Intent sendLog = shadowOf(preferences).getNextStartedActivity();
		assertEquals(SendLog.class.getName(), sendLog.getComponent().getClassName());
		SendLog activity = Robolectric.buildActivity(SendLog.class, sendLog).setup().get();
		assertEquals("Send log", ((TextView) activity.findViewById(Resources.Id.buttonSendLog)).getText().toString());
	}

	@Test
	public void providerServesTheInstallerAndTheLogOnlyUnderAnAllowedKey() throws Exception {
		ContentResolver resolver = TestSupport.app().getContentResolver();
		Uri zip = Uri.parse("content://talreTo.remotePhone.provider/CallCenter.msi.zip");
		// The zip's type, content and display name are all checked, and the content must equal the
		// raw callcenter_msi resource byte for byte.
		assertEquals("application/zip", resolver.getType(zip));
		assertArrayEquals(read(TestSupport.app().getResources().openRawResource(Resources.Raw.callcenter_msi)), readPipe(resolver, zip));
		Cursor cursor = resolver.query(zip, null, null, null, null);
		assertTrue(cursor.moveToFirst());
		assertEquals("CallCenter.msi.zip", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));

		// Mode 0 is Context.MODE_PRIVATE; the file goes to the app's private files, where the
		// provider reads log.txt.
		FileOutputStream log = TestSupport.app().openFileOutput("log.txt", 0);
		log.write("log line".getBytes());
		log.close();
		Uri allowed = Uri.parse("content://talreTo.remotePhone.provider/key1/log.txt");
		// Until allowLogKey registers key1 the query returns null; afterwards the file can be read
		// under key1 but still not under key2.
		assertNull(resolver.query(allowed, null, null, null, null));
		RemotePhoneContentProvider.allowLogKey("key1");
		assertEquals("log line", new String(readPipe(resolver, allowed)));
		assertNull(resolver.query(Uri.parse("content://talreTo.remotePhone.provider/key2/log.txt"), null, null, null, null));
	}

	// Robolectric's pipe is a file: it is read once the provider's writer task has finished
	static byte[] readPipe(ContentResolver resolver, Uri uri) throws Exception {
		ThreadPoolExecutor writers = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The count is taken before the open, so a writer that finishes at once still raises it;
		// the loop then waits, with no time limit, for at least one more completed task.
		long done = writers.getCompletedTaskCount();
		ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
		while (writers.getCompletedTaskCount() == done) {
			Thread.sleep(10);
		}
		return read(new ParcelFileDescriptor.AutoCloseInputStream(pfd));
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Copies until read returns -1, then closes the stream itself, so callers hand the stream
		// over.
		while ((n = in.read(buffer)) >= 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
