/*
 * Logs Wi-Fi broadcasts and, when the hotspot state changes, refreshes the app's Wi-Fi state,
 * network state and Wi-Fi preference summaries in the same order as the connectivity receiver. The
 * other two Wi-Fi actions are only logged.
 */
package talreTo.remotePhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class RemotePhoneWifiBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("RemotePhone", "RemotePhoneWifiBroadcastReceiver");
		String action = intent.getAction();
		// Wifi WifiManager.WIFI_AP_STATE_CHANGED_ACTION
		if (action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			Log.d("RemotePhone", "RemotePhoneWifiBroadcastReceiver wifiAPState changed");
			RemotePhone.refreshWifiState(context);
			RemotePhone.refreshNetworkState(context);
			Preferences.updateWifiSummaries(context);
		}
		if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			int value = intent.getExtras().getInt(WifiManager.EXTRA_WIFI_STATE);
			intent.getExtras().getInt(
					WifiManager.EXTRA_PREVIOUS_WIFI_STATE);
			Log.d("RemotePhone", "RemotePhoneWifiBroadcastReceiver wifiState: " + value);
		}
		// The network-state broadcast carries a NetworkInfo extra, and only its connected flag is
		// logged.
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(
					WifiManager.EXTRA_NETWORK_INFO);
			Log.d("RemotePhone", "RemotePhoneWifiBroadcastReceiver state: " + networkInfo.isConnected());
		}
	}
}
