/*
 * Keeps process-wide counted holds on a partial wake lock, a Wi-Fi lock and a Wi-Fi multicast
 * lock, plus a timed screen wake lock. All of them are created on first use and guarded by one
 * shared monitor object. Each acquire must be paired with a release, and a release with no
 * outstanding acquire throws a RuntimeException. The Wi-Fi lock type follows a preference, and
 * refreshWifiLock swaps in a new lock while keeping its held state.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import java.util.Hashtable;
import java.util.Map;

public class LockManager {

	private static PowerManager.WakeLock wakeLock = null;
	private static int wakeCount = 0;
	private static PowerManager.WakeLock screenWakeLock = null;

	/**
	 * Acquiring the screen lock turns the screen on, and the lock lets go by itself after timeout
	 * milliseconds. It has no count and no release method here.
	 */
	public static void acquireScreenWakeLock(Context c, int timeout) {
		synchronized (lock) {
			if (screenWakeLock == null) {
				PowerManager pm = (PowerManager) c
						.getSystemService(Context.POWER_SERVICE);
				screenWakeLock = pm.newWakeLock(
						PowerManager.FULL_WAKE_LOCK |
								PowerManager.ACQUIRE_CAUSES_WAKEUP,
						"RemotePhoneScreenOnWakeLock");
			}
			screenWakeLock.acquire(timeout);
		}
	}

	public static void acquireWakeLock(Context c, String tag) {
		synchronized (lock) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) c
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"RemotePhoneWakeLock");
			}
			// The platform lock is acquired on every call, and wakeCount mirrors the number of
			// outstanding acquires, so each releaseWakeLock undoes exactly one.
			wakeLock.acquire();
			wakeCount++;
		}
	}

	public static void releaseWakeLock(String tag) {
		synchronized (lock) {
			// Checking the count first turns an unmatched release into an exception before the
			// platform lock is touched.
			if (wakeLock == null || wakeCount <= 0)
				throw new RuntimeException("RemotePhoneWakeLock not aquired");
			wakeLock.release();
			wakeCount--;
		}
	}

	private static WifiManager.WifiLock wifiLock = null;
	private static int wifiCount = 0;
	
	// Uses WIFI_MODE_FULL_HIGH_PERF when enabled in the preferences,
	// WIFI_MODE_FULL otherwise.
	private static WifiManager.WifiLock createWifiLock(Context c) {
		WifiManager manager = (WifiManager) c
				.getSystemService(Context.WIFI_SERVICE);
		int lockType;
		if (Preferences.isWifiHighPerformanceEnabled(c)) {
			lockType = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			Log.d("Remote_PhoneLockManager",
					"WifiLock create (lockType: WIFI_MODE_FULL_HIGH_PERF");
		} else {
			lockType = WifiManager.WIFI_MODE_FULL;
			Log.d("Remote_PhoneLockManager",
					"WifiLock create (lockType: WIFI_MODE_FULL)");
		}
		return manager.createWifiLock(lockType, "RemotePhoneWifiLock");
	}

	// Recreates an existing wifi lock with the current lock type and
	// acquires the new one again if the old one was held.
	public static void refreshWifiLock(Context c) {
		// Does nothing until the first acquireWifiLock has created a lock. When the count is
		// positive, the old lock is released and checked with isHeld, then replaced and acquired
		// again, so the count stays valid for the new lock.
		if (wifiLock != null) {
			if (wifiCount > 0) {
				if (!wifiLock.isHeld())
					throw new RuntimeException(
							"LockManager: wifiLock should be acquired here!");
				wifiLock.release();
				Log.d("Remote_PhoneLockManager", "WifiLock release");
				if (wifiLock.isHeld())
					throw new RuntimeException(
							"LockManager: wifiLock should be released here!");
			}
			wifiLock = createWifiLock(c);
			if (wifiCount > 0) {
				wifiLock.acquire();
				Log.d("Remote_PhoneLockManager", "WifiLock acquire");
			}
		}
	}

	public static void acquireWifiLock(Context c, String tag) {
		synchronized (lock) {
			if (wifiLock == null)
				wifiLock = createWifiLock(c);
			// Only the change from 0 to 1 acquires the platform lock; later callers only raise
			// wifiCount. Example: three acquires and two releases leave the count at 1 and the
			// lock held.
			if (wifiCount == 0) {
				wifiLock.acquire();
				Log.d("Remote_PhoneLockManager", "WifiLock acquire");
			}
			wifiCount++;
			Log.d("Remote_PhoneLockManager",
					"WifiLock aquired (" + wifiCount + ", " + wifiLock.isHeld() + "): " + tag);
			
			// tagCounts counts outstanding acquires per caller tag and is used only for the debug
			// log.
			if (!tagCounts.containsKey(tag))
				tagCounts.put(tag, 1);
			else
				tagCounts.put(tag, tagCounts.get(tag) + 1);
			for (Map.Entry<String, Integer> entry : tagCounts.entrySet())
				Log.d("Remote_PhoneLockManager", "WifiLock cnts: " + entry.getKey() + ": " + entry.getValue());
		}
	}

	private static Hashtable<String, Integer> tagCounts = new Hashtable<String, Integer>(); 

	public static void releaseWifiLock(String tag) {
		synchronized (lock) {
			if (wifiLock == null || wifiCount <= 0)
				throw new RuntimeException("RemotePhoneWifiLock not aquired");
			// Only the release that brings the count from 1 to 0 releases the platform lock.
			if (wifiCount == 1) {
				wifiLock.release();
				Log.d("Remote_PhoneLockManager", "WifiLock release");
			}
			wifiCount--;
			Log.d("Remote_PhoneLockManager",
					"WifiLock released (" + wifiCount + ", " + wifiLock.isHeld() + "): " + tag);
			
			// Decrements the per-tag count that is kept for logging.
			tagCounts.put(tag, tagCounts.get(tag) - 1);
			for (Map.Entry<String, Integer> entry : tagCounts.entrySet())
				Log.d("Remote_PhoneLockManager", "WifiLock cnts: " + entry.getKey() + ": " + entry.getValue());
		}
	}

	private static WifiManager.MulticastLock multicastLock = null;
	private static int multicastCount = 0;
	
	public static void acquireMulticastLock(Context c, String tag) {
		synchronized (lock) {
			if (multicastLock == null) {
				WifiManager manager = (WifiManager) c
						.getSystemService(Context.WIFI_SERVICE);
				multicastLock = manager
						.createMulticastLock("RemotePhoneWifiMulticastLock");
			}
			// As with the Wi-Fi lock, the platform multicast lock is acquired only when the count
			// goes from 0 to 1 and released only when it goes from 1 to 0.
			if (multicastCount == 0)
				multicastLock.acquire();
			multicastCount++;
			Log.d("Remote_PhoneLockManager",
					"WifiMulticastLock aquired (" + multicastCount + ", " + multicastLock.isHeld() + "): " + tag);
		} 
	}

	public static void releaseMulticastLock(String tag) {
		synchronized (lock) {
			if (multicastLock == null || multicastCount <= 0)
				throw new RuntimeException("RemotePhoneWifiMulticastLock not aquired");
			if (multicastCount == 1)
				multicastLock.release();
			multicastCount--;
			Log.d("Remote_PhoneLockManager",
					"WifiMulticastLock released (" + multicastCount + ", " + multicastLock.isHeld() + "): " + tag);
		}
	}	

	/**
	 * This is the shared monitor for every synchronized block above. It is created during class
	 * initialization, before any static method can run.
	 */
	private static Object lock = new Object();
}
