/*
 * Logs connectivity changes and, when the change concerns Wi-Fi, refreshes the app's Wi-Fi and
 * network state and then its Wi-Fi preference summaries. Every connectivity extra and the
 * currently active network are read only for the debug line. Only the type of the changed network
 * decides whether any refresh happens.
 */
package talreTo.remotePhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class RemotePhoneConnectivityManagerBroadcastReceiver extends
		BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("RemotePhone", "RemotePhoneConnectivityManagerBroadcastReceiver");

		String action = intent.getAction();
		// Any other action delivered to this receiver is ignored.
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(
					ConnectivityManager.EXTRA_NETWORK_INFO);
			String extraInfo = intent.getExtras().getString(
					ConnectivityManager.EXTRA_EXTRA_INFO);
			String reason = intent.getExtras().getString(
					ConnectivityManager.EXTRA_REASON);
			boolean isFailover = intent.getExtras().getBoolean(
					ConnectivityManager.EXTRA_IS_FAILOVER);
			boolean noConnectivity = intent.getExtras().getBoolean(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY);
			NetworkInfo otherNetworkInfo = (NetworkInfo) intent.getExtras()
					.get(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// This may be null when no network is active, which is why the log line below writes
			// an empty string for it and for the other-network extra.
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();

			Log.d("RemotePhone",
					"RemotePhoneConnectivityManagerBroadcastReceiver networkInfo: "
							+ networkInfo.getTypeName() + " connected: "
							+ networkInfo.isConnected() + " extraInfo: "
							+ extraInfo + " reason: " + reason
							+ " isFailover: " + isFailover
							+ " noConnectivity: " + noConnectivity
							+ " otherNetworkInfo: "
							+ (otherNetworkInfo != null ? otherNetworkInfo.getTypeName() : "")
							+ " activeNetworkInfo: "
							+ (activeNetworkInfo != null ? activeNetworkInfo.getTypeName() : ""));

			// Only a Wi-Fi change triggers the refresh; mobile and other types are logged and
			// dropped. The summaries are updated after both state refreshes have run.
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				RemotePhone.refreshWifiState(context);
				RemotePhone.refreshNetworkState(context);
				Preferences.updateWifiSummaries(context);
			}
		}
	}

}
