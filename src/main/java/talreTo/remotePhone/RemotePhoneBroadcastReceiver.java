/*
 * Turns telephony and Bluetooth headset broadcasts into numeric state calls on RemotePhone. A
 * single shared instance keeps the dialed or incoming number and a baseline outgoing call-log
 * entry across broadcasts. Ringing and off-hook reset the baseline, and idle waits briefly for a
 * new outgoing entry before reporting. Phone states map to 0 idle, 1 ringing and 2 off-hook, with
 * any other state sent as -1. Headset connection states map to 0, 1 and 2, and audio states to 3
 * off and 4 on; unrecognized headset values are not forwarded.
 */
package talreTo.remotePhone;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Set;

import talreTo.remotePhone.sync.Contact;

public class RemotePhoneBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Eagerly built single instance; the private constructor keeps other classes from creating
	 * more, so every use through getInstance shares outgoingNumber and lastCallLog.
	 */
	private static RemotePhoneBroadcastReceiver instance = new RemotePhoneBroadcastReceiver();
	private String outgoingNumber;
	/**
	 * Baseline outgoing call-log entry; null means ensureCallLog must read it again.
	 */
	private Contact lastCallLog = null;
	
	public static RemotePhoneBroadcastReceiver getInstance() {
		return instance;
	}
	
	private RemotePhoneBroadcastReceiver() {
	}
	
	/**
	 * Caches the newest outgoing call-log entry as a baseline, so a new call can later be detected
	 * by a change of callLogId.
	 */
	void ensureCallLog(Context context)
	{
		if (lastCallLog == null) lastCallLog = ContactReader.getLastCall(context, CallLog.Calls.OUTGOING_TYPE);
	}

    /**
     * Returns the number saved by the NEW_OUTGOING_CALL broadcast. 
     */
	public String getOutgoingNumber()
	{
		return outgoingNumber;
	}
	
    public void clearOutgoingNumber()
    {
    	outgoingNumber = null;
    }

	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs on every broadcast so that a baseline exists before an idle broadcast compares
		// against it.
		ensureCallLog(context);
		
        String action = intent.getAction();
        // For this ordered broadcast, getResultData holds the number being dialed as passed along
        // by earlier receivers.
        if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
        	// Store the outgoing number for later use
            outgoingNumber = getResultData();
            Log.d("RemotePhone", "ACTION_NEW_OUTGOING_CALL");
        } 
        else if (action.equals("android.intent.action.PHONE_STATE"))
        {
            Bundle bundle = intent.getExtras();
            String phone_state =  bundle.getString(TelephonyManager.EXTRA_STATE);
            // Stays -1 when the state is none of idle, off-hook or ringing, and is still passed to
            // onPhoneStateChanged.
            int serviceState = -1;
            String phoneNumber = null;

            if (phone_state.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
                Log.d("RemotePhone", "android.intent.action.PHONE_STATE: idle");
                // Reset outgoing number
                outgoingNumber = null;
                
                // Poll up to 25 times, 20ms apart, for the call log to be refreshed with a new call record.
                long tNow = System.currentTimeMillis();
                // tNow is advanced by a fixed 20 per pass rather than reread from the clock, so
                // time spent in each query is not counted and the real wait can exceed 500 ms.
                long tEnd = tNow + 500;
                while (tNow < tEnd){
                	try {
						Contact lastCallLogNew = ContactReader.getLastCall(context, CallLog.Calls.OUTGOING_TYPE);
						// Treated as unchanged when both entries are null, when the new one is
						// null, or when both have the same callLogId. A new entry with no baseline
						// counts as a change.
						if ((lastCallLog != null || lastCallLogNew == null) && (lastCallLog == null || lastCallLogNew == null || lastCallLogNew.callLogId == lastCallLog.callLogId)) { // call log has not changed
							Log.v("RemotePhone", "Sleep 20ms for last call log...");
							Thread.sleep(20);
						} else { // call log has changed, info are available.
							// The new entry becomes the baseline, so the next idle broadcast
							// compares against it.
							lastCallLog = lastCallLogNew;
							break; // while
						}
					} catch (InterruptedException e) {
						// An interrupt ends polling early; the idle state is still reported below.
						e.printStackTrace();
						break; // while
					}
                    tNow += 20;
                }
                serviceState = 0;
            }
            else if (phone_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            {
                Log.d("RemotePhone", "android.intent.action.PHONE_STATE: offhook");
                serviceState = 2;
                // Resetting and then rereading makes the baseline the newest outgoing entry as the
                // call begins, which is what idle later compares against.
                lastCallLog = null;
                ensureCallLog(context);
                // For an answered incoming call this is the incoming number, because ringing
                // copies it into outgoingNumber.
                phoneNumber = outgoingNumber;
            }
            else if (phone_state.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
                lastCallLog = null;
                ensureCallLog(context);
                phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                Log.d("RemotePhone", "android.intent.action.PHONE_STATE: ringing");
                // Copied so that a later off-hook and getOutgoingNumber both report the caller's
                // number.
                outgoingNumber = phoneNumber;
                serviceState = 1;
            }
            
            RemotePhone.onPhoneStateChanged(serviceState, phoneNumber);
        }
        else if (intent.getAction().equals("android.intent.action.PRECISE_CALL_STATE")) {
            
            // Log all extras.
        	Bundle callStateExtras = intent.getExtras();
            // Only logs each extra; nothing is forwarded to RemotePhone for this action.
            Set<String> callStateExtraKeys = callStateExtras.keySet();
            for (String key : callStateExtraKeys) {
            	Log.v("RemotePhone", "callStateExtra: key:" + key + " value: " + intent.getExtras().get(key));
            }
        }

        else if (intent.getAction().equals("android.bluetooth.headset.action.STATE_CHANGED")) {
            
        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	// -100 marks a state not mapped below; such broadcasts are dropped.
        	int serviceState = -100;
        	
        	int state = intent.getIntExtra("android.bluetooth.headset.extra.STATE", -100);
        	if (state == BluetoothHeadset.STATE_DISCONNECTED) {
        		serviceState = 0;
        	} else if (state == BluetoothHeadset.STATE_CONNECTING) {
	            serviceState = 1;
	        } else if (state == BluetoothHeadset.STATE_CONNECTED) {
	        	serviceState = 2;
	        }

        	if (serviceState != -100)
        		RemotePhone.onBluetoothHeadsetStateChanged(serviceState, device);
            
        } else if (intent.getAction().equals("android.bluetooth.headset.action.AUDIO_STATE_CHANGED")) {
        	int serviceState = -100;
        	// Legacy audio states: 0 = disconnected, 1 = connected
        	int audioState = intent.getIntExtra("android.bluetooth.headset.extra.AUDIO_STATE", -100);
        	if (audioState == 0) {
        		serviceState = 3;
        	} else if (audioState == 1) {
        		serviceState = 4;
        	}
        	if (serviceState != -100)
        		RemotePhone.onBluetoothHeadsetStateChanged(serviceState, null);
	    }  
		else if (intent.getAction().equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
	        
        	// Same mapping as the legacy headset action above, but the state is read from the
        	// profile extra.
        	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        	int serviceState = -100;
        	
        	int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -100);
        	if (state == BluetoothHeadset.STATE_DISCONNECTED) {
        		serviceState = 0;
        	} else if (state == BluetoothHeadset.STATE_CONNECTING) {
	            serviceState = 1;
	        } else if (state == BluetoothHeadset.STATE_CONNECTED) {
	        	serviceState = 2;
	        }

        	if (serviceState != -100)
        		RemotePhone.onBluetoothHeadsetStateChanged(serviceState, device);
	    }
		else if (intent.getAction().equals("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED")) {
        	// Profile audio states map to the same codes 3 and 4 as the legacy audio action, and
        	// audio broadcasts pass no device.
        	int serviceState = -100;
        	int audioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -100);
        	if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
        		serviceState = 3;
        	} else if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
        		serviceState = 4;
        	}
        	if (serviceState != -100)
        		RemotePhone.onBluetoothHeadsetStateChanged(serviceState, null);
        }

	}
	
	
}
