/*
 * Keeps a marker per SMS, holding its id and date, in a local SQLite table, with an in-memory map
 * loaded once from that table; a marker whose date still matches makes syncSms treat an unread
 * message as read. setSmsDate adds, updates or deletes a marker and calls
 * SMSContentObserver.triggerChange after each write that changes something. hasSmsDate tests for a
 * marker with a matching date. syncSms reconciles the markers with a fresh snapshot of SMS states.
 * Every public entry point synchronizes on one static lock and goes through the lazily created
 * singleton.
 */
package talreTo.remotePhone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

public class SMSExtensionsDataBase extends SQLiteOpenHelper {

  // All Static variables
  private static Object lock = new Object();
  // Database Version
  private static final int DATABASE_VERSION = 1;
  // Database Name
  private static final String DATABASE_NAME = "SMSExtensions";

  /**
   * Mirror of the SMS table keyed by message id; null until the first loadCache, after which every
   * write updates both the table and this map.
   */
  private Hashtable<Long,Long> dateCache;

  private static SMSExtensionsDataBase instance;

  // Constructor
  private SMSExtensionsDataBase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  // Creating Tables
  @Override
  public void onCreate(SQLiteDatabase db) {
    Log.d("RemotePhone", "SMSExtensionsDataBase.onCreate");
    // One table: id is the message id and primary key, and date is the message date the marker was
    // stored for.
    String CREATE_TABLE = "CREATE TABLE SMS(id INTEGER PRIMARY KEY,date INTEGER)";
    db.execSQL(CREATE_TABLE);
  }

  // Upgrading database
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // An upgrade discards all markers and recreates the table empty.
    Log.d("RemotePhone", "SMSExtensionsDataBase.onUpgrade");
    // Drop older table if existed
    db.execSQL("DROP TABLE IF EXISTS SMS");

    // Create tables again
    onCreate(db);
  }

  /**
   * Creates the singleton on first use with that caller's context; every caller holds lock, which
   * keeps creation to one instance.
   */
  private static SMSExtensionsDataBase getInstance(Context context) {
    if (instance == null) {
      instance = new SMSExtensionsDataBase(context);
    }
    return instance;
  }

  /**
   * With val true, the marker is inserted if absent or updated if its date differs; with val
   * false, any marker is deleted. A call that would change nothing touches neither the database
   * nor the observer.
   */
  public static void setSmsDate(Context context, long id, long date, boolean val) {

    synchronized (lock) {
      Hashtable<Long, Long> cache = getInstance(context).loadCache();

      Long prevDate = cache.get(id);
      if (val) {
        if (prevDate == null ) {
          SQLiteDatabase db = SMSExtensionsDataBase.getInstance(context).getWritableDatabase();
          ContentValues values = new ContentValues();
          values.put("id", id);
          values.put("date", date);

          // Inserting Row
          db.insert("SMS", null, values);
          db.close();

          cache.put(id,date);
          // Triggers a rescan, whose syncSms can then report this message as read.
          SMSExtensionsDataBase.getInstance(context).notifyObserver();
        } else if (prevDate != date) {

          SQLiteDatabase db = SMSExtensionsDataBase.getInstance(context).getWritableDatabase();
          ContentValues values = new ContentValues();
          values.put("date", date);
          String selection = "id = ?";
          String[] selectionArgs = {String.valueOf(id)};
          db.update("SMS", values, selection, selectionArgs);
          db.close();

          cache.put(id,date);
          SMSExtensionsDataBase.getInstance(context).notifyObserver();
        }
      }

      else {
        if (prevDate != null) {

          SQLiteDatabase db = SMSExtensionsDataBase.getInstance(context).getWritableDatabase();
          String selection = "id = ?";
          String[] selectionArgs = {String.valueOf(id)};
          db.delete("SMS", selection, selectionArgs);
          db.close();

          cache.remove(id);
          SMSExtensionsDataBase.getInstance(context).notifyObserver();
        }
      }
    }
  }


  public static boolean hasSmsDate(Context context,long id, long date) {
    synchronized (lock) {
      Hashtable<Long, Long> cache = getInstance(context).loadCache();
      Long prevDate = cache.get(id);
      return (prevDate != null && prevDate.equals(date));
    }
  }

  /**
   * Step 1: a message the provider already shows as read has its marker dropped. An unread message
   * whose marker date matches is set to read in the passed map, and one with a different marker
   * date has its marker dropped. For example, id 7 is unread with date 1000: a marker of 1000
   * makes read true, and a marker of 900 is deleted.
   */
  public static void syncSms(Context context, HashMap<Long, SMSContentObserver.SMSState> smsState) {
    synchronized (lock) {
      Hashtable<Long, Long> cache = getInstance(context).loadCache();

      // 1. process current smsState to perform updates
      for (Map.Entry<Long, SMSContentObserver.SMSState> e : smsState.entrySet()) {
        long id = e.getKey();
        if (e.getValue().read)
          setSmsDate(context, id, e.getValue().date, false);
        else {
          // an entry stored for the same date marks the message as read

          Long prevDate = cache.get(id);
          if (prevDate != null) {
            if (prevDate.equals(e.getValue().date))
              e.getValue().read = true;
            else {
              setSmsDate(context, id, e.getValue().date, false);
            }
          }

        }
      }

      // 2. process current cache to perform removes
      HashSet<Long> removes = new HashSet<>();
      // Step 2 drops markers whose id is missing from the snapshot, whose date differs, or whose
      // state is still unread. Ids are collected first and deleted afterwards because setSmsDate
      // removes from the map being iterated.
      for (Map.Entry<Long, Long> e : cache.entrySet()) {
        Long cachedDate = e.getValue();
        SMSContentObserver.SMSState state = smsState.get(e.getKey());
        if (state == null || !cachedDate.equals(state.date) || !state.read) {
          removes.add(e.getKey());
        }
      }

      for (Long id : removes)
        setSmsDate(context, id, 0, false);
    }
  }


  /**
   * Reads every row once, with column 0 as the id and column 1 as the date. If an exception
   * occurs, the partly filled map is kept and, being non-null, is used from then on.
   */
  private Hashtable<Long, Long> loadCache() {
    if (dateCache == null) {
      dateCache = new Hashtable<>();
      try {
        SQLiteDatabase db = getWritableDatabase();
        String query = "SELECT  * FROM SMS";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
          do {
            long id = cursor.getLong(0);
            long date = cursor.getLong(1);
            dateCache.put(id, date);
          } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        Log.d("RemotePhone", "SMSExtensionsDataBase.GetSMSRead: " + dateCache.size() + " entries found.");
      } catch (Exception err) {
        Log.e("RemotePhone", "SMSExtensionsDataBase.GetSMSRead" + err.toString());
      }
    }
    return dateCache;
  }

  private void notifyObserver() {
    SMSContentObserver.triggerChange();
  }

}
