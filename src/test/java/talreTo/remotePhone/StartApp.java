/*
 * Drives the app under Robolectric on a phone with no Wi-Fi connection, from the launcher screen
 * through a press of Start. It prints each screen it reaches, the service status subtitle and any
 * dialog still on screen. It asserts nothing, so the printed lines are its only result.
 */
package talreTo.remotePhone;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.upnp.UpnpDevice;
import talreTo.callLog.Resources;

/**
 * Starts the app as Android would (not a test; run it with -Dtest=StartApp): opens the launcher,
 * presses Start, starts the screen the app asks for and prints what the user then sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		UpnpDevice.timeToLive = 0;
		Application app = RuntimeEnvironment.getApplication();
		// the host's part: a phone that is not on Wi-Fi has an empty DHCP record
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
		RemotePhoneController launcher = Robolectric.buildActivity(RemotePhoneController.class).setup().get();
		System.out.println("Screen: " + launcher.getTitle());
		launcher.findViewById(Resources.Id.startRemoteTelephone).performClick();
		// Runs the main-looper work the click queued, so any activity start or dialog it leads to
		// has already happened before the checks below.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// getNextStartedActivity gives the intent Robolectric recorded for the click, or null when
		// no screen was asked for, in which case nothing more is built.
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null) {
			Robolectric.buildActivity(Preferences.class, next).setup();
			System.out.println("Screen: " + next.getComponent().getShortClassName());
		}
		System.out.println("Status: " + RemotePhone.getServiceStatus(app).subtitle);
		// getLatestAlertDialog can return a dialog that has already been dismissed, which is why
		// isShowing is checked before its message is printed.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		}
	}
}
