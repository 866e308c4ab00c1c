/*
 * Forwards Bluetooth adapter state-change broadcasts to RemotePhone.onBluetoothAdapterStateChanged
 * and logs every receipt; broadcasts with any other action are logged and otherwise ignored.
 */
package talreTo.remotePhone;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemotePhoneBluetoothBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("RemotePhone", "RemotePhoneBluetoothBroadcastReceiver.onReceive");

		if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
	        RemotePhone.onBluetoothAdapterStateChanged(context);
			return;
		}        
	}

}
