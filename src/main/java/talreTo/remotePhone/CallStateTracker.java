/*
 * Keeps a table of the phone's current calls and pushes each change to RemotePhone. The table is
 * fed by a dynamic proxy that is registered through reflection as the platform's call state
 * listener. startCallStateListener builds and registers the proxy, and its handler passes each
 * onCallStateChanged into updateCall. updateCall creates, updates or removes TrackedCall entries
 * in the static calls table and sends every changed entry in one batch. Conferenced calls are
 * attached to the blank-number call and take on its mapped state. stopCallStateListener
 * unregisters the proxy and empties the table, and the remaining methods call hold, merge and DTMF
 * methods on TelephonyManager by reflection.
 */
package talreTo.remotePhone;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import talreTo.remotePhone.TelephonyCallHelper.CallInfo;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

class CallStateTracker
{
  /**
   * The registered proxy, or null while not listening; it makes a second start a no-op and lets
   * stop run, and stop must pass this same object to remove the listener.
   */
  private static Object proxyListener;
  
  // - call state
  private static Hashtable<Integer, TrackedCall> calls = new Hashtable<Integer, TrackedCall>();

  
  /**
   * Registers the proxy once. Any reflection failure is logged and leaves proxyListener unset, so
   * a later call tries again.
   */
  public static void startCallStateListener(Context context) 
  {
    if (proxyListener == null)
    {
      try
      {
        // The permission result only decides whether a log line is written; registration goes
        // ahead either way.
        if (TelephonyCallHelper.hasReadPrivilegedPhoneStatePermission(context))
          Log.w("RemotePhone","startCallStateListener: checkPermissionReadPrivilegedPhoneState ok");
        
        // The listener interface is loaded by name at run time; if it is absent,
        // ClassNotFoundException lands in the catch below.
        Class<?> callStateListenerClass = TelephonyCallHelper.class.getClassLoader().loadClass("android.telephony.CallStateListener");
        
        InvocationHandler handler = new CallStateHandler();
        
        // The proxy implements only the listener interface and routes every call on it to
        // CallStateHandler.invoke.
        Object listener = Proxy.newProxyInstance(TelephonyCallHelper.class.getClassLoader(), 
                                               new Class[] { callStateListenerClass },
                                               handler);

        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // - android.telephony.CallStateListener
        Method addCallStateListener = telManager.getClass().getMethod("addCallStateListener", new Class[] { callStateListenerClass });
        addCallStateListener.setAccessible(true);

        addCallStateListener.invoke(telManager, new Object[] { listener });
        proxyListener = listener;
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        Log.w("RemotePhone", "startCallStateListener: ", e);
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Unregisters the object held in proxyListener. Only on success does it clear that field and the
   * call table, so if any reflective step throws, both remain and the next stop tries again.
   */
  public static void stopCallStateListener(Context context) 
  {
    if (proxyListener != null)
    {
      try 
      {
        if (TelephonyCallHelper.hasReadPrivilegedPhoneStatePermission(context))
          Log.w("RemotePhone","stopCallStateListener: checkPermissionReadPrivilegedPhoneState ok");

        Class<?> callStateListenerClass = TelephonyCallHelper.class.getClassLoader().loadClass("android.telephony.CallStateListener");
        
        TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        
        // - android.telephony.CallStateListener
        Method removeCallStateListener = telManager.getClass().getMethod("removeCallStateListener", new Class[] { callStateListenerClass });
        removeCallStateListener.setAccessible(true);
        removeCallStateListener.invoke(telManager, new Object[] { proxyListener });
        proxyListener = null;
         
        // Runs after unregistering so no late event can refill the table.
        clearCalls();
       
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        Log.w("RemotePhone", "stopCallStateListener: ", e);
      } catch (NoSuchMethodException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

  
  /**
   * Serves every method called on the proxy: hashCode, equals and toString are answered by the
   * handler's own Object methods, and onCallStateChanged feeds updateCall.
   */
  private static class CallStateHandler implements InvocationHandler {
    // - interface android.telephony.CallStateListener
    // - public void onCallStateChanged(int callId, int state, String number)
   
    public Object invoke(Object proxy, Method method, Object[] args) {
      // Every path that reaches the final return yields null, which suits the listener's void
      // method.
      Object ret = null;
      
      if (args == null || args.length == 0) {
        if (method.getName().equals("hashCode")) {
          return hashCode();
        }
      }

      if (args != null && args.length == 1) {
        // The parameter type check picks equals(Object) and no other one-argument method named
        // equals.
        if (method.getName().equals("equals") &&
            method.getParameterTypes()[0] == Object.class) {
          return equals(args[0]);
        }
      }

      if (args == null || args.length == 0) {
        if (method.getName().equals("toString")) {
          return toString();
        }
      }
      
      // The arguments are unboxed in the order callId, state, number given by the signature above;
      // any other method name falls through to a null return.
      if (method.getName().equals("onCallStateChanged"))
      {
        int callId  = (Integer) args[0];
        int state   = (Integer) args[1];
        String number = (String) args[2];       
        
        // The label is only for the log line; an unlisted value such as 12 is logged as "12".
        String stateStr = Integer.toString(state);
             if (state == 7 ) stateStr = "ONHOLD";
        else if (state == 1 ) stateStr = "IDLE";
        else if (state == 4 ) stateStr = "CALL_WAITING";
        else if (state == 10) stateStr = "CONFERENCED";
        else if (state == 8 ) stateStr = "DISCONNECTING";
        else if (state == 9 ) stateStr = "DISCONNECTED";
        else if (state == 5 ) stateStr = "DIALING";
        else if (state == 3 ) stateStr = "INCOMING";
        else if (state == 6 ) stateStr = "REDIALING";
        else if (state == 2 ) stateStr = "ACTIVE";
        else if (state == 0 ) stateStr = "INVALID";

        Log.i("RemotePhone","onCallStateChanged: callId: " + callId + ", state: " + stateStr + " number: " + number);
        
        // updateCall gets the raw state, not the label.
        updateCall(callId, state, number);
      }
      
      return ret;
    }
  }

  
  /**
   * Reuses CallInfo fields as follows. state holds the callId of the blank-number call this call
   * is attached to, or -1. capabilities holds the mapped call state. rawState keeps the raw state
   * from the listener.
   */
  private static class TrackedCall extends CallInfo
  {
    public int rawState;
   
    /**
     * True only for an empty string; a null number counts as having a number.
     */
    public boolean hasNoNumber()
    {
      return "".equals(number);
    }
  }
 
  
  /**
   * Returns a new Vector, in Hashtable iteration order, that holds the live TrackedCall objects,
   * so later updates to a call show through the returned list.
   */
  public static List<CallInfo> getCalls() 
  {
    Vector<CallInfo> callInfos = new Vector<CallInfo>();
    
    for (int callId: calls.keySet())
    {
      TrackedCall call = calls.get(callId);
      if (!(call.rawState == 10 && call.state == -1)) // skip conferenced calls not attached to a conference
        callInfos.add(call);
    }
    
    return callInfos;
  }
  
  /**
   * Empties the table and reports an empty list to RemotePhone in one step, without the per-call
   * removal entries that updateCall sends.
   */
  private static void clearCalls()
  {
    calls.clear();
    RemotePhone.setCalls(new Vector<CallInfo>());    
  }
  
  
  
  /**
   * Converts a raw listener state into the value stored in capabilities. By the handler's labels,
   * DIALING (5) and REDIALING (6) both give 1, IDLE (1) and DISCONNECTED (9) both give 7, INCOMING
   * (3) and CALL_WAITING (4) keep the default 2, INVALID 0 gives 0, ACTIVE 2 gives 4, ONHOLD 7
   * gives 3 and DISCONNECTING 8 gives 10. CONFERENCED (10) and unknown values are logged and give
   * 0.
   */
  private static int mapCallState(int gsmPhoneCallState)
  {
    int callState = 2;
    
    switch (gsmPhoneCallState)
    {
      case 0:
        callState = 0;
        break;
      case 1:
        callState = 7;
        break;
      case 2:
        callState = 4;
        break;
      case 3:
      case 4:
        break;
      case 5:
        callState = 1;
        break;
      case 6:
        callState = 1;
        break;
      case 7:
        callState = 3;
        break;
      case 8:
        callState = 10;
        break;
      case 9:
        callState = 7;
        break;
        
      case 10:
        Log.e("RemotePhone","getTelephoneCallState: call state CONFERENCED not supported");
        callState = 0;
        break;
        
      default:
        Log.e("RemotePhone","getTelephoneCallState: unknown call state: " + gsmPhoneCallState);
        callState = 0;
        break;
     }
    
    return callState;
  }
 
  /**
   * Returns the first call, in Hashtable iteration order, whose number is the empty string, or
   * null if none has one.
   */
  private static TrackedCall findBlankNumberCall()
  {
    TrackedCall call = null;
    
    for (int callId: calls.keySet())
    {
      call = calls.get(callId);        
      if (call.hasNoNumber())
        return call;
    }
    
    return null;
  }
  
  
  /**
   * Applies one listener event to the table and collects each TrackedCall it changes into chained.
   * Events for an unknown callId with raw state 9 or 1 are dropped, and an event that changes
   * nothing sends nothing.
   */
  private static void updateCall(int callId, int state, String number)
  {
    // Each add is guarded by contains so that a call modified twice in one event is sent once.
    Vector<CallInfo> chained = new Vector<CallInfo>();

    if (calls.containsKey(callId))
    {
      TrackedCall call = calls.get(callId);
      call.rawState = state;

      int callState;
      
      // A conferenced call takes the mapped state of the blank-number call and stores that call's
      // id in state. With no such call its mapped state becomes 0 and any earlier attachment is
      // kept.
      if (state == 10)
      {
        callState = 0;
        TrackedCall call2 = findBlankNumberCall();
        if (call2 != null)
        {
          callState = call2.capabilities;
          
          if (call.state != call2.callId)
          {
            call.state = call2.callId;
            if (!chained.contains(call)) 
              chained.add(call);           
          }
        }
      }
      else
      {
        // Any other raw state detaches the call. For example, a call at raw state 10 that was
        // attached to blank call 3 and now reports 2 gets state -1 and is queued even if its
        // mapped state is unchanged.
        if (call.state != -1)
        {
          call.state = -1;
          if (!chained.contains(call)) 
            chained.add(call);           
        }
        
        callState = mapCallState(state);
      }
      
      // On removal, the call is sent once more with rawState 9 and capabilities 7, so clients can
      // drop it. Calls attached to it are detached.
      if (state == 9 || state == 1)
      {
        // On this path the callState computed above is not used, because the fixed removal values
        // overwrite it.
        calls.remove(callId);  

        call.rawState = 9;
        call.capabilities = 7;
        
        if (!chained.contains(call)) 
          chained.add(call); 

        // Calls that were attached keep their mapped state; only their link is reset to -1.
        for (int callId2: calls.keySet())
        {
          TrackedCall call2 = calls.get(callId2);        
          if (call2.state == call.callId)
          {
            call2.state = -1;
            if (!chained.contains(call2)) 
              chained.add(call2);           
          }
        }        
      } 
      else
      {
        // Compares the mapped state and the number with null-aware equality. For example, raw 3
        // followed by raw 4 with the same number maps to 2 both times, so nothing is sent, though
        // rawState was already updated.
        boolean changed = call.capabilities != callState ||
                          ((call.number == null && number != null) || 
                           (call.number != null && number == null) ||
                           (call.number != null && !call.number.equals(number)));
        
        if (changed)
        {
          call.capabilities = callState;
          call.number = number;
          
          if (!chained.contains(call))
            chained.add(call);
          
          // When the blank-number call itself changes, each call attached to it copies its new
          // mapped state, which keeps conference members in step.
          if (call.hasNoNumber())
          {
            for (int callId2: calls.keySet())
            {
              TrackedCall call2 = calls.get(callId2);        
              if (call2.state == call.callId)
                if (call.capabilities != call2.capabilities)
                {
                  call2.capabilities = call.capabilities;
                  if (!chained.contains(call2))
                    chained.add(call2);
                }
            }
          }
        }
      }
    }
    else if (state != 9 && state != 1)
    {
      // A new call starts detached with its mapped state. If its number is blank, every call
      // currently at raw state 10 is attached to it and copies its mapped state.
      TrackedCall call = new TrackedCall();
      call.callId = callId;
      call.state = -1;
      call.rawState = state;
      call.capabilities = mapCallState(state);
      call.number = number;
      
      calls.put(callId, call);
      chained.add(call);
        
      if (call.hasNoNumber())
      {
        for (int callId2: calls.keySet())
        {
          TrackedCall call2 = calls.get(callId2);        
          if (call2.rawState == 10)
          {
            call2.state = call.callId;
            call2.capabilities = call.capabilities;
            
            chained.add(call2);
          }
        }
      }
    }
 
    
    // At most one updateCalls call per event, carrying all the affected calls together.
    if (chained.size() > 0)
      RemotePhone.updateCalls(chained);
  }
  
  
  /**
   * Invokes TelephonyManager's public no-argument toggleHold by reflection. The permission check
   * only logs, and any reflective failure is logged or printed and then swallowed, so the caller
   * learns nothing of the outcome.
   */
  public static void toggleHold(Context context)
  {
    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      if (TelephonyCallHelper.hasModifyPhoneStatePermission(context))
        Log.w("RemotePhone","toggleHold: checkPermissionModifyPhoneState ok");
      
      Method toggleHold = telManager.getClass().getMethod("toggleHold");
      toggleHold.invoke(telManager);  
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "toggleHold: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Follows the toggleHold pattern for the no-argument merge method.
   */
  public static void merge(Context context)
  {
    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      if (TelephonyCallHelper.hasModifyPhoneStatePermission(context))
        Log.w("RemotePhone","merge: checkPermissionModifyPhoneState ok");
      
      Method merge = telManager.getClass().getMethod("merge");
      merge.invoke(telManager);  
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "merge: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }    
  }
  
  /**
   * Looks the method up by its exact (char, boolean) signature. c and longly are boxed into the
   * Object array, and invoke unboxes them.
   */
  public static void playDtmfTone(Context context, char c, boolean longly)
  {
    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      if (TelephonyCallHelper.hasModifyPhoneStatePermission(context))
        Log.w("RemotePhone","playDtmfTone: checkPermissionModifyPhoneState ok");
      
      Method playDtmfTone = telManager.getClass().getMethod("playDtmfTone", new Class[] { char.class, boolean.class });
      playDtmfTone.invoke(telManager, new Object[] { c, longly });  
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "playDtmfTone: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }    
  }
  
  /**
   * Follows the toggleHold pattern for the no-argument stopDtmfTone method.
   */
  public static void stopDtmfTone(Context context)
  {
    TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      if (TelephonyCallHelper.hasModifyPhoneStatePermission(context))
        Log.w("RemotePhone","stopDtmfTone: checkPermissionModifyPhoneState ok");
      
      Method stopDtmfTone = telManager.getClass().getMethod("stopDtmfTone");
      stopDtmfTone.invoke(telManager);  
    } catch (InvocationTargetException e) {
      Log.w("RemotePhone", "stopDtmfTone: ", e);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalArgumentException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    }    
  }
  
}
