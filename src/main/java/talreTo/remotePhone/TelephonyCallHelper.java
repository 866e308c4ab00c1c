/*
 * Exposes static telephony actions for the remote-phone feature: placing calls, sending SMS,
 * ending and answering calls, and routing per-call commands. Ending and answering each try a chain
 * of mechanisms in order, moving on when an earlier one throws: public or hidden platform methods
 * reached by reflection, then simulated headset-button events, or firing actions on the dialer's
 * notifications. The notification-based steps rely on NotificationReceiverService being granted
 * listener access, and isNotificationAccessNeeded decides from SDK level, security patch string or
 * build date whether that access matters, caching the answer per process in static fields. SMS
 * results go back through RemotePhone.onSmsSent, directly when sending fails up front, otherwise
 * via RemotePhoneSMSBroadcastReceiver. Per-call commands pick TelephoneLollipopExAPI or
 * CallStateTracker according to hasLollipopExApi.
 */
package talreTo.remotePhone;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import talreTo.callLog.Resources;
import talreTo.remotePhone.sync.ResultCode;

/**
 * Has only static members, so its static fields are process-wide state shared by every caller.
 */
class TelephonyCallHelper {
    /**
     * Gives each SMS part's PendingIntent its own request code; PendingIntent matching ignores
     * extras, so without distinct codes FLAG_CANCEL_CURRENT on a later part would cancel the
     * intent already made for an earlier part. It is never reset and keeps growing across sends.
     */
    private static int requestCode = 0;
    /**
     * Dials immediately with ACTION_CALL rather than opening the dialer; NEW_TASK is required
     * because the context may not be an activity.
     */
    public static void placeCall(Context context, String phoneNumber) {
        // Uri.fromParts escapes the number as the scheme-specific part, so characters such as '#'
        // stay in the number instead of being read as a URI fragment.
        Uri numberRef = Uri.fromParts("tel", phoneNumber, null);
        Intent callIntent = new Intent(Intent.ACTION_CALL, numberRef).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);
    }

    /**
     * Splits the text into SMS parts, charges the part count against the quota in Preferences,
     * then hands all parts to SmsManager with one sent-result PendingIntent per part; the outcome
     * reaches RemotePhone.onSmsSent either here on failure or later from the broadcast receiver.
     */
    public static void sendSms(Context context, String id, String address, String text) {
        SmsManager smsManager = SmsManager.getDefault();
        // divideMessage returns one string per SMS-sized part; a text that needs three parts gives
        // a list of three, and three are then requested from the quota.
        ArrayList<String> messages = smsManager.divideMessage(text);
        ArrayList<PendingIntent> sentPIs = new ArrayList<>();
        ArrayList<PendingIntent> receivedPIs = new ArrayList<>();
        // When the quota refuses the part count, nothing is sent and the caller is told at once
        // with ErrorMaximumSMSPerMonth.
        if (Preferences.tryConsumeSms(context, messages.size())) {
            for (int i = 0; i < messages.size(); i++) {
                // The explicit component routes each sent result only to this app's
                // RemotePhoneSMSBroadcastReceiver, under the action name held in the string
                // resource.
                Intent sentIntent = new Intent(context.getString(Resources.String.SMMSSENTIntent), null, context, RemotePhoneSMSBroadcastReceiver.class);
                if (i == messages.size() - 1) {
                    // only the last part carries the callback data
                    sentIntent.putExtra("address", address);
                    sentIntent.putExtra("text", text);
                    sentIntent.putExtra("id", id);
                } else {
                    // Earlier parts get the same keys but with null values, so a receiver can tell
                    // them from the final part by a null id.
                    sentIntent.putExtra("address", (String) null);
                    sentIntent.putExtra("text", (String) null);
                    sentIntent.putExtra("id", (String) null);
                }
                // Incremented before use, so the first PendingIntent made in the process gets code
                // 1.
                requestCode++;
                sentPIs.add(PendingIntent.getBroadcast(context, requestCode, sentIntent, PendingIntent.FLAG_CANCEL_CURRENT));
            }

            try
            {
                // The delivery-intent list is empty; per-part results arrive only through sentPIs.
                smsManager.sendMultipartTextMessage(address, null, messages, sentPIs, receivedPIs);
            }
            catch (Exception ex)
            {
                Log.d("RemotePhone", "sendMultipartTextMessage failed: " + ex.toString());
                // The platform rejected the send synchronously, so the failure is reported here
                // with ErrorGeneric instead of through the receiver.
                RemotePhone.onSmsSent(id, address, text, ResultCode.ErrorGeneric);
            }
        } else {
            RemotePhone.onSmsSent(id, address, text, ResultCode.ErrorMaximumSMSPerMonth);
        }
    }

    /**
     * Tries three ways to hang up, each only if all earlier ones failed: TelecomManager.endCall on
     * API 28 and later, then the hidden ITelephony.endCall, then firing an action on the dialer's
     * call notification through the notification listener.
     */
    @SuppressWarnings({"deprecation"})
    public static void endCall(Context context) {
        boolean successfulEndCall = false;
        // successfulEndCall becomes true only after invoke returns, so any reflection failure here
        // falls through to the ITelephony attempt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            try {
                Method m = tm.getClass().getMethod("endCall");
                m.invoke(tm);
                successfulEndCall=true;
            } catch (NoSuchMethodException e) {
                Log.w("RemotePhone","endCall: TelecomManager.endcall failed!");
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                Log.w("RemotePhone","endCall: TelecomManager.endcall failed!");
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                Log.w("RemotePhone","endCall: TelecomManager.endcall failed!");
                e.printStackTrace();
            }
        }
        if (!successfulEndCall)
        {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // getDeclaredMethod plus setAccessible reaches the non-public getITelephony
                // declared on TelephonyManager's own class; the returned service object exposes
                // endCall publicly, so getMethod is enough for it.
                Method m = tm.getClass().getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                Object telephonyService = m.invoke(tm);

                m = telephonyService.getClass().getMethod("endCall");
                m.invoke(telephonyService);
                successfulEndCall=true;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        // Last resort; it runs whether or not listener access was granted, and without a connected
        // listener service it only logs.
        if (!successfulEndCall) {
            Log.w("RemotePhone", "endCall: error calling endCall -> try Marshmallow fix");
            // The dialog is shown only when this build needs notification access and the listener
            // is not yet enabled; the attempt below proceeds either way.
            if (isNotificationAccessNeeded(context) && !isNotificationListenerAccessEnabled(context))
            {
                Log.d("RemotePhone", "endCall: request permissions for Marshmallow fix");
                Preferences.showNotificationListenerDialog(context);
            }
            try {
                endCallWithPatchedMarshmallowWorkaround(context);
            } catch (Exception e) {
                Log.e("RemotePhone", "endCall: error trying patched Marshmallow fix: " + e);
            }
        }
    }

    /**
     * Tries TelecomManager.acceptRingingCall first and returns on success; otherwise calls the
     * hidden ITelephony.answerRingingCall, and only if that call itself throws does it fall back
     * to simulated headset events and media-session dispatch.
     */
    public static void answerRingingCall(Context context) {
        try {
            final Object telecomManager = context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager != null) {
                // getMethod throws NoSuchMethodException where TelecomManager lacks
                // acceptRingingCall, which sends control to the catch blocks and then to the
                // ITelephony attempt.
                final Method acceptRingingCall = telecomManager.getClass().getMethod("acceptRingingCall");
                if (acceptRingingCall != null) {
                    Log.d("RemotePhone", "anserRingingCall: call telecomManager.acceptRingingCall....");
                    acceptRingingCall.invoke(telecomManager);
                    Log.d("RemotePhone", "anserRingingCall: OK!");
                    // Returning here keeps the later stages from running after a successful
                    // answer.
                    return;
                } else {
                    Log.d("RemotePhone", "anserRingingCall: acceptRingingCall not found on telecomManager");
                }
            } else {
                Log.d("RemotePhone", "anserRingingCall: telecomManager == null");
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // The permission check only logs; the reflective call below runs whether or not it
            // passes.
            if (hasModifyPhoneStatePermission(context))
            {
                Log.w("RemotePhone", "answerRingingCall: checkPermissionModifyPhoneState ok");
            }
            Method m = tm.getClass().getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyService = m.invoke(tm);
            m = telephonyService.getClass().getMethod("answerRingingCall");
            m.invoke(telephonyService);
        } catch (InvocationTargetException e) {
            Log.w("RemotePhone", "anserRingingCall: ", e);
            try {
                boolean isHeadsetPlugged = false;
                // Registering a null receiver returns the current sticky ACTION_HEADSET_PLUG
                // intent without subscribing; a null result leaves isHeadsetPlugged false.
                Intent headsetPlugIntentSticky = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
                if (headsetPlugIntentSticky != null) {
                    isHeadsetPlugged = headsetPlugIntentSticky.getIntExtra("state", 0) != 0;
                }

                // A fake plug is sent only when no headset is connected, so a real headset's state
                // is never overridden.
                if (!isHeadsetPlugged) {
                    Log.d("RemotePhone", "anserRingingCall: send plug");
                    // simulate headset plugged in
                    Intent headsetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
                    // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at
                    // runtime, matching how ACTION_HEADSET_PLUG is normally delivered.
                    headsetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    headsetPlugIntent.putExtra("state", 1);
                    headsetPlugIntent.putExtra("name", "Headset");
                    // 0 = no microphone, 1 = microphone
                    headsetPlugIntent.putExtra("microphone", 0);
                    try {
                        context.sendOrderedBroadcast(headsetPlugIntent, null);
                    } catch (Exception ex) {
                        Log.d("RemotePhone", "anserRingingCall: send plug failed");
                        ex.printStackTrace();
                    }
                }

                // simulate headset button press
                Intent headSetButtonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
                KeyEvent upKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                headSetButtonUp.putExtra(Intent.EXTRA_KEY_EVENT, upKey);
                try {
                    // The permission argument restricts delivery to receivers that hold
                    // CALL_PRIVILEGED.
                    context.sendOrderedBroadcast(headSetButtonUp, "android.permission.CALL_PRIVILEGED");
                } catch (Exception ex) {
                    Log.d("RemotePhone", "anserRingingCall: send headsethook failed");
                    ex.printStackTrace();
                }

                // When the 2016 check says notification access is not needed, the key event goes
                // to MediaSessionManager.dispatchMediaKeyEvent by reflection; otherwise the
                // listener-based session workaround is used.
                if (!isNotificationAccessNeeded2016(context)) {
                    try {
                        final Object mediaSessionManager = context.getSystemService(Context.MEDIA_SESSION_SERVICE);
                        if (mediaSessionManager != null) {
                            final Method dispatchMediaKeyEvent = mediaSessionManager.getClass().getMethod("dispatchMediaKeyEvent", KeyEvent.class);
                            final KeyEvent headSetKeyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
                            if (dispatchMediaKeyEvent != null) {
                                Log.d("RemotePhone", "anserRingingCall: try lollipop fix....");
                                dispatchMediaKeyEvent.invoke(mediaSessionManager, headSetKeyEvent);
                            } else {
                                Log.d("RemotePhone", "anserRingingCall: no lollipop fix");
                            }
                        }
                    } catch (SecurityException ex2) {
                        ex2.printStackTrace();
                    } catch (NoSuchMethodException ex3) {
                        ex3.printStackTrace();
                    } catch (IllegalArgumentException ex4) {
                        ex4.printStackTrace();
                    } catch (IllegalAccessException ex5) {
                        ex5.printStackTrace();
                    } catch (InvocationTargetException ex6) {
                        ex6.printStackTrace();
                    }
                }
                else
                {
                    try {
                        // Catching Throwable makes sure a failure here still lets the unplug step
                        // below run.
                        answerCallWithPatchedLollipopWorkaround(context);
                    } catch (Throwable e6) {
                        Log.e("RemotePhone", "anserRingingCall: error calling answerCallWithPatchedLollipopWorkaround: " + e6.toString());
                    }
                }

                // isHeadsetPlugged holds the state from before the fake plug, so the unplug is
                // only sent to undo the plug sent above.
                if (!isHeadsetPlugged) {
                    Log.d("RemotePhone", "anserRingingCall: send unplug");
                    // simulate headset unplugged
                    Intent headsetPlugIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
                    headsetPlugIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    headsetPlugIntent.putExtra("state", 0);
                    headsetPlugIntent.putExtra("name", "Headset");
                    // 0 = no microphone, 1 = microphone
                    headsetPlugIntent.putExtra("microphone", 0);
                    try {
                        context.sendOrderedBroadcast(headsetPlugIntent, null);
                    } catch (Exception ex) {
                        Log.d("RemotePhone", "anserRingingCall: send unplug failed");
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex2) {
                // Any other exception inside the fallback skips its remaining steps, including the
                // unplug broadcast.
                ex2.printStackTrace();
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the active media session owned by the telecom server package and dispatches a
     * HEADSETHOOK key-up to it, which answers the ringing call; access to sessions depends on
     * NotificationReceiverService being an enabled notification listener.
     */
    @SuppressWarnings({"deprecation"})
    @SuppressLint("NewApi")
    private static void answerCallWithPatchedLollipopWorkaround(Context context) {
        Log.d("RemotePhone", "anserRingingCall: try patched lollipop fix....");
        // Get MediaSessionManager
        MediaSessionManager manager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Get ComponentName of this app
        ComponentName componentName = new ComponentName(context.getApplicationContext(), NotificationReceiverService.class);

        // Get active sessions for our ComponentName
        List<MediaController> mediaControllerList;
            try {
                // getActiveSessions with a component name throws SecurityException unless that
                // component is an enabled notification listener, which is what the catch below
                // handles.
                mediaControllerList = manager.getActiveSessions(componentName);

                // Only the first telecom session receives the event; when none is active the
                // method returns without doing anything.
                for (MediaController m : mediaControllerList) {
                    // dispatch HEADSETHOOK event to dialer
                    if ("com.android.server.telecom".equals(m.getPackageName())) {
                        Log.d("RemotePhone", "anserRingingCall: try patched lollipop fix now....");
                        m.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                        return;
                    }
                }
            } catch (SecurityException ex) {
                Log.e("RemotePhone", "anserRingingCall: error trying patched lollipop fix: "+ex);
                // The dialog is shown only when this build needs listener access and it is not yet
                // enabled.
                if (isNotificationAccessNeeded(context) && !isNotificationListenerAccessEnabled(context)) {
                    Preferences.showNotificationListenerDialog(context);
                }
            }
    }

    /**
     * Walks the notifications visible to the listener service and, for any that look like an
     * ongoing or incoming call, sends the PendingIntent of the notification's first action.
     */
    @SuppressWarnings({"deprecation"})
    @SuppressLint("NewApi")
    private static void endCallWithPatchedMarshmallowWorkaround(Context context) {
        Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: try patched Marshmallow fix....");
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        // instance is a static reference held by the listener service; null means the service is
        // not connected, and then only a warning is logged.
        if (NotificationReceiverService.instance != null) {
            Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: NotificationReceiverService found for SDK version: "+sdkVersion);
            for (StatusBarNotification sbn : NotificationReceiverService.instance.getActiveNotifications()) {
                Notification notification = sbn.getNotification();
                String notificationChannelId;
                // The dialer package check matters only for the fallback match used when no
                // channel id is available.
                boolean isDialerNotification = sbn.getPackageName().equals("com.android.dialer");
                Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: notification from dialer found: "+isDialerNotification);
                try {
                    // getChannelId is called by reflection; where Notification lacks it the
                    // NoSuchMethodException leaves notificationChannelId null, which selects the
                    // package-based fallback below.
                    Method m = notification.getClass().getMethod("getChannelId");
                    notificationChannelId = (String) m.invoke(notification);
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    notificationChannelId = null;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    notificationChannelId = null;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    notificationChannelId = null;
                }

                // Matches by channel id, or, with no channel id on SDK O or lower, by the
                // notification coming from the dialer package.
                if ("phone_ongoing_call".equals(notificationChannelId) || (null == notificationChannelId && sdkVersion <= Build.VERSION_CODES.O && isDialerNotification)) {
                    Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: ongoing call found");
                    // Notifications without actions are skipped; a CanceledException is printed
                    // and the loop moves on to the next notification.
                    if (notification.actions != null && notification.actions.length >= 1) {
                        try
                        {
                            Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: executing action...");
                            notification.actions[0].actionIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
                // Same test for incoming calls; the action is taken from index 0 exactly as for
                // ongoing calls.
                if ("phone_incoming_call".equals(notificationChannelId) || (null == notificationChannelId && sdkVersion <= Build.VERSION_CODES.O && isDialerNotification)) {
                    Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: incoming call found");
                    if (notification.actions != null && notification.actions.length >= 1) {
                        try
                        {
                            Log.d("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: executing action...");
                            notification.actions[0].actionIntent.send();
                        }
                        catch (PendingIntent.CanceledException ex)
                        {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        else
        {
            Log.w("RemotePhone", "endCallWithPatchedMarshmallowWorkaround: NotificationReceiverService not found.");
        }
    }
    /**
     * Reads a system property through the non-public android.os.SystemProperties.get(String)
     * loaded by reflection.
     */
    public static String getSystemProperty(Context context, String propName) {
        String retVal = null;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");
            //Parameters Types
            Class[] paramTypes = { String.class };
            Method get = systemProperties.getMethod("get", paramTypes);
            //Parameters
            Object[] params = { propName };
            // get is static, so the receiver passed to invoke is ignored.
            retVal= (String)get.invoke(systemProperties, params);
        } catch (IllegalArgumentException iae) {
        } catch (Exception exc) {
        }
        // Any failure is swallowed and yields null, so callers must null-check the result.
        return retVal;
    }

    /**
     * Reports false rather than throwing when the settings lookup fails in any way.
     */
    public static boolean isNotificationListenerAccessEnabled(Context context) {
        boolean isEnabled = false;
        try {
            isEnabled = isNotificationListenerEnabledImpl(context);
        } catch (Throwable e) {
            Log.e("RemotePhone", "getIsNotificationListenerAccesssEnabledImpl failes: " + e);
            isEnabled = false;
        }
        return isEnabled;
    }

    private static boolean isNotificationListenerEnabledImpl(Context context) {
        ComponentName cn = new ComponentName(context.getApplicationContext(), NotificationReceiverService.class);
        // The secure setting is a colon-separated list of flattened component names; a value such
        // as pkg/pkg.Svc:other/other.X splits into two entries, each compared with this app's
        // listener component.
        String cnString = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (cnString != null) {
            String[] names = cnString.split(":");
            for (int i = 0; i < names.length; i++) {
                // unflattenFromString returns null for an entry without a slash, and such entries
                // are skipped.
                ComponentName n = ComponentName.unflattenFromString(names[i]);
                if (n != null && cn.equals(n)) {
                    return true;
                }
            }
        }
        else
        {
            return false;
        }
        return false;
    }

    /**
     * Tri-state caches: null means not yet computed; once set they hold for the life of the
     * process.
     */
    private static Boolean notificationAccessNeeded2016 = null;
    private static Boolean notificationAccessNeeded2018 = null;
    private static boolean patchApplied = false;

    /**
     * The 2018 check runs only when the 2016 check is false, because of the short-circuit or.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNotificationAccessNeeded(Context context) {
        return isNotificationAccessNeeded2016(context) || isNotificationAccessNeeded2018(context);
    }

    /**
     * Decides once per process whether the listener-based workarounds are needed, from SDK level
     * and the cutoff held in fixDate: builds from O on get false, Lollipop and later get true when
     * the security patch string, or failing that the build date, is at or past the cutoff, and
     * everything else gets false.
     */
    @SuppressWarnings("deprecation")
    static boolean isNotificationAccessNeeded2016(Context context) {
        if (notificationAccessNeeded2016 == null)
        {
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.O)
            {
                notificationAccessNeeded2016 = false;
            }
            else
            {
                String buildId = getSystemProperty(context, "ro.build.id");
                if (buildId != null)
                {
                    Log.d("RemotePhone", "System build id: "+buildId);
                }
                // ro.build.date.utc is treated as seconds since the epoch, which is why it is
                // multiplied by 1000 before becoming a Date.
                String build_date = getSystemProperty(context, "ro.build.date.utc");
                long buildDate = -1;
                try {
                    // A null or non-numeric value throws NumberFormatException, caught below,
                    // leaving buildDate at -1.
                    buildDate = Long.parseLong(build_date);
                    Log.d("RemotePhone", "System build date: " + new Date(buildDate*1000L));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String patch = null;

                try {
                    // SECURITY_PATCH is read by reflection so older SDKs without the field raise
                    // NoSuchFieldException instead of failing to link; the system property below
                    // is the fallback.
                    Field field = Build.VERSION.class.getField("SECURITY_PATCH");
                    if (field != null) {
                        patch = (String)field.get(null);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (null == patch)
                {
                        patch = getSystemProperty(context, "ro.build.version.security_patch");
                }

                if (patch != null)
                {
                    Log.d("RemotePhone", "System patch level: " + patch);
                }

                Log.d("RemotePhone", "System sdk version: " + sdkVersion);

                if (sdkVersion > Build.VERSION_CODES.N_MR1) {
                    Log.d("RemotePhone", "sdkVersion > 25 -> Notificatoin access is needed!");
                    notificationAccessNeeded2016 = true;
                }
                // Only builds from Lollipop on that were not already decided are checked; older
                // builds end up false.
                if (notificationAccessNeeded2016 == null && sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    if (patch != null && !patch.equals("")) {
                        String fixDate = "2016-11-01";

                        // Patch levels use a zero-padded year-month-day form, so plain string
                        // comparison orders them by date.
                        if (patch.compareTo(fixDate) >= 0) {
                            Log.d("RemotePhone", "patch level >= "+fixDate+" -> Notificatoin access is needed!");
                            notificationAccessNeeded2016 = true;
                        }
                    } else if (build_date != null && !build_date.equals("")) {
                        // Date.UTC takes the year minus 1900 and a zero-based month, so these
                        // arguments name the same day as the string cutoff, in milliseconds. If
                        // the build date failed to parse, buildDate*1000L is -1000, below the
                        // cutoff, so the result stays undecided and becomes false.
                        long fixDate = Date.UTC(116, 10, 1, 0, 0, 0);
                        if (buildDate*1000L >= fixDate) {
                            Log.d("RemotePhone", "build date >= 2016-11-01 && patch level undefined -> Notificatoin access is needed!");
                            notificationAccessNeeded2016 = true;
                        }
                    }
                }
            }
            // Any path that set nothing is fixed to false here, so the checks above never run
            // again in this process.
            if (notificationAccessNeeded2016 == null) {
                notificationAccessNeeded2016 = false;
            }
        }
        return notificationAccessNeeded2016;
    }

    /**
     * Same procedure as the 2016 check with a later cutoff: builds from P on get false, and the
     * patch or build-date comparison applies from Marshmallow on.
     */
    @SuppressWarnings("deprecation")
    static boolean isNotificationAccessNeeded2018(Context context) {
        if (notificationAccessNeeded2018 == null)
        {
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.P)
            {
                notificationAccessNeeded2018 = false;
            }
            else
            {
                String buildId = getSystemProperty(context, "ro.build.id");
                if (buildId != null)
                {
                    Log.d("RemotePhone", "System build id: "+buildId);
                }
                String build_date = getSystemProperty(context, "ro.build.date.utc");
                long buildDate = -1;
                try {
                    buildDate = Long.parseLong(build_date);
                    Log.d("RemotePhone", "System build date: " + new Date(buildDate*1000L));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String patch = null;

                try {
                    Field field = Build.VERSION.class.getField("SECURITY_PATCH");
                    if (field != null) {
                        patch = (String)field.get(null);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if (null == patch)
                {
                    patch = getSystemProperty(context, "ro.build.version.security_patch");
                }

                if (patch != null)
                {
                    Log.d("RemotePhone", "System patch level: " + patch);
                }

                Log.d("RemotePhone", "System sdk version: " + sdkVersion);

                if (notificationAccessNeeded2018 == null && sdkVersion >= Build.VERSION_CODES.M) {
                    if (patch != null && !patch.equals("")) {
                        String fixDate = "2018-05-01";

                        if (patch.compareTo(fixDate) >= 0) {
                            Log.d("RemotePhone", "patch level >= "+fixDate+" -> Notificatoin access is needed!");
                            notificationAccessNeeded2018 = true;
                        }
                    } else if (build_date != null && !build_date.equals("")) {
                        // Year minus 1900 and zero-based month, giving the same day as the fixDate
                        // string above, in milliseconds.
                        long fixDate = Date.UTC(118, 4, 1, 0, 0, 0);
                        if (buildDate*1000L >= fixDate) {
                            Log.d("RemotePhone", "build date >= 2018-05-01 && patch level undefined -> Notificatoin access is needed!");
                            notificationAccessNeeded2018 = true;
                        }
                    }
                }
            }
            // Undecided results are stored as false and cached for the rest of the process.
            if (notificationAccessNeeded2018 == null) {
                notificationAccessNeeded2018 = false;
            }
        }
        return notificationAccessNeeded2018;
    }

    /**
     * Sends a HEADSETHOOK press as a key-down followed by a key-up, each as an ordered broadcast
     * delivered only to receivers holding CALL_PRIVILEGED.
     */
    public static void sendHeadsetHookEvent(Context context)
    {
        Intent headSetButtonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent downKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
        headSetButtonDown.putExtra(Intent.EXTRA_KEY_EVENT, downKey);
        context.sendOrderedBroadcast(headSetButtonDown, "android.permission.CALL_PRIVILEGED");

        Intent headSetButtonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
        KeyEvent upKey = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        headSetButtonUp.putExtra(Intent.EXTRA_KEY_EVENT, upKey);
        context.sendOrderedBroadcast(headSetButtonUp, "android.permission.CALL_PRIVILEGED");
    }

    /**
     * Returns one of TelephonyManager's CALL_STATE constants for idle, ringing or off-hook.
     */
    public static int getCallState2(Context context) {
        return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
    }

    /**
     * checkCallingOrSelfPermission also grants when, during an incoming IPC, the calling process
     * holds the permission.
     */
    public static boolean hasModifyPhoneStatePermission(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.MODIFY_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadPrivilegedPhoneStatePermission(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasControlInCallExperiencePermission(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.CONTROL_INCALL_EXPERIENCE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns a fixed false, which makes canUseLollipopApi false whatever permissions are held.
     */
    public static boolean hasLollipopApi() {
        return false;
    }

    public static boolean canUseLollipopApi(Context context) {
        return hasLollipopApi() && hasModifyPhoneStatePermission(context);
    }

    /**
     * Returns a fixed false, so each per-call method below takes its CallStateTracker branch.
     */
    public static boolean hasLollipopExApi() {
        return false;
    }

    public static boolean canUseLollipopExApi(Context context) {
        return hasLollipopExApi() && hasControlInCallExperiencePermission(context);
    }

    /**
     * Starts CallStateTracker when canUseLollipopApi holds, otherwise initializes the
     * TelephoneLollipopExAPI stub when hasLollipopExApi holds; with neither it does nothing.
     */
    public static void startCallStateListener(Context context) {
        if (canUseLollipopApi(context)) {
            CallStateTracker.startCallStateListener(context);
        } else if (hasLollipopExApi()) {
            TelephoneLollipopExAPI.initStub();
        }
    }

    /**
     * Mirrors startCallStateListener with the same conditions so a start and a stop reach the same
     * backend.
     */
    public static void stopCallStateListener(Context context) {
        if (canUseLollipopApi(context)) {
            CallStateTracker.stopCallStateListener(context);
        } else if (hasLollipopExApi()) {
            TelephoneLollipopExAPI.releaseStub();
        }
    }

    /**
     * Plain holder for one call as returned by getActiveCalls.
     */
    public static class CallInfo {
        /**
         * The id the per-call methods below take as callId.
         */
        public int callId;
        public String number;
        public int capabilities;
        public int state;
        public int direction;
    }

    /**
     * Lists calls from TelephoneLollipopExAPI when hasLollipopExApi holds, otherwise from
     * CallStateTracker.
     */
    public static List<CallInfo> getActiveCalls() {
        if (hasLollipopExApi()) {
            return TelephoneLollipopExAPI.getActiveCalls();
        } else {
            return CallStateTracker.getCalls();
        }
    }

    /**
     * Without the extended API callId is not used and CallStateTracker.toggleHold is called
     * instead.
     */
    public static void rejectCall(Context context, int callId) {
        if (hasLollipopExApi()) {
            TelephoneLollipopExAPI.rejectCall(callId);
        } else {
            CallStateTracker.toggleHold(context);
        }
    }

    /**
     * Without the extended API callId is not used and CallStateTracker.toggleHold is called, as in
     * rejectCall.
     */
    public static void answerCall(Context context, int callId) {
        if (hasLollipopExApi()) {
            TelephoneLollipopExAPI.answerCall(callId);
        } else {
            CallStateTracker.toggleHold(context);
        }
    }

    /**
     * The start flag is passed unchanged to whichever backend is chosen; the CallStateTracker
     * branch does not use callId.
     */
    public static void sendDtmfTone(Context context, int callId, char tone, boolean start) {
        if (hasLollipopExApi()) {
            TelephoneLollipopExAPI.sendDtmfTone(callId, tone, start);
        } else {
            CallStateTracker.playDtmfTone(context, tone, start);
        }
    }

    /**
     * Without the extended API the request goes to CallStateTracker.stopDtmfTone and callId is not
     * used.
     */
    public static void enableSpeaker(Context context, int callId) {
        if (hasLollipopExApi()) {
            TelephoneLollipopExAPI.enableSpeaker(callId);
        } else {
            // is this correct ?
            CallStateTracker.stopDtmfTone(context);
        }
    }

    /**
     * The CallStateTracker branch takes neither call id.
     */
    public static void mergeCalls(Context context, int callId, int secondCallId) {
        if (hasLollipopExApi()) {
            TelephoneLollipopExAPI.mergeCalls(callId, secondCallId);
        } else {
            // todo, check on earlier android versions, if there's a way
            CallStateTracker.merge(context);
        }
    }

    /**
     * Takes no Context; without the extended API it only logs a warning.
     */
    public static void disconnectCall(int callId) {
        if (hasLollipopExApi()) {
            TelephoneLollipopExAPI.disconnectCall(callId);
        } else {
            Log.w("RemotePhone", "Telephone.disconnect: not implemented for non-Lollipop");
        }
    }

    /**
     * Without the extended API it only logs a warning and the call stays in the conference.
     */
    public static void splitFromConference(int callId) {
        if (hasLollipopExApi()) {
            TelephoneLollipopExAPI.splitFromConference(callId);
        } else {
            Log.w("RemotePhone", "Telephone.splitFromConference: not implemented for non-Lollipop");
        }
    }
}
