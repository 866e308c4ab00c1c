/*
 * Watches the SMS and conversations content URIs and turns bursts of change notifications into one
 * diff of message ids, which is reported to RemotePhone. register starts a single static worker
 * thread, unregister stops it, and triggerChange forces a rescan. The observers only set a pending
 * flag and wake the worker. The worker waits until notifications stop for 400 ms, queries the
 * newest messages again and compares each id's type, date and read flag with the previous
 * snapshot. SMSExtensionsDataBase can set read flags during each query and calls triggerChange
 * when its stored markers change.
 */
package talreTo.remotePhone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import talreTo.remotePhone.sync.Message2;

public class SMSContentObserver {

  /**
   * Static single instance; register does nothing while it is set, so repeated calls never add
   * duplicate observers.
   */
  private static SMSDataObserverThread observerThread;

  public static void register(Context context) {
    if (observerThread == null) {
      observerThread = SMSDataObserverThread.create(context);
      Log.d("RemotePhone", "SMSContentObserver registered");
    }
  }

  public static void unregister(Context context) {
    if (observerThread != null) {
      observerThread.unregisterObservers();
      observerThread = null;
      Log.d("RemotePhone", "SMSContentObserver unregistered");
    }
  }

  /**
   * Does nothing while unregistered, so calls from SMSExtensionsDataBase are dropped while
   * observation is off.
   */
  public static void triggerChange() {
    if (observerThread != null) {
      observerThread.triggerChange();
      Log.d("RemotePhone", "SMSContentObserver TriggerChanged");
    }
  }

  /**
   * lock guards changePending and stopped and is the monitor the worker waits on; lastStates is
   * read and written only by the worker thread in run and handleChange.
   */
  private static class SMSDataObserverThread extends Thread {

    private Context context;
    private DataContentObserver smsObserver;
    private DataContentObserver dataObserver;
    private Object lock = new Object();
    private boolean changePending;
    private boolean stopped;
    private HashMap<Long, SMSState> lastStates;

    private SMSDataObserverThread(Context context) {
      this.context = context;
    }

    /**
     * Both observers are registered with notifyForDescendants set to true, so a change to any URI
     * below either root also signals the worker.
     */
    public static SMSDataObserverThread create(Context context) {
      // create thread before registration because the observers signal it
      SMSDataObserverThread thread = new SMSDataObserverThread(context);
      thread.setName("SMSDataObserverThread");

      // init
      ContentResolver cr = context.getContentResolver();

      // register sms observer
      thread.smsObserver = new DataContentObserver(SmsUtils.smsUri, thread);
      cr.registerContentObserver(SmsUtils.smsUri, true, thread.smsObserver);

      // register conversations observer
      thread.dataObserver = new DataContentObserver(SmsUtils.conversationsUri, thread);
      cr.registerContentObserver(SmsUtils.conversationsUri, true, thread.dataObserver);

      // start thread
      thread.start();

      return thread;
    }

    /**
     * smsObserver doubles as the registered flag, so a second call does nothing; signalStop lets
     * the worker exit at its next check of stopped.
     */
    public void unregisterObservers() {
      if (smsObserver != null) {
        ContentResolver cr = context.getContentResolver();
        cr.unregisterContentObserver(smsObserver);
        cr.unregisterContentObserver(dataObserver);
        smsObserver = null;
        dataObserver = null;

        signalStop();
        Log.d("RemotePhone", "SMSContentObserver unregistered");
      }
    }

    public void triggerChange() {
      signalChange();
    }

    @Override
    public void run() {
      // The first snapshot is taken before any change is handled, so messages that exist at start
      // are never reported as new.
      lastStates = queryMessages(context);
      while (true) {
        boolean changed = false;

        // wait until no further change arrives within 400ms
        while (true) {
          // Each pass takes and clears the flag; if it was set, the worker sleeps 400 ms and
          // checks again. For example, notifications at 0, 100 and 300 ms give passes at 0, 400
          // and 800 ms; the last finds nothing pending, so handleChange runs once.
          boolean pending;
          synchronized (lock) {
            if (stopped)
              return;
            pending = changePending;
            changePending = false;
          }

          if (!pending)
            break;

          changed = true;
          try {
            sleep(400);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }

        // handle change
        if (changed)
          handleChange();

        // wait for change
        synchronized (lock) {
          // The flag is checked again under the lock before waiting, so a signal that arrived
          // during handleChange is not lost; signalChange and signalStop set their flag under the
          // same lock before calling notify.
          if (!changePending && !stopped) {
            try {
              lock.wait();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

    /**
     * Builds a map from id to state for the newest messages, with LIMIT 1000 appended to the sort
     * order to cap the rows. syncSms then reconciles the map with the stored markers and may set
     * read to true in the returned states, so the diff sees those adjusted flags.
     */
    private static HashMap<Long, SMSState> queryMessages(Context context) {
      HashMap<Long, SMSState> ids = new HashMap<Long, SMSState>();
      ContentResolver cr = context.getContentResolver();
      Cursor cur = null;
      try {
        long ticks0 = System.currentTimeMillis();
        String[] projection = new String[] {
            "_ID",
            "type",
            "date",
            "read"
        };
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = "date DESC LIMIT 1000";
        // A null cursor leaves the map empty, and handleChange would then report every previous id
        // as removed.
        cur = cr.query(SmsUtils.smsUri, projection, selection, selectionArgs, sortOrder);
        long ticks1 = System.currentTimeMillis();
        Log.d("RemotePhone", "SMSContentObserver.query: " + (ticks1 - ticks0) + "ms");
        if (cur != null) {
          while (cur.moveToNext()) {
            long id = cur.getLong(0);
            int type = cur.getInt(1);
            long date = cur.getLong(2);
            int read = cur.getInt(3);

            SMSState state = new SMSState();
            state.type = type;
            state.date = date;
            state.read = read != 0;

            // set id
            ids.put(id, state);
          }
        }

        SMSExtensionsDataBase.syncSms(context, ids);

        long ticks2 = System.currentTimeMillis();
        Log.d("RemotePhone", "SMSContentObserver.getData: " + (ticks2 - ticks0) + "ms");
      } finally {
        if (cur != null)
          cur.close();
      }
      return ids;
    }

    /**
     * Ids found only in the new map are new, ids in both whose type, date or read flag differ are
     * changed, and ids found only in lastStates are removed.
     */
    private void handleChange() {
      Log.d("RemotePhone", "DataContentObserver handleChange...");

      long ticks0 = System.currentTimeMillis();
      HashMap<Long, SMSState> ids = queryMessages(context);

      // calculate new, changed and removed messages
      Vector<Long> directIds = new Vector<>();
      Vector<Long> newIds = new Vector<>();
      Vector<Long> changedIds = new Vector<>();
      Vector<Long> removedIds = new Vector<>();
      for (Map.Entry<Long, SMSState> e : ids.entrySet()) {
        SMSState vs = lastStates.get(e.getKey());
        if (vs == null) {
          // Only new inbox messages dated less than 26 hours before ticks0 are also forwarded in
          // full; 26 * 60 * 60000 is 93,600,000 ms.
          newIds.add(e.getKey());
          // incoming messages of the last 26 hours
          if (e.getValue().type == Telephony.Sms.MESSAGE_TYPE_INBOX && (ticks0 - e.getValue().date) < 26 * 60 * 60000)
            directIds.add(e.getKey());
        } else if (!vs.matches(e.getValue())) {
          changedIds.add(e.getKey());
        }
      }

      // Snapshots are capped at 1000 rows, so an id that falls out of that window is also reported
      // as removed.
      for (Long l : lastStates.keySet()) {
        if (!ids.containsKey(l))
          removedIds.add(l);
      }

      // Replaced before any callback, so a change that arrives while RemotePhone is being notified
      // is diffed against this snapshot.
      lastStates = ids;

      long ticks1 = System.currentTimeMillis();

      // forward recent incoming messages and report changed ids
      {
        {
          // At most 10 are forwarded, taken from the end of directIds; 14 candidates forward
          // indexes 4 to 13. directIds follows HashMap iteration order, not date order.
          int directMessageCount = directIds.size();
          if (directMessageCount > 10) directMessageCount = 10;

          if (directMessageCount > 0) {
            List<Long> shortList = new Vector<>();
            for (int i = directIds.size() - directMessageCount; i < directIds.size(); i++)
              shortList.add(directIds.get(i));

            // Null entries in the result are skipped and not forwarded.
            List<Message2> messages = SmsUtils.loadMessagesByIds(context, shortList);
            for (Message2 msg : messages) {
              if (msg != null)
                RemotePhone.onNewSms(msg);
            }
          }
        }

        // report new, changed and removed ids
        if ((newIds.size() > 0) || (changedIds.size() > 0) || (removedIds.size() > 0)) {
          // Called only when at least one of the three lists is non-empty.
          RemotePhone.onSmsIdsChanged(newIds, changedIds, removedIds);
        }

        // log new, changed and removed ids
        StringBuilder sb = new StringBuilder();
        // Each list is logged as its size and its first five ids, with "..." when there are more.
        sb.append("SMSContentObserver.onChange: new ids: ").append(newIds.size()).append(" {");
        for (int i = 0; i < Math.min(newIds.size(), 5); i++) {
          if (i > 0)
            sb.append(", ");
          sb.append(newIds.get(i));
        }
        if (newIds.size() > 5)
          sb.append("...");
        sb.append("}");
        sb.append(" changed ids: ").append(changedIds.size()).append(" {");
        for (int i = 0; i < Math.min(changedIds.size(), 5); i++) {
          if (i > 0)
            sb.append(", ");
          sb.append(changedIds.get(i));
        }
        if (changedIds.size() > 5)
          sb.append("...");
        sb.append("}");
        sb.append(" removed ids: ").append(removedIds.size()).append(" {");
        for (int i = 0; i < Math.min(removedIds.size(), 5); i++) {
          if (i > 0)
            sb.append(", ");
          sb.append(removedIds.get(i));
        }
        if (removedIds.size() > 5)
          sb.append("...");
        sb.append("}");
        sb.append(" ").append((ticks1 - ticks0) + "ms");
        Log.d("RemotePhone", sb.toString());
      }
    }

    /**
     * Called from observer callbacks and triggerChange on threads other than the worker; notify
     * wakes the worker if it is waiting.
     */
    private void signalChange() {
      synchronized (lock) {
        changePending = true;
        lock.notify();
      }
    }

    private void signalStop() {
      synchronized (lock) {
        stopped = true;
        lock.notify();
      }
    }

    /**
     * Created with a null Handler; onChange only forwards to signalChange, so the queries always
     * run on the worker thread.
     */
    private static class DataContentObserver extends ContentObserver {

      private Uri uri;
      private SMSDataObserverThread owner;

      public DataContentObserver(Uri uri, SMSDataObserverThread owner) {
        super(null);
        this.uri = uri;
        this.owner = owner;
      }

      @Override
      public boolean deliverSelfNotifications() {
        return false;
      }

      @Override
      public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Log.d("RemotePhone", "DataContentObserver onChange: " + uri.toString());
        owner.signalChange();
      }
    }
  }

  /**
   * A snapshot of one message; matches compares type, date and read, and any difference counts as
   * a change in handleChange.
   */
  public static class SMSState {
    public int type;
    public long date;
    public boolean read;

    public boolean matches(SMSState s) {
      return type == s.type && date == s.date && read == s.read;
    }
  }
}
