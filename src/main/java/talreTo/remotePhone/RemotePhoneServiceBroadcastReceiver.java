/*
 * Reacts to three broadcasts. Boot completion starts or stops the service through
 * RemotePhone.startStopService. Two custom actions let another package ask this one to stop its
 * service or to turn off both auto-start preferences.
 */
package talreTo.remotePhone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemotePhoneServiceBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("RemotePhone", "RemotePhoneServiceBroadcastReceiver.onReceive: "
				+ action);
		if (action
				.equals("talreTo.remotePhone.stopOtherServices")) {
			String senderPackageName = intent.getStringExtra("senderPackageName");
			// The sender names itself in an extra, and a request from this same package is ignored
			// so that its own broadcast does not stop it. A missing senderPackageName counts as
			// another package, because equals(null) is false.
			if (!context.getPackageName().equals(senderPackageName)) {
				Log.d("RemotePhone", "stop SV received: stop");
				try {
					RemotePhone.stopRemotePhone(context);
				} catch (Exception e) {
					Log.e("RemotePhone",
							"RemotePhoneBluetoothBroadcastReceiver.onReceive exception: "
									+ e.toString());
				}
			}
		}
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			RemotePhone.startStopService(context);
		}
		if (action
				.equals("talreTo.remotePhone.disableOtherAutoStart")) {
			String senderPackageName = intent.getStringExtra("senderPackageName");
			if (!context.getPackageName().equals(senderPackageName)) {
				Log.d("RemotePhone", "deactivate AS received: deactivate");
				try {
					Preferences.setAutoStartWithBluetooth(context, false);
				} catch (Exception e) {
					Log.e("RemotePhone",
							"RemotePhoneBluetoothBroadcastReceiver.onReceive exception: "
									+ e.toString());
				}
				// Each preference is cleared in its own try, so a failure on the first still lets
				// the second run.
				try {
					Preferences.setAutoStartWithDevice(context, false);
				} catch (Exception e) {
					Log.e("RemotePhone",
							"RemotePhoneBluetoothBroadcastReceiver.onReceive exception: "
									+ e.toString());
				}
			}
		}

	}

}
