/*
 * Shows the remote-phone client setup screen: where the setup can be fetched, the service status,
 * and a button that shares an installer zip through a chooser. onCreate fills both views and wires
 * the button. onResume and onPause publish or clear the static instance, so the static refresh
 * methods repaint the views only while this screen is in the foreground, and
 * RemotePhone.refreshState is called at each of those changes.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import talreTo.app.R;

public class ClientInstallation extends Activity {

	/**
	 * Points to the resumed activity and is null otherwise; isActivityVisible and the static
	 * refresh methods read it.
	 */
	private static ClientInstallation instance;
	private Button installButton;

	private View.OnClickListener installClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The button is disabled only for this synchronous call: startActivity returns once
			// the chooser is requested, so the finally block re-enables it right after, and also
			// if sending throws.
			installButton.setEnabled(false);
			try {
				sendInstallationZip();
			} finally {
				installButton.setEnabled(true);
			}
		}
	};

	private void sendInstallationZip() {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("application/zip");
		// The zip is addressed through the app's content provider authority taken from resources,
		// and the read-grant flag lets whichever app the user picks open that URI.
		intent.putExtra(android.content.Intent.EXTRA_STREAM,
				Uri.parse("content://"
						+ getString(R.string.app_contentProviderAuthorities)
						+ "/CallCenter.msi.zip"));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, getText(R.string.clientInstallationSendZipTo)));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.client_installation);
		updateSetupViews();
		updateStatusView();
		installButton = (Button) findViewById(R.id.buttonActivateKey);
		installButton.setOnClickListener(installClickListener);
	}

	private void updateSetupViews() {
		TextView setupView = (TextView) findViewById(R.id.SetupView);
		// Each view is looked up and null-checked, so a layout without it is skipped.
		if (setupView != null) {
			String url = RemotePhone.getSetupUrl(getApplicationContext());
			// When no setup URL is known, falls back to the service display name in angle
			// brackets, and else to the not-running text.
			if (url == null) {
				CallerInfo serviceInfo = RemotePhone.getServiceInfo(getApplicationContext());
				if (serviceInfo != null && serviceInfo.displayName != null)
					url = "<" + serviceInfo.displayName + ">";
				else
					url = getString(R.string.clientInstallationHttpNotRunning);
			}
			setupView.setText(url);
		}
		
		TextView webUrlView = (TextView) findViewById(R.id.SetupWebUrlView);
		if (webUrlView != null) {
			// Kept if the package lookup throws, so the text is still set.
			String version = "<unknown version>";
			try {
				String packageName = getPackageName();
				PackageInfo pi = getPackageManager().getPackageInfo(packageName, 0);
				version = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			webUrlView.setText("www.dialer-download.example/v" + version + "/CallCenter.msi");
		}
		
	}

	private void updateStatusView() {
		TextView statusView = (TextView) findViewById(R.id.StatusView);
		if (statusView != null) {
			MessageItem status = RemotePhone.getServiceStatus(getApplicationContext());
			if (status != null && status.subtitle != null)
				statusView.setText(status.subtitle);
			else
				statusView.setText(getString(R.string.clientInstallationServiceNotAvailable));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set before refreshState is called, and cleared likewise in onPause, so isActivityVisible
		// already returns the new value during that call.
		instance = this;
		RemotePhone.refreshState(getApplicationContext());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		instance = null;
		RemotePhone.refreshState(getApplicationContext());
	}

	public static void refreshSetupViews() {
		if (instance != null)
			instance.updateSetupViews();
	}

	public static void refreshStatusView() {
		if (instance != null) {
			instance.updateStatusView();
		}
	}
	
	public static boolean isActivityVisible() {
		return instance != null;
	}

}
