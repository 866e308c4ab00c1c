/*
 * Shows the app's settings screen and holds the static preference accessors that other parts of
 * the app call. One live instance is tracked in the static currentActivity, which onCreate and
 * onResume set and onPause clears. Static helpers that need UI use that instance when it exists;
 * otherwise they relaunch this activity with intent extras, and onResume turns those extras back
 * into dialogs. Shared-preference changes and ping results go through PreferenceHandler to the
 * thread that created it, where onPreferenceKeyChanged reacts to each key. Dialogs still open in
 * onDestroy are recorded as pending flags and reopened by the next onCreate, and the SMS counter
 * methods share smsLock.
 */
package talreTo.remotePhone;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Random;

/**
 * This activity is used to show and manage preferences.
 * In some cases it shows additional dialogs for user actions, especially for the WiFi password.
 */
public class Preferences extends PreferenceActivity {
	/**
	 * The emulation check runs once per process; the cached result ignores later changes to the
	 * system setting until the process restarts.
	 */
	private static boolean emulationChecked = false;
	private static boolean emulationMode = false;

	/**
	 * A value of 50065408L makes both updateTitle and updateServiceState skip the time-based
	 * expiry test. Any other value is read as milliseconds used out of a 15-day window, not as
	 * milliseconds remaining.
	 */
	static long licenceTimeLeft = 50065408L;
	/**
	 * The value 1001 triggers the invalid-licence dialog in updateServiceState, which then sets it
	 * to 200 so the dialog is shown only once.
	 */
	static long licenceState = 100L;
	static long licenceExpiry = 0;
	/**
	 * -1 means no device number is known. When the licence has not expired, -1 counts as a failed
	 * device number. Otherwise the number is appended to error codes as ".number".
	 */
	static long deviceNumber = -1;
	/**
	 * These four values are read by showLicenceDialog. The first condition that matches there
	 * decides which message is shown.
	 */
	static int licenceErrorCode = 0;
	static int licenceActivatedFlag = 0;
	static int networkErrorCode = 0;
	static int keyStatus = -1;
	static String serviceMessage = null;
	static int licenceMode = 0;
	static int expectedLicenceMode = 120;
	/**
	 * This is copied from licenceMode once, when the class loads. Later assignments to licenceMode
	 * do not reach it. For the T200 edition it must equal expectedLicenceMode before the licence
	 * checks apply.
	 */
	static long currentLicenceMode = licenceMode;

	/**
	 * Remembers the last connection state, so the notification-access prompt fires only when the
	 * state changes from disconnected to connected.
	 */
	private static boolean previousConnected = false;
	/**
	 * Stays true until the first onCreate in the process finishes. Only that first creation calls
	 * startStopService.
	 */
	private static boolean firstCreate = true;

	/**
	 * While this is true, handler message 3 keeps polling for notification-listener access.
	 * onCreate and onResume clear it, which ends the polling loop.
	 */
	private static boolean awaitingNotificationAccess = false;

	/**
	 * for receiving preference changed events.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		// Posts the key as message 2 instead of handling it here, so onPreferenceKeyChanged always
		// runs on the handler's thread. The null check covers changes that arrive before onCreate
		// has created the handler.
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (handler != null) {
				handler.sendMessage(handler.obtainMessage(2, key));
			}
		}
	};

	/**
	 * The dialog state is static so it survives recreation of the activity. onDestroy sets the
	 * pending flags, and onCreate reads them to reopen the dialogs.
	 */
	private static boolean wifiPwdWasWrong;
	private static AlertDialog wifiPwdDialog;
	private static String wifiPwdClientName;
	private static boolean pendingWifiPwdDialog;
	private static AlertDialog notificationDialog;
	private static boolean pendingNotificationDialog;
	private static boolean pendingPermissionDialog;
	private static AlertDialog permissionSettingsDialog;

	/**
	 * Used for the four-digit Wi-Fi password and the three-digit suffix of the phone name.
	 */
	private static Random random = new SecureRandom();

	/**
	 * Each activity runs at most one ping thread. updateWifiSummaries starts it and stopPingThread
	 * clears it.
	 */
	private PingThread pingThread;

	/**
	 * Non-null only between onCreate/onResume and onPause. Static helpers use it to decide whether
	 * they can show UI directly or must relaunch the activity.
	 */
	private static Preferences currentActivity;

	/**
	 * Guards every read-modify-write of the SMS counter, so a limit check and the increment that
	 * follows it cannot interleave with another caller.
	 */
	private static Object smsLock = new Object();

	/**
	 * Together with tapCount, this tracks the hidden three-tap gesture handled in
	 * showSendLogAfterTaps.
	 */
	private long lastTapTime;
	private int tapCount;

	/**
	 * When set, isWifiAllowed returns wifiOverrideValue instead of the stored allowWifiConnections
	 * preference.
	 */
	private static boolean wifiOverrideSet;
	private static boolean wifiOverrideValue;

	/**
	 * Returns true if the system setting named below exists, whatever its value.
	 */
	static boolean isEmulationMode(Context context) {
		if (emulationChecked == false) {
			emulationChecked = true;
			if (Settings.System.getString(context.getContentResolver(), "RemotePhoneEmulationMode") != null) {
				emulationMode = true;
			} else {
				emulationMode = false;
			}
		}

		return emulationMode;
	}

	/**
	 * True only while an instance is between onCreate/onResume and onPause.
	 */
	public static boolean isActive() {
		return currentActivity != null;
	}

	/**
	 * Builds the window title from the app label. For the T100 edition, or for T200 when the
	 * licence mode matches, it appends a day count or "(expired)".
	 */
	private void updateTitle(Context context) {
		CharSequence appName = context.getText(talreTo.callLog.Resources.String.RemoteTelephoneControllerLabel);
		StringBuilder sb = new StringBuilder(appName);

		if ("T100".equals(context.getText(talreTo.callLog.Resources.String.app_info)) ||
						("T200".equals(context.getText(talreTo.callLog.Resources.String.app_info)) && currentLicenceMode == expectedLicenceMode)) {
			// The sentinel value leaves the plain app label as the title.
			if (licenceTimeLeft != 50065408L) {
				// add time left to the license
				double tmp = licenceTimeLeft;

				// Converts milliseconds used into whole days left of 15, rounded. Example:
				// 432,000,000 ms is 5 days, so 15 - 5 = 10 and the title shows "(10 days left)". A
				// value of 14.6 days rounds 0.4 to 0, giving "(0 days left)".
				Long days = Math.round((15 - (tmp / (24 /*h*/ * 60 /*min*/ * 60 /*sec*/ * 1000))));
				// 1296000000 ms is 15 × 24 × 60 × 60 × 1000, the full window. Reaching it counts
				// as expired even when rounding would still give a non-negative day count.
				if (days < 0 || licenceTimeLeft >= 1296000000L) {
					sb.append("  (expired)");
				} else {
					sb.append("  (");
					sb.append(Long.toString(days));
					// Uses the singular word only for exactly 1. Zero and every other count take
					// the plural.
					if (days != 1) {
						sb.append(" days left)");					
					} else {
						sb.append(" day left)");
					}
				}
			}
		}

		setTitle(sb.toString());
	}

	/**
	 * update the info shown in some predefined preferences.
	 */
	public static void updateWifiSummaries(Context context) {
		// Does nothing while no preferences screen is active. This also keeps the ping thread from
		// being started in the background.
		if (currentActivity != null) {
			InetAddress add = NetworkUtils.getLocalIpAddress(context);
			boolean apActive = NetworkUtils.isWifiApActive(context);

			String summary;

			// Without an access point and without a local address, only the password can be shown.
			// getWifiPassword may generate and store a new password on this first use.
			if (apActive == false && add == null) {
				summary = context.getString(talreTo.callLog.Resources.String.preferencesWiFiAccessDataNotAvailable);
				summary = summary.replace("{0}", getWifiPassword(context));
				
			} else {
				String address;

				// In access-point mode the device may have no address of its own, so a fixed
				// placeholder text replaces the IP address.
				if (add != null) {
					address = add.getHostAddress();
				} else {
					address = context.getString(talreTo.callLog.Resources.String.preferencesWiFiAddressUnavailableInAP);
				}

				summary = context.getString(talreTo.callLog.Resources.String.preferencesWiFiAccessDataAvailable);
				summary = summary.replace("{0}", address);
				summary = summary.replace("{1}", getWifiPassword(context));
			}

			Preference dummyWifiInfo = currentActivity.findPreference("dummyWifiInfo");
			dummyWifiInfo.setSummary(summary);


			// getWifiPhoneName generates and stores a name the first time it is called, so the
			// summary is never empty.
			String wifiPhoneName = getWifiPhoneName(context);
			Preference wifiPhoneNamePref = currentActivity.findPreference("wifiPhoneName");
			wifiPhoneNamePref.setSummary(wifiPhoneName);


			InetAddress gatewayAddress =  NetworkUtils.getGatewayAddress(context);

			// Pings run only in client Wi-Fi mode with a known gateway. An existing thread keeps
			// pinging its original gateway even if the gateway changes later. Any other state
			// stops the thread and resets the shown response time.
			if (apActive == false && add != null && gatewayAddress != null) {
				if (currentActivity.pingThread == null) {
					currentActivity.pingThread = currentActivity.new PingThread(gatewayAddress);
					currentActivity.pingThread.start();
				}
			} else {
				if (currentActivity.pingThread != null) {
					currentActivity.stopPingThread();
				}
			}
		}
	}

	/**
	 * Interrupts the thread, forgets it and shows the "not available" response time. Calling it
	 * when no thread runs is a no-op.
	 */
	private void stopPingThread() {
		if (pingThread != null) {
			pingThread.stop();
			pingThread = null;
			showWifiResponseTime(-1);
		}
	}

	/**
	 * update the state of the service checkbox
	 */
	public static void updateServiceState(final Context context) {
		// The status is fetched even when no activity is shown, because the dialog dismissal and
		// the licence evaluation below also work without one.
		MessageItem messageItem = RemotePhone.getServiceStatus(context);

		if (currentActivity != null) {
			CheckBoxPreference statusPref = (CheckBoxPreference) currentActivity.findPreference("dummyStartService");
			statusPref.setChecked(messageItem.serviceRunning);
			statusPref.setSummary(messageItem.subtitle);
			currentActivity.updateTitle(context);
		}

		// Once the service has stopped or a client is connected, the password prompt is no longer
		// needed, so it is closed.
		if (messageItem.serviceRunning == false || messageItem.connected == true) {
			dismissWifiPwdDialog();
		}

		// Runs only on the change from disconnected to connected. Repeated connected updates do
		// not reopen the prompt.
		if (messageItem.connected == true && previousConnected != messageItem.connected) {
			if (TelephonyCallHelper.isNotificationAccessNeeded(context) &&
							TelephonyCallHelper.isNotificationListenerAccessEnabled(context) == false) {
				showNotificationListenerDialog(context);
			}
		}
		previousConnected = messageItem.connected;

		// The licence is evaluated once per pending check, and only after the service has stopped.
		// The flag is cleared first and set again only when no activity can show the result.
		if (!messageItem.serviceRunning && RemotePhone.licenceCheckPending) {
			RemotePhone.licenceCheckPending = false;

			CharSequence levelText = context.getText(talreTo.callLog.Resources.String.app_info);

			boolean licenceExpired;
			// Not expired means the time used is within 15 days and the current time has not
			// passed RemotePhone.licenceValidUntil, or the time field still holds the sentinel.
			// Example: 10 days used but validity already past gives expired = true.
			if ((licenceTimeLeft <= 1296000000L && System.currentTimeMillis() <= RemotePhone.licenceValidUntil) ||
							(licenceTimeLeft == 50065408L)) {
				licenceExpired = false;
			} else {
				licenceExpired = true;
			}

			boolean failedDeviceNumber;
			// An unknown device number on a licence that has not expired is treated as a failure.
			// Such cases skip the expiry dialogs and go to the licenceState check.
			if (licenceExpired == false && deviceNumber == -1) {
				failedDeviceNumber = true;
			} else {
				failedDeviceNumber = false;
			}

			// The expiry handling applies only to the T100 edition, or to T200 with a matching
			// licence mode, and in both cases only when the device number did not fail.
			if (("T100".equals(levelText) && !failedDeviceNumber) ||
							("T200".equals(levelText) && currentLicenceMode == expectedLicenceMode && !failedDeviceNumber)) {
				if (licenceExpired == true) {
					Log.d("RemotePhone", "DeviceNumber: " + deviceNumber);

					if (currentActivity != null) {
						CheckBoxPreference statusPref;

						// Both auto-start boxes are unchecked on expiry. setChecked also writes
						// the stored value, so the preference listener reacts as if the user had
						// changed them. Boxes removed in onCreate return null and are skipped.
						statusPref = (CheckBoxPreference) currentActivity.findPreference("autoStartServiceWithDevice");
						if (statusPref != null) {
							statusPref.setChecked(false);
						}

						statusPref = (CheckBoxPreference) currentActivity.findPreference("autoStartServiceWithBluetooth");
						if (statusPref != null) {
							statusPref.setChecked(false);
						}

						// T200 shows a non-cancelable notice whose Ok opens the key-licence
						// screen. Other editions get the store dialog.
						if ("T200".equals(levelText)) {
							AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(currentActivity);

							dialogbuilder.setMessage(context.getString(talreTo.callLog.Resources.String.preferencesLKLicExpired));

							dialogbuilder.setCancelable(false);

							dialogbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(context, ShowKeyLicenceState.class);
									Preferences.currentActivity.startActivity(intent);
								}
							});

							AlertDialog alert = dialogbuilder.create();
							alert.show();
							
						} else {
							currentActivity.showGooglePlayDialog(talreTo.callLog.Resources.String.preferencesLicExpiredTitle, talreTo.callLog.Resources.String.preferencesLicExpired);
						}
					} else {
						// With no screen to show the dialog, the check is set pending again and
						// the activity is launched. Its onCreate calls updateServiceState, which
						// repeats this evaluation with a screen available.
						RemotePhone.licenceCheckPending = true;

						Intent intent = new Intent();
						intent.setClass(context.getApplicationContext(), Preferences.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.getApplicationContext().startActivity(intent);
					}
				}
			} else if (licenceState == 1001L) {
				Log.d("RemotePhone", "DeviceNumber: " + deviceNumber);

				if (currentActivity != null) {
					// Resetting the state here makes the invalid-licence dialog appear only once
					// per time it is marked invalid.
					licenceState = 200L;

					if ("T200".equals(levelText)) {
						showLicenceDialog(currentActivity, false);
					} else {
						AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(currentActivity);

						// The code shows the error code and, when known, the device number after a
						// dot. Example: error 7 with device 42 shows "(Code 7.42)", and device -1
						// shows "(Code 7)".
						String errorCode = Integer.toString(licenceErrorCode);
						if (deviceNumber != -1) {
							errorCode += "." + Long.toString(deviceNumber);
						}
						dialogbuilder.setMessage(context.getString(talreTo.callLog.Resources.String.preferencesLicNotValid) + " (Code " + errorCode+ ")");
						dialogbuilder.setCancelable(false);
						dialogbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						AlertDialog alert = dialogbuilder.create();
						alert.show();
					}
				} else {
					RemotePhone.licenceCheckPending = true;

					Intent intent = new Intent();
					intent.setClass(context.getApplicationContext(), Preferences.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);
				}
			}
		}
	}

	/**
	 * The branches are tested in order and the first match wins. Only keyStatus 2 keeps the
	 * Transfer button. giveTransferOption false together with an activated flag of 1 takes
	 * priority over every other case.
	 */
	static void showLicenceDialog(Context context, boolean giveTransferOption) {
		boolean showKeyButton = true;

		AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(context);

		String result;
		if (!giveTransferOption && licenceActivatedFlag == 1) {
			result = context.getString(talreTo.callLog.Resources.String.preferencesLKActivatedButNotAllowed);
			showKeyButton = false;
		} else if (networkErrorCode != 0) {
			result = context.getString(talreTo.callLog.Resources.String.preferencesLKNoNetwork);
			showKeyButton = false;
		} else if (keyStatus == 1) {
			result = context.getString(talreTo.callLog.Resources.String.preferencesLKKeyNotValid);
			showKeyButton = false;
		} else if (keyStatus == 2) {
			result = context.getString(talreTo.callLog.Resources.String.preferencesLKMaximumDevicesForKey);
		} else if (keyStatus == 3) {
			result = context.getString(talreTo.callLog.Resources.String.preferencesLKLicenceTransferFailed);
			showKeyButton = false;
		} else {
			result = context.getString(talreTo.callLog.Resources.String.preferencesLKError);
			showKeyButton = false;
		}

		String errorCode = Integer.toString(licenceErrorCode);
		if (deviceNumber != -1) {
			errorCode += "." + Long.toString(deviceNumber);
		}
		dialogbuilder.setMessage(result + " (Code " + errorCode + ")");
		
		dialogbuilder.setCancelable(false);

		if (showKeyButton == false) {
			dialogbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		} else {
			dialogbuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});

			// Transfer asks for confirmation first. In that dialog the positive button is "No" and
			// the negative button is "Yes", and only "Yes" calls RemotePhone.changeLicence.
			dialogbuilder.setNegativeButton("Transfer", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(context);

					dialogbuilder.setMessage(talreTo.callLog.Resources.String.preferencesLKLicenceTransferWarning);

					dialogbuilder.setCancelable(false);

					dialogbuilder.setPositiveButton("No", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					dialogbuilder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							RemotePhone.changeLicence(context, null, com.android.vending.licensing.e.a_2.ActivateWithAllowedAutoLicenceTransfer);
						}
					});

					AlertDialog alert = dialogbuilder.create();
					alert.show();
				}
			});
		}

		AlertDialog alert = dialogbuilder.create();
		alert.show();
	}

	/**
	 * enable / disable the sms preferences depending on the sms usage.
	 */
	private void updateSmsPreferences(Context context) {
		Preference smsMaxEntry = findPreference("maximumSMSCount");
		smsMaxEntry.setEnabled(isSmsEnabled(context));

		Preference smsActualEntry = findPreference("actualSMSCount");
		smsActualEntry.setEnabled(isSmsEnabled(context));

		Preference smsResetEntry = findPreference("dummyResetActualSMSCounter");
		smsResetEntry.setEnabled(isSmsEnabled(context));
	}

	/**
	 * Reading the actual count can reset it at a month change, so the summary already shows the
	 * new month's value.
	 */
	public static void updateSmsSummary(Context context) {
		if (currentActivity != null) {
			int maxEntryValue = getMaxSmsCount(context);
			int actualEntryValue = getActualSmsCount(context);

			Preference smsMaxEntry = currentActivity.findPreference("maximumSMSCount");

			String maxSummary = "Maximum allowed number of sent SMS per month: " + maxEntryValue;
			smsMaxEntry.setSummary(maxSummary);

			Preference smsActualEntry = currentActivity.findPreference("actualSMSCount");

			String actualSummary = "Actual number of sent SMS: " + actualEntryValue;
			smsActualEntry.setSummary(actualSummary);
		}
	}

	/**
	 * A null activity is ignored. If no store app handles the store intent, the store page is
	 * opened in a browser instead.
	 */
	private static void openMarket(Preferences preferences) {
		if (preferences != null) {
			try {
				preferences.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=talreTo.remotePhone")));
			} catch (ActivityNotFoundException e) {
				// no market app, open the store page in a browser
				preferences.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=talreTo.remotePhone")));
			}
		}
	}

	/**
	 * Opens the extended-features information page with a plain view intent.
	 */
	private void openExtendedFeaturesInfo() {
		startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://www.app-vendor.example/extendedfeaturesinfo.php")));
	}

	/**
	 * create the preferences view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each new instance gets a handler before any update can post to it. The ping thread and
		// the preference listener both send their messages through it.
		if (handler == null) {
			handler = new PreferenceHandler();
		}

		Log.d("RemotePhone", "Preferences.onCreate: " + System.currentTimeMillis());

		// Set before the update calls below, because they do nothing, or do less, while
		// currentActivity is null.
		currentActivity = this;
		awaitingNotificationAccess = false;

		super.onCreate(savedInstanceState);

		// Makes sure a phone name is generated and stored before the screen and its summaries are
		// built.
		getWifiPhoneName(getApplicationContext());
		updateTitle(getApplicationContext());

		// The preference tree must be loaded before the update calls, because they look up
		// preferences by key.
		addPreferencesFromResource(talreTo.callLog.Resources.Xml.preferences);

		updateServiceState(getApplication());

		updateWifiSummaries(getApplication());

		updateSmsPreferences(getApplication());
		updateSmsSummary(getApplication());

		
		
		// Only the first creation in a process aligns the service with the stored settings.
		// Recreations, such as after a rotation, skip this step.
		if (firstCreate) {
			RemotePhone.startStopService(getApplicationContext());
		}

		Preference startPref = findPreference("dummyStartService");
		startPref.setOnPreferenceChangeListener(new android.preference.Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference, Object newValue) {

						// Starting waits for permissions. If askForPermissions must wait, the
						// service is started later from onRequestPermissionsResult or
						// onActivityResult, once every permission group is granted.
						if ((Boolean) newValue == true) {
							boolean continueProcess;
							continueProcess = askForPermissions(getApplicationContext());
							if (continueProcess) {
								RemotePhone.startRemotePhone(getApplicationContext());
							} else {
								Log.d("RemotePhone", "statusPref.onPreferenceChange: askForPermissions returning false -> service is not started");
							}
						} else {
							RemotePhone.stopRemotePhone(getApplicationContext());
						}

						// keep the checkbox unchanged, it is updated when the service state changes
						return false;
					}
				}
		);

		findPreference("dummyClientInstallation").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				android.content.Intent intent = new android.content.Intent(Preferences.this.getBaseContext(), ClientInstallation.class);
				startActivity(intent);
				return true;
			}
		});

		findPreference("dummyKeyLicence").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				android.content.Intent intent = new android.content.Intent(Preferences.this.getBaseContext(), ShowKeyLicenceState.class);
				startActivity(intent);
				return true;
			}
		});

		findPreference("dummyGoToTheMarket").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (currentActivity != null) {
					showGooglePlayDialog(talreTo.callLog.Resources.String.preferencesFullDownloadTitle, talreTo.callLog.Resources.String.preferencesFullDownload);
				}
				return true;
			}
		});

		Preference signalOnConnect = findPreference("signalOnConnect");
		Preference preferencesNotifySettingsButton = findPreference("dummyShowNotificationSettings");
		preferencesNotifySettingsButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (currentActivity != null) {
					openNotificationSettings();
				}
				return true;
			}
		});

		// Builds the about dialog from a layout. If the package lookup fails, the version stays an
		// empty string and the app name ends with a space.
		findPreference("dummyInfo").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				if (Preferences.currentActivity != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Preferences.currentActivity);
					builder.setPositiveButton("OK", null);
					AlertDialog dialog = builder.create();
					LayoutInflater inflater = (LayoutInflater) Preferences.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View view = inflater.inflate(talreTo.callLog.Resources.Layout.about, null);
					TextView aboutAppName = (TextView) view.findViewById(talreTo.callLog.Resources.Id.aboutAppNameWithVersionTextView);
					String version = "";
					try {
						version = Preferences.this.getPackageManager().getPackageInfo(Preferences.this.getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}

					aboutAppName.setText(aboutAppName.getText() + " " + version);
					TextView tv = (TextView) view.findViewById(talreTo.callLog.Resources.Id.aboutHomeLink);
					tv.setMovementMethod(LinkMovementMethod.getInstance());
					tv = (TextView) view.findViewById(talreTo.callLog.Resources.Id.aboutFAQsLink);
					tv.setMovementMethod(LinkMovementMethod.getInstance());

					dialog.setView(view);
					dialog.show();
				}
				return true;
			}
		});

		// Edition gating: only T100 keeps the store category and only T200 keeps the key-licence
		// category. Any other value removes both.
		if (!"T100".equals(getApplicationContext().getText(talreTo.callLog.Resources.String.app_info))) {
			Preference categoryGoToTheMarket = findPreference("categoryGoToTheMarket");
			if (categoryGoToTheMarket != null) {
				getPreferenceScreen().removePreference(categoryGoToTheMarket);
			}
		}
		if (!"T200".equals(getApplicationContext().getText(talreTo.callLog.Resources.String.app_info))) {
			Preference categoryShowKeyLicence = findPreference("categoryShowKeyLicence");
			if (categoryShowKeyLicence != null) {
				getPreferenceScreen().removePreference(categoryShowKeyLicence);
			}
		}

		Preference wifiPwdPreference = findPreference("dummyWifiPwd");
		wifiPwdPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				generateWifiPassword(Preferences.this.getBaseContext());
				return true;
			}
		});

		Preference autoStartServiceWithBluetooth = findPreference("autoStartServiceWithBluetooth");
		Preference autoStartServiceWithDevice = findPreference("autoStartServiceWithDevice");
		PreferenceCategory categoryService = (PreferenceCategory)findPreference("categoryService");
		// Android 7 and later keep the device auto-start option, and earlier versions keep the
		// Bluetooth one. This matches how isAutoStartWithDevice and isAutoStartWithBluetooth are
		// gated.
		if(!isBeforeAndroid7()) {
			categoryService.removePreference(autoStartServiceWithBluetooth);
		} else {
			categoryService.removePreference(autoStartServiceWithDevice);
		}

		// Android 8 and later replace signalOnConnect with a button that opens the app's
		// notification settings.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			categoryService.removePreference(signalOnConnect);
		else
			categoryService.removePreference(preferencesNotifySettingsButton);

		Preference resetSMSCounter = findPreference("dummyResetActualSMSCounter");
		resetSMSCounter.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				resetSmsCounter(getBaseContext());

				return true;
			}
		});

		Preference showSMSCount = findPreference("actualSMSCount");
		showSMSCount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// A hidden gesture: three taps on the SMS count open the log sender.
				showSendLogAfterTaps();

				return true;
			}
		});

		// The high-performance Wi-Fi option stays visible but is disabled where
		// isHighPerformanceSupported is false.
		Preference useWifiHighPerformance = currentActivity.findPreference("useWifiHightPerformanceMode");
		useWifiHighPerformance.setEnabled(isHighPerformanceSupported());

		// Reopens a password dialog that was open when the previous instance was destroyed. It
		// uses the saved client name and wrong-password flag.
		if (pendingWifiPwdDialog) {
			pendingWifiPwdDialog = false;
			showWifiPwdDialog(getApplicationContext(), wifiPwdClientName, wifiPwdWasWrong);
		}

		Preference categoryExperimental = findPreference("categoryExperimental");

		// The experimental category is kept only if either extended call API exists. If the API
		// exists but neither can be used, the checkbox is also unchecked and disabled.
		if ((TelephonyCallHelper.hasLollipopApi() == false) && (TelephonyCallHelper.hasLollipopExApi() == false)) {
			getPreferenceScreen().removePreference(categoryExperimental);
		} else {
			CheckBoxPreference enableExtendedAPI = (CheckBoxPreference) findPreference("enableAPIEx");
			if ((TelephonyCallHelper.canUseLollipopApi(this) == false) && (TelephonyCallHelper.canUseLollipopExApi(this) == false)) {
				enableExtendedAPI.setEnabled(false);
				enableExtendedAPI.setChecked(false);
			}
			// The summary's {0} is replaced with a text that reports whether the phone-state
			// modification permission is granted.
			String summary = getString(talreTo.callLog.Resources.String.preferencesAPIExSummary);

			if (TelephonyCallHelper.hasModifyPhoneStatePermission(this)) {
				summary = summary.replace("{0}", getString(talreTo.callLog.Resources.String.preferencesAPIExPermissionsAvailable));
			} else {
				summary = summary.replace("{0}", getString(talreTo.callLog.Resources.String.preferencesAPIExPermissionsNotAvailable));
			}

			enableExtendedAPI.setSummary(summary);

			Preference extendedAPIInfoLink = findPreference("dummyGoToAPIExInfo");
			extendedAPIInfoLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					if (currentActivity != null) {
						currentActivity.openExtendedFeaturesInfo();
					}
					return true;
				}
			});

		}

		// The second check of isNotificationAccessNeeded is redundant. What matters is that a
		// pending dialog is shown only while access is still missing.
		if (TelephonyCallHelper.isNotificationAccessNeeded(this) && pendingNotificationDialog) {
			if (TelephonyCallHelper.isNotificationAccessNeeded(this) &&
							TelephonyCallHelper.isNotificationListenerAccessEnabled(this) == false) {
				showNotificationListenerDialog(this);
			}
		}

		// Reopens the permission settings dialog that was open when the previous instance was
		// destroyed.
		if (pendingPermissionDialog) {
			showPermissionSettingsDialog();
		}

		// Cleared last, so the startStopService call above happens only on the process's first
		// screen.
		firstCreate = false;

		Log.d("RemotePhone", "Preferences.onCreate finished: " + System.currentTimeMillis());
	}

	/**
	 * Returns true only when nothing has to be waited for. The notification-access prompt is shown
	 * only after every runtime permission group is already granted.
	 */
	static public boolean askForPermissions(Context context) {
		boolean continueProcess; // will NOT be true if it explicitly has to wait for permissions
		continueProcess = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Start asking for the permissions. If we don't have them, return will be false
			continueProcess = askForNextPermissions(context, 1000);
		}

		if (continueProcess && TelephonyCallHelper.isNotificationAccessNeeded(context) &&
						TelephonyCallHelper.isNotificationListenerAccessEnabled(context) == false) {
			showNotificationListenerDialog(context);
		}
		return continueProcess;
	}

	/**
	 * The request code names the next group to check: 1000 phone, 1001 contacts, 1002 SMS. Any
	 * other code, such as 1003 after SMS, ends the chain with true. Example: starting at 1000 with
	 * phone granted continues with 1001.
	 */
	static private boolean askForNextPermissions(Context context, int currentRequestCode) {
		boolean continueProcess = true;

		Log.d("RemotePhone", "askForNextPermissions: requestCode: " + currentRequestCode);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			switch (currentRequestCode) {
				case 1000:
					// Android 8 and later add the permission for answering calls to the phone
					// group.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						continueProcess = askForPermission(context,
										"Phone", new String[]{"android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE", "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.ANSWER_PHONE_CALLS", "android.permission.READ_CALL_LOG"}, currentRequestCode + 1);
					} else {
						continueProcess = askForPermission(context,
										"Phone", new String[]{"android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE", "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.READ_CALL_LOG"}, currentRequestCode + 1);
					}
					break;
				case 1001:
					continueProcess = askForPermission(context,
									"Contacts", new String[]{"android.permission.READ_CONTACTS"}, currentRequestCode + 1);
					break;
				case 1002:
					continueProcess = askForPermission(context,
									"SMS", new String[]{"android.permission.SEND_SMS", "android.permission.RECEIVE_SMS",
													"android.permission.READ_SMS", "android.permission.WRITE_SMS"}, currentRequestCode + 1);
					break;
			}
		}
		return continueProcess;
	}

	/**
	 * Checks each permission in order and stops at the first one that is denied. Then it requests
	 * the whole group, using the code of the next step. While the settings dialog is showing, no
	 * new request is made.
	 */
	static private boolean askForPermission(Context context, String permissionsName, String[] permissions, Integer currentRequestCode) {
		boolean continueProcess = true;
		boolean permissionsDenied = false;

		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
				Log.d("RemotePhone", "askForPermission: permission " + permission + " not granted for permissions: " + permissionsName);
				permissionsDenied = true;
				break;
			}
		}

		if (permissionsDenied) {
			continueProcess = false;

			if (permissionSettingsDialog != null && permissionSettingsDialog.isShowing()) {
				Log.d("RemotePhone", "askForPermission: lastPermissionsSettingsNeededAlertDialog is still showing...");
			} else {
				Preferences preferences = null;
				if (context instanceof Preferences) {
					preferences = (Preferences) context;
				}
				if (preferences == null) {
					preferences = currentActivity;
				}
				// Without an activity to host the system request, the activity is launched with an
				// extra. onResume then restarts the chain from the first group.
				if (preferences == null) {
					Intent intent = new Intent();
					intent.setClass(context.getApplicationContext(), Preferences.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("askForPermissions", true);
					context.getApplicationContext().startActivity(intent);
				} else {
					// The request code already points to the following group, so
					// onRequestPermissionsResult continues the chain from there.
					ActivityCompat.requestPermissions(preferences, permissions, currentRequestCode.intValue());
				}
			}
		} else {
			Log.d("RemotePhone", "askForPermission: all permissions for " + permissionsName+ " are granted");

			// The code passed in was already advanced by the caller, so this moves straight on to
			// the next group.
			continueProcess = askForNextPermissions(context,currentRequestCode.intValue());
		}

		return continueProcess;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1000 is the result code that the settings dialog's startActivityForResult uses.
		// Returning from app settings restarts the whole permission chain.
		if (requestCode == 1000) {
			Log.d("RemotePhone", "onActivityResult: returning from app settings for permissions...");
			boolean continueProcess;
			continueProcess = askForPermissions(this);
			if (continueProcess) {
				Log.d("RemotePhone", "onActivityResult: startStopService after permissions were granted!");
				RemotePhone.startStopService(this);
			}
		}
	}


	/**
	 * The pending flag is cleared first, so this dialog is reopened at most once per destruction.
	 * A dialog that is still showing prevents a duplicate.
	 */
	private void showPermissionSettingsDialog() {
		pendingPermissionDialog = false;

		if (permissionSettingsDialog != null && permissionSettingsDialog.isShowing()) {
			Log.d("RemotePhone", "onRequestPermissionsResult: lastPermissionsSettingsNeededAlertDialog is already opened!");
		} else {
			AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
			AlertDialog dialog = dialogbuilder.create();
			dialog.setTitle(this.getText(talreTo.callLog.Resources.String.preferencesPermissionNeeded));
			String message = this.getText(talreTo.callLog.Resources.String.preferencesPermissionNeededFromSettingsScreen).toString();
			message = message.replace("{0}", "Phone, Contacts and SMS");
			dialog.setMessage(message);

			dialog.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// show the app details settings
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// Opens this app's details page, and the result comes back to onActivityResult
					// with code 1000.
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					intent.setData(uri);
					startActivityForResult(intent, 1000);
				}
			});

			permissionSettingsDialog = dialog;
			dialog.show();
		}
	}

	private void dismissPermissionSettingsDialog() {
		if (permissionSettingsDialog != null && permissionSettingsDialog.isShowing()) {
			permissionSettingsDialog.dismiss();
			permissionSettingsDialog = null;
		}
	}

	/**
	 * An empty result array, as for a cancelled request, is ignored. The loop finds the first
	 * entry that is not granted. Example: [GRANTED, DENIED] gives denied = 1, so permissions[1] is
	 * checked.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean continueProcess;

		if (grantResults.length > 0) {
			int denied = 0;
			while (denied < grantResults.length && grantResults[denied] == PackageManager.PERMISSION_GRANTED)
				denied++;
			if (denied == grantResults.length) {
				// requestCode is the next group's code, so the chain resumes after the groups
				// already granted.
				continueProcess = askForNextPermissions(this, requestCode);
				if (continueProcess) {
					Log.d("RemotePhone", "onRequestPermissionsResult: startStopService after permissions were granted!");
					RemotePhone.startStopService(this);
				}
			} else {
				Log.d("RemotePhone", "onRequestPermissionsResult: askForPermissions again after permission was not granted");

				// If the system will still ask, the chain restarts from the beginning. Otherwise
				// the user is sent to app settings, because another request would not show a
				// prompt.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[denied])) {
					Log.d("RemotePhone", "onRequestPermissionsResult: asking for permissions: "+permissions[denied]);

					askForPermissions(this);
				} else {
					Log.d("RemotePhone", "onRequestPermissionsResult: asking for permissions not possible -> starting app settings screen to get permissions: "+permissions[denied]);

					showPermissionSettingsDialog();
				}
			}
		}
	}


	/**
	 * Opens the system notification settings page for this package.
	 */
	private void openNotificationSettings() {
		Intent i = new Intent();
		i.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
		i.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
		startActivity(i);
	}

	/**
	 * Converts dp to pixels and rounds half up. Example: 15 dp at density 1.5 gives 22.5 + 0.5 =
	 * 23 pixels.
	 */
	private static int scaleToPixels(double dp, double density){
		return (int) (dp*density + 0.5);
	}

	/**
	 * The message resource must contain the searched phrase, because setSpan is given the index
	 * returned by indexOf. The span makes that phrase open the store, just as the positive button
	 * does.
	 */
	private void showGooglePlayDialog(int titleId, int message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		float density = getResources().getDisplayMetrics().density;

		TextView view = new TextView(this);
		view.setTextSize(17);
		view.setPadding(scaleToPixels(15.0, density), scaleToPixels(20.0, density), scaleToPixels(15.0, density), scaleToPixels(20.0, density));
		CharSequence sequence = getText(message);
		view.setText(sequence, TextView.BufferType.SPANNABLE);
		view.setMovementMethod(LinkMovementMethod.getInstance());
		Spannable spannable = (Spannable) view.getText();
		int messageIndex = sequence.toString().indexOf("Goole Play app");

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				openMarket(Preferences.this);
			}
		};

		spannable.setSpan(clickableSpan, messageIndex, messageIndex + "Goole Play app".length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		builder.setIcon(talreTo.callLog.Resources.Drawable.icon);
		builder.setTitle(titleId);
		builder.setView(view);
		builder.setCancelable(false);
		builder.setPositiveButton("Google Play app", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				openMarket(Preferences.this);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}

	/**
	 * The five-second window counts from the first tap of a series, because lastTapTime changes
	 * only on a reset or on a trigger. Example: taps at 0, 1 and 2 s open the log, but taps at 0,
	 * 4 and 6 s restart the count at the third tap.
	 */
	private void showSendLogAfterTaps() {
		long now = System.currentTimeMillis();
		if (now - lastTapTime > 5000) {
			lastTapTime = now;
			tapCount = 1;
		}else {
			tapCount++;
			if (tapCount == 3) {
				lastTapTime = now;
				tapCount = 0;
				Intent intent = new Intent(getBaseContext(), SendLog.class);
				startActivity(intent);
			}
		}
	}

	private static boolean isHighPerformanceSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Dialogs belong to the window being destroyed. They are closed here and flagged so that the
	 * next onCreate reopens them.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (wifiPwdDialog != null && wifiPwdDialog.isShowing()) {
			dismissWifiPwdDialog();
			pendingWifiPwdDialog = true;
		}
		if (notificationDialog != null && notificationDialog.isShowing()) {
			dismissNotificationDialog();
			pendingNotificationDialog = true;
		}
		if (permissionSettingsDialog != null && permissionSettingsDialog.isShowing()) {
			dismissPermissionSettingsDialog();
			pendingPermissionDialog = true;
		}
	}

	/**
	 * Clearing currentActivity makes the static helpers relaunch the screen instead of drawing on
	 * a paused one. Stopping the thread ends the pings while the screen is not visible.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
		stopPingThread();

		currentActivity = null;
	}

	/**
	 * Stores the new intent, so onResume reads the extras of the newest launch and not those of
	 * the first one.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	/**
	 * Each recognised extra clears the intent before it is handled, so a later resume does not
	 * show the same dialog again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		currentActivity = this;
		awaitingNotificationAccess = false;

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(preferenceListener);
		updateServiceState(getApplication());
		showWifiResponseTime(-1);
		updateWifiSummaries(getApplication());
		syncAutoStartCheckboxes(getApplication());
		updateSmsSummary(getApplication());

		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("showWifiPwd")) {
					setIntent(null);
					showWifiPwdDialog(this, bundle.getString("wifiClientName"), bundle.getBoolean("wifiPwdWasWrong"));
				}
				if (bundle.containsKey("showNeedBindNotificationListenerServicePermission")) {
					setIntent(null);
					showNotificationListenerDialog(this);
				}
				if (bundle.containsKey("askForPermissions")) {
					setIntent(null);
					askForPermissions(this);
				}
			}
		}
	}

	/**
	 * The stored auto-start values can be changed outside this screen, so the checkboxes are
	 * reloaded with the same default of true. Options removed in onCreate return null and are
	 * skipped.
	 */
	private void syncAutoStartCheckboxes(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		CheckBoxPreference checkboxPreference;

		checkboxPreference = (CheckBoxPreference) findPreference("autoStartServiceWithBluetooth");
		if (checkboxPreference != null) {
			checkboxPreference.setChecked(prefs.getBoolean("autoStartServiceWithBluetooth", true));
		}

		checkboxPreference = (CheckBoxPreference) findPreference("autoStartServiceWithDevice");
		if (checkboxPreference != null) {
			checkboxPreference.setChecked(prefs.getBoolean("autoStartServiceWithDevice", true));
		}
	}

	/**
	 * call back function that will get all preference changes.
	 * Updates the UI and does additional actions if necessary.
	 */
	private void onPreferenceKeyChanged(String key) {
		if (key.equals("wifiPhoneName")) {
			updateWifiSummaries(getApplicationContext());

			// publish the new service values with the new name
			RemotePhone.publishServiceInfo(getApplicationContext());
		} else if (key.equals("wifiPwd")) {
			// A new password makes the shown prompt out of date, so the prompt is closed and the
			// summary is refreshed.
			dismissWifiPwdDialog();
			updateWifiSummaries(getApplicationContext());
		} else if (key.equals("createWifiPwdForEachConnection")) {
			MessageItem messageItem = RemotePhone.getServiceStatus(getApplicationContext());
			// Turning on per-connection passwords during an active connection replaces the
			// password right away.
			if (messageItem != null && messageItem.connected == true && isWifiPwdPerConnection(getApplicationContext())) {
				generateWifiPassword(getApplicationContext());
			}
		} else if (key.equals("allowBluetoothConnections")) {
			RemotePhone.startStopService(getApplicationContext());
		} else if (key.equals("allowWifiConnections") || key.equals("allowedWifiSIDS")) {
			// Existing Wi-Fi connections are reset before the allowed-network rules are applied
			// again.
			RemotePhone.resetWifiConnections(getApplicationContext(), true);
			RemotePhone.updateWifiConnections(getApplicationContext());
		} else if (key.equals("autoStartServiceWithBluetooth")) {
			// Enabling an auto-start mode disables the other auto-starts through RemotePhone. Only
			// the Bluetooth option also restarts or stops the service.
			if (isAutoStartWithBluetooth(getApplicationContext())) {
				RemotePhone.disableOtherAutoStarts(getApplicationContext());
			}
			RemotePhone.startStopService(getApplicationContext());
		} else if (key.equals("autoStartServiceWithDevice")) {
			if (isAutoStartWithDevice(getApplicationContext())) {
				RemotePhone.disableOtherAutoStarts(getApplicationContext());
			}
		} else if (key.equals("useWifiHightPerformanceMode")) {
			LockManager.refreshWifiLock(getApplicationContext());
		} else if (key.equals("enableSMS")) {
			updateSmsPreferences(getApplicationContext());
			RemotePhone.setSmsEnabled(isSmsEnabled(getApplicationContext()));
		} else if (key.equals("enableAPIEx")) {
			RemotePhone.setApiExEnabled(isApiExEnabled(getApplicationContext()));
		} else if (key.equals("maximumSMSCount")) {
			updateSmsSummary(getApplicationContext());
		} else if (key.equals("actualSMSCount")) {
			updateSmsSummary(getApplicationContext());
		}
	}

	/**
	 * -1 stands for no reply or no ping running. Other values are shown in milliseconds, for
	 * example 35 as "35ms".
	 */
	private void showWifiResponseTime(long responseTime) {
		String responseTimeText;

		if (responseTime == -1) {
			responseTimeText = "<not available>";
		} else {
			responseTimeText = Long.toString(responseTime) + "ms";
		}

		if (currentActivity != null) {
			String summary = getString(talreTo.callLog.Resources.String.preferencesWifiResponseTime).replace("{0}", responseTimeText);
			Preference dummyWifiResponseTimePref = currentActivity.findPreference("dummyWifiResponseTime");
			dummyWifiResponseTimePref.setSummary(summary);
		}
	}

	/*
	 * Preference helper functions
	 */
	public static String generateWifiPassword(Context context) {
		String code = "";

		for (int i = 0; i < 4; i++) {
			code += Integer.toString(random.nextInt(10));
		}

		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putString("wifiPwd", code);
		e.commit();

		return code;
	}

	public static boolean isWifiPwdPerConnection(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		return prefs.getBoolean("createWifiPwdForEachConnection", false);
	}

	/**
	 * A one-time step guarded by a marker key. The marker is written even when auto-start is off,
	 * so only the first call can ever disable the other auto-starts.
	 */
	private static void disableOtherAutostarts(Context context, boolean autoStartServiceWithThis, SharedPreferences prefs) {
		if (prefs.contains("otherAutoStartsDisabledForNewAppDone") == false) {
			Log.d("RemotePhone", "do disable other autostarts for new app");

			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("otherAutoStartsDisabledForNewAppDone", true);
			editor.commit();

			if (autoStartServiceWithThis) {
				RemotePhone.disableOtherAutoStarts(context);
			}
		}
	}

	public static boolean isBeforeAndroid7() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
	}

	/**
	 * Always false before Android 7. On later versions it reads the stored value with a default of
	 * true, and the read also runs the one-time disabling step.
	 */
	public static boolean isAutoStartWithDevice(Context context) {
		boolean startWithDevice = false;

		if (!isBeforeAndroid7()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			startWithDevice = prefs.getBoolean("autoStartServiceWithDevice", true);

			disableOtherAutostarts(context, startWithDevice, prefs);
		}

		return startWithDevice;
	}

	public static void setAutoStartWithDevice(Context context, boolean autoStart) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putBoolean("autoStartServiceWithDevice", autoStart);
		e.commit();
	}

	/**
	 * Mirrors isAutoStartWithDevice for Android versions before 7. On 7 and later it always
	 * returns false.
	 */
	public static boolean isAutoStartWithBluetooth(Context context) {
		boolean startWithBluetooth = false;

		if (isBeforeAndroid7()) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			startWithBluetooth = prefs.getBoolean("autoStartServiceWithBluetooth", true);

			disableOtherAutostarts(context, startWithBluetooth, prefs);
		}

		return startWithBluetooth;
	}

	public static void setAutoStartWithBluetooth(Context context, boolean autoStart) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putBoolean("autoStartServiceWithBluetooth", autoStart);
		e.commit();
	}

	public static boolean isBluetoothAllowed(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowBluetoothConnections", true);
	}

	public static boolean isWifiAllowed(Context context) {
		if (wifiOverrideSet) {
			return wifiOverrideValue;
		}

		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("allowWifiConnections", true);
	}

	/**
	 * An entry of "<any>" allows every network. Otherwise the quote-stripped SSID must equal a
	 * stored entry exactly, so a null SSID is allowed only through "<any>".
	 */
	public static boolean isWifiSidAllowed(Context context, String sid) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String[] values = ListPreferenceWIFIMultiSelect.splitSavedValues(prefs.getString("allowedWifiSIDS", null));
		String p_sid = ListPreferenceWIFIMultiSelect.stripQuotes(sid);

		boolean isAllowed = false;
		for (int i = 0; i < values.length; i++) {
			if ("<any>".equals(values[i])) {
				isAllowed = true;
				break;
			}
			if (p_sid != null && p_sid.equals(values[i])) {
				isAllowed = true;
				break;
			}
		}

		return isAllowed;
	}

	/**
	 * Generates and stores a password on first use, so this never returns null.
	 */
	public static String getWifiPassword(Context context) {
		String result = PreferenceManager.getDefaultSharedPreferences(context).getString("wifiPwd", null);
		if (result == null) {
			result = generateWifiPassword(context);
		}

		return result;
	}

	/**
	 * Generates and stores a name on first use.
	 */
	public static String getWifiPhoneName(Context context) {
		String result = PreferenceManager.getDefaultSharedPreferences(context).getString("wifiPhoneName", null);
		if (result == null) {
			result = generatePhoneName(context);
		}

		return result;
	}

	/**
	 * Returns false without reading the stored preference where high performance is not supported.
	 */
	public static boolean isWifiHighPerformanceEnabled(Context context) {
		if (isHighPerformanceSupported()) {
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("useWifiHightPerformanceMode", false);
		}

		return false;
	}

	/**
	 * The name is the device model, a space and three random digits, for example the model
	 * followed by " 582".
	 */
	private static String generatePhoneName(Context context) {
		String code = android.os.Build.MODEL + " ";

		for (int i = 0; i < 3; i++) {
			code += Integer.toString(random.nextInt(10));
		}

		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putString("wifiPhoneName", code);
		e.commit();

		return code;
	}

	/**
	 * Stored and returned unchanged. null means nothing has been stored yet.
	 */
	static String getRpData(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("RPDATA", null);
	}

	static void setRpData(Context context, String rpData) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putString("RPDATA", rpData);
		e.commit();
	}

	/**
	 * Returns true only when it changed the policy itself. An unreadable policy stays -1 and is
	 * left alone. On Android 4.2 and later the policy is not changed.
	 */
	public static boolean disableWifiSleep(Context context) {
		boolean result = false;

		ContentResolver cr = context.getContentResolver();

		int oldPolicy = -1;
		try {
			oldPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY);
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		int newPolicy = -1;
		if (oldPolicy == -1 || oldPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER) {
			// already set to the policy we need
			result = false;
		} else {
			// if the setting is there we can set it
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Log.w("RemotePhone", "WifiSleepPolicy can not be set to never on this Android version.");
				result = false;
			} else {
				newPolicy = Settings.System.WIFI_SLEEP_POLICY_NEVER;
				Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, newPolicy);
				result = true;
			}
		}

		// before Android 4.2 we will always save the old policy and restore it when turning off the service
		// reason for this is that with Android 4.2 it can not be changed any more.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed = prefs.edit();
			if (newPolicy != -1) {
				ed.putInt("oldWiFiPolicy", oldPolicy);
			} else {
				ed.putInt("oldWiFiPolicy", -1);
			}
			ed.commit();
		}

		return result;
	}

	/**
	 * Restores the saved policy only if the setting is still "never". A policy the user chose in
	 * the meantime is kept.
	 */
	public static boolean restoreWifiSleep(Context context) {
		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			result = false;
		} else {
			ContentResolver cr = context.getContentResolver();

			int currentPolicy = -1;
			try {
				currentPolicy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int oldPolicy = prefs.getInt("oldWiFiPolicy", -1);

			if (oldPolicy != -1 && currentPolicy == Settings.System.WIFI_SLEEP_POLICY_NEVER) {
				Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, oldPolicy);
				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	public static boolean isSmsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableSMS", true);
	}

	public static boolean isApiExEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enableAPIEx", true) &&
						(TelephonyCallHelper.canUseLollipopApi(context) || TelephonyCallHelper.canUseLollipopExApi(context));
	}

	/**
	 * The limit is stored as a string. A missing or non-numeric value falls back to 500, because
	 * parseInt throws NumberFormatException for null as well.
	 */
	public static int getMaxSmsCount(Context context) {
		synchronized (smsLock) {
			String stringValue = PreferenceManager.getDefaultSharedPreferences(context).getString("maximumSMSCount", null);
			int value = 500;
			try {
				value = Integer.parseInt(stringValue);
			} catch (NumberFormatException e) {
			}

			return value;
		}
	}

	/**
	 * Resets the count when the calendar year or month, in the default time zone, differs from
	 * that of the last reset. A missing date reads as 0, so the first call always resets.
	 */
	public static int getActualSmsCount(Context context) {
		synchronized (smsLock) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			long oldDateValue = prefs.getLong("actualSMSCountDate", 0L);
			Date oldDate = new Date(oldDateValue);
			Date currentDate = new Date(System.currentTimeMillis());

			if (oldDate.getYear() != currentDate.getYear() || oldDate.getMonth() != currentDate.getMonth()) {
				resetSmsCounter(context);
			}

			// The preferences are read again after a possible reset before the count is returned.
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			return prefs.getInt("actualSMSCount", 0);
		}
	}

	/**
	 * Stores the reset time as the start of a new counting month.
	 */
	public static void resetSmsCounter(Context context) {
		synchronized (smsLock) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong("actualSMSCountDate", System.currentTimeMillis());
			ed.putInt("actualSMSCount", 0);
			ed.commit();
		}
	}

	/**
	 * This will try to increase the SMS counter,
	 * and will return true if it was successful.
	 * It will return false if the maximum is already reached.
	 */
	public static boolean tryConsumeSms(Context context, int numberOfSms) {
		synchronized (smsLock) {
			boolean success;

			int actualSmsCount = getActualSmsCount(context);
			if ((actualSmsCount + numberOfSms) > getMaxSmsCount(context)) {
				success = false;
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("actualSMSCount", actualSmsCount + numberOfSms);
				ed.commit();

				success = true;
			}

			return success;
		}
	}

	/**
	 * Clears the reference only when a showing dialog was closed.
	 */
	public static void dismissWifiPwdDialog() {
		if (wifiPwdDialog != null && wifiPwdDialog.isShowing()) {
			 wifiPwdDialog.dismiss();
			wifiPwdDialog = null;
		}
	}

	/**
	 * Shows the dialog directly only on the main thread with an active screen. Otherwise it
	 * launches the activity with extras, and onResume shows the dialog. The client name and the
	 * flag are saved so the dialog can be reopened after the activity is destroyed.
	 */
	public static void showWifiPwdDialog(Context context, String clientName, boolean wrongPwd) {
		if ((Looper.getMainLooper() == Looper.myLooper()) && currentActivity != null) {
			LockManager.acquireScreenWakeLock(context, 10000);

			dismissWifiPwdDialog();

			String pwd = getWifiPassword(currentActivity);

			AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
			dialog.setTitle(context.getString(talreTo.callLog.Resources.String.preferencesWifiPwdTigle));

			LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			String s = context.getString(talreTo.callLog.Resources.String.preferencesWifiPwdMessage);
			s = s.replace("{0}", clientName);
			View layout = inflater.inflate(talreTo.callLog.Resources.Layout.wifipwd, null);
			TextView text = (TextView) layout.findViewById(talreTo.callLog.Resources.Id.wifiPwdText);
			TextView pwdText = (TextView) layout.findViewById(talreTo.callLog.Resources.Id.wifiPwdPwd);

			text.setText(s);
			pwdText.setText(pwd);

			dialog.setView(layout);

			dialog.setButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}
			);

			wifiPwdDialog = dialog;
			wifiPwdClientName = clientName;
			wifiPwdWasWrong = wrongPwd;

			dialog.show();
		} else {
			Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), Preferences.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showWifiPwd", true);
			intent.putExtra("wifiClientName", clientName);
			intent.putExtra("wifiPwdWasWrong", wrongPwd);

			context.getApplicationContext().startActivity(intent);
		}
	}

	public static void dismissNotificationDialog() {
		if (notificationDialog != null && notificationDialog.isShowing()) {
			notificationDialog.dismiss();
			notificationDialog = null;
		}
	}

	/**
	 * Needs the main thread and an active screen, like showWifiPwdDialog. Otherwise it relaunches
	 * the activity with an extra. A dialog that is still showing is not duplicated.
	 */
	public static void showNotificationListenerDialog(Context context) {
		if ((Looper.getMainLooper() == Looper.myLooper()) && currentActivity != null) {
			LockManager.acquireScreenWakeLock(context, 10000);

			pendingNotificationDialog = false;

			if (notificationDialog == null || notificationDialog.isShowing() == false) {
				AlertDialog dialog = new AlertDialog.Builder(currentActivity).create();
				dialog.setTitle(context.getString(talreTo.callLog.Resources.String.preferencesBindNotificationListenerPermissionTitle));

				String appName = context.getString(talreTo.callLog.Resources.String.app_name);
				Boolean needNotificationAccessToAnswer = TelephonyCallHelper.isNotificationAccessNeeded2016(context);
				Boolean needNotificationAccessToEnd = TelephonyCallHelper.isNotificationAccessNeeded2018(context);
				// The answer text is the default. Example: access needed only for ending calls
				// selects the end text, and access needed for both selects the combined text. The
				// choice is then placed into the outer template together with the app name.
				String message = context.getString(talreTo.callLog.Resources.String.preferencesBindNotificationListenerPermissionMessageAnswer);

				if (needNotificationAccessToEnd == true && needNotificationAccessToAnswer == false) {
					message = context.getString(talreTo.callLog.Resources.String.preferencesBindNotificationListenerPermissionMessageEnd);
				} else if (needNotificationAccessToEnd == true && needNotificationAccessToAnswer == true) {
					message = context.getString(talreTo.callLog.Resources.String.preferencesBindNotificationListenerPermissionMessageAnswerAndEnd);
				}

				message = context.getString(talreTo.callLog.Resources.String.preferencesBindNotificationListenerPermissionMessage).replace("{0}", message).replace("{1}", appName);
				dialog.setMessage(message);

				// The handler is captured now because opening the settings pauses the activity and
				// clears currentActivity. The polling must still reach this handler afterwards.
				final PreferenceHandler handler  = currentActivity.handler;

				dialog.setButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);

								if (handler != null) {
									awaitingNotificationAccess = true;
									handler.sendMessageDelayed(handler.obtainMessage(3, context), 100);
								}
							}
						}
				);

				notificationDialog = dialog;
				dialog.show();
			}
		} else {
			Intent intent = new Intent();
			intent.setClass(context.getApplicationContext(), Preferences.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("showNeedBindNotificationListenerServicePermission", true);

			context.getApplicationContext().startActivity(intent);
		}
	}

	/**
	 * Handler for all kinds of messages
	 */
	private PreferenceHandler handler;

	/**
	 * Message codes: 1 is a ping time, 2 a changed preference key, 3 a 100 ms poll for
	 * notification-listener access, and 4 brings the screen back after access is granted.
	 */
	private class PreferenceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				long responseTime = ((Long) msg.obj).longValue();

				if (currentActivity != null) {
					currentActivity.showWifiResponseTime(responseTime);
				}
			}

			if (msg.what == 2) {
				String key = (String) msg.obj;

				onPreferenceKeyChanged(key);
			}

			// Polling continues until access is granted or onCreate/onResume clears the flag.
			// After a grant, the screen is brought back 200 ms later.
			if (msg.what == 3 && awaitingNotificationAccess) {
				if (TelephonyCallHelper.isNotificationListenerAccessEnabled((Context) msg.obj)) {
					awaitingNotificationAccess = false;
					sendMessageDelayed(obtainMessage(4, msg.obj), 200);
				} else {
					sendMessageDelayed(obtainMessage(3, msg.obj), 100);
				}
			}

			if (msg.what == 4) {
				// Relaunches the screen only when none is active, so the user has somewhere to
				// return to after the settings page.
				if (currentActivity == null) {
					// show the preferences screen to give the user a start point to return...
					Intent intent = new Intent();
					Context context = (Context) msg.obj;
					intent.setClass(context.getApplicationContext(), Preferences.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.getApplicationContext().startActivity(intent);
				}
			}
		}
	}

	/**
	 * A thread that is used to ping a given address.
	 * It stops with the request.
	 */
	private class PingThread implements Runnable {
		/**
		 * Wraps one thread that can be started once. stop sets a flag and interrupts the thread.
		 */
		private InetAddress address;

		private Object lock = new Object();
		private boolean stopped = false;
		private Thread thread = null;

		public PingThread(InetAddress address) {
			this.address = address;
		}

		public void stop() {
			synchronized (lock) {
				stopped = true;

				if (thread != null) {
					thread.interrupt();
				}
			}
		}

		public void start() {
			// A second start throws, even after stop, so a new PingThread is needed for each run.
			if (thread != null) {
				throw new RuntimeException("already running!");
			}

			thread = new Thread(this);
			thread.setName("PreferencesWifiPing");
			thread.start();
		}

		public void run() {
			// Holds a Wi-Fi lock for the whole life of the thread and releases it in the finally
			// block, even on an exception.
			LockManager.acquireWifiLock(getApplicationContext(), "PreferencesWifiPing");
			try {
				while (true) {
					long responseTime;

					try {
						boolean reachable;
						long timeBefore = System.currentTimeMillis();
						// Waits up to 2000 ms for a reply. The time measured includes how long the
						// reachability check itself took. Example: a reply after 35 ms sends 35,
						// and no reply or an IOException sends -1.
						reachable = address.isReachable(2000);
						long timeAfter = System.currentTimeMillis();

						if (reachable) {
							responseTime = timeAfter - timeBefore;
						} else {
							// not reachable is indicated by -1
							responseTime = -1;
						}
					} catch (IOException e) {
						e.printStackTrace();
						responseTime = -1;
					}

					// The stop check and the post share the lock with stop. Once stop returns, no
					// new result is posted.
					synchronized (lock) {
						if (stopped) {
							break;
						}

						handler.sendMessage(handler.obtainMessage(1, Long.valueOf(responseTime)));
					}

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						// An interrupt from stop ends the sleep early. The check that follows then
						// leaves the loop.
						e.printStackTrace();
					}

					synchronized (lock) {
						if (stopped) {
							break;
						}
					}
				}
			} finally {
				LockManager.releaseWifiLock("PreferencesWifiPing");
			}
		}
	}
}
