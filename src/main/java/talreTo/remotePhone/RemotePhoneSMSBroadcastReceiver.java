/*
 * Handles the sent and delivered callbacks for outgoing SMS, whose intent actions come from string
 * resources. A sent callback maps the result code to a ResultCode and copies a successful message
 * into the system's sent-message store. It then reports the outcome to RemotePhone.onSmsSent when
 * the intent carries an id. Delivered callbacks are only logged.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import talreTo.callLog.Resources;
import talreTo.remotePhone.sync.ResultCode;

public class RemotePhoneSMSBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("RemotePhone", "RemotePhoneSMSBroadcastReceiver");
		String action = intent.getAction();
		if (action.equals(context.getString(Resources.String.SMMSSENTIntent))) {
			String id = intent.getStringExtra("id");
			String text = intent.getStringExtra("text");
			String address = intent.getStringExtra("address");
			Log.d("RemotePhone", "SMSSENT: SMS sent: result code: " + getResultCode() + "address: " + address + " text: " +text);
			// Default for any code not listed below, so an unknown code is reported as
			// ErrorGeneric.
			ResultCode result = ResultCode.ErrorGeneric;
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Log.d("RemotePhone", "SMSSENT: ok");
				// A successful send with no text extra keeps ErrorGeneric and writes nothing to
				// the store.
				if (text != null) {
					result = ResultCode.OK;
					try {
						ContentValues values = new ContentValues();
						values.put("address", address);
						values.put("body", text);
						// A failed insert is logged but leaves result as OK, since the message
						// itself went out.
						context.getContentResolver().insert(Uri.parse("content://sms/sent"),values);
						Log.d("RemotePhone", "SMS entry added to log");
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("RemotePhone", "Error adding SMS entry to log");
					}
				}
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				Log.d("RemotePhone", "SMSSENT: Generic failure");
				result = ResultCode.ErrorGeneric;
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				Log.d("RemotePhone", "SMSSENT: No service");
				result = ResultCode.ErrorNoService;
				break;
			// A null PDU has no ResultCode of its own and is reported as ErrorGeneric.
			case SmsManager.RESULT_ERROR_NULL_PDU:
				Log.d("RemotePhone", "SMSSENT: Null PDU");
				result = ResultCode.ErrorGeneric;
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				Log.d("RemotePhone", "SMSSENT: Radio off");
				result = ResultCode.ErrorRadioOff;
				break;
				}
			// Without an id there is no one to notify, so the outcome is only logged.
			if (id != null)
				RemotePhone.onSmsSent(id, address, text, result);

		} else if (action
				.equals(context.getString(Resources.String.SMSDELIVEREDIntent))) {
			Log.d("RemotePhone", "SMSDELIVERED: result code: " + getResultCode());
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				Log.d("RemotePhone", "SMSDELIVERED: SMS delivered");
				break;
			case Activity.RESULT_CANCELED:
				Log.d("RemotePhone", "SMSDELIVERED: SMS not delivered");
				break;
			}
		}
	}

}
