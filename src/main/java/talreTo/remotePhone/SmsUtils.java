/*
 * Reads SMS messages from the system content provider into Message2 objects and marks messages as
 * read. Every row is mapped the same way: id, address, date, body, folder and read flag, with the
 * contact looked up by number. A message counts as read if the provider says so or
 * SMSExtensionsDataBase holds a matching id and date. markAsRead goes through loadMessagesByIds,
 * writes read and seen to the provider and records the id and date locally, so later loads also
 * see it as read. Errors are printed and swallowed, so callers get whatever was gathered before
 * the failure.
 */
package talreTo.remotePhone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.Vector;

import talreTo.remotePhone.sync.Message2;
import talreTo.remotePhone.sync.MessageFolder;

public class SmsUtils {
    public final static Uri smsUri = Uri.parse("content://sms");
    public final static Uri conversationsUri = Uri
	    .parse("content://mms-sms/conversations");

    /**
     * Queries one id at a time and returns entries in request order. An unknown id adds null, so
     * the result keeps one slot per id; for example, ids [7, 99] with 99 missing give [msg7,
     * null]. An exception stops the loop and leaves a shorter list.
     */
    public static List<Message2> loadMessagesByIds(Context context,
	    List<Long> messageIds) {
	Vector<Message2> messages = new Vector<Message2>();
	ContentResolver cr = context.getContentResolver();

	Cursor cur = null;
	try {
	    for (int i = 0; i < messageIds.size(); ++i) {
		boolean added = false;
		try {
		    // Column 1 (person) is fetched but never read; the indices used below depend on this
		    // projection order.
		    cur = cr.query(SmsUtils.smsUri, new String[] { "_ID", "person", "address",
			    "date", "body", "type", "read" }, "_ID=?",
			    new String[] { String.valueOf(messageIds.get(i)) }, null);
		    if (cur != null) {
			while (cur.moveToNext()) {
			    Message2 item = new Message2();
			    item.messageId = cur.getLong(0);
			    item.address = cur.getString(2);
			    item.timestamp = cur.getLong(3);
			    item.body = cur.getString(4);
			    item.folder = MessageFolder.fromCode(cur.getInt(5));
			    item.isRead = cur.getInt(6) != 0;
			    item.contact = ContactReader.getContactByNumber(
				    context, item.address);
			    // a message already marked as read locally counts as read
			    if (!item.isRead
				    && SMSExtensionsDataBase.hasSmsDate(
					    context, item.messageId,
					    item.timestamp)) {
				item.isRead = true;
			    }
			    messages.add(item);
			    added = true;
			}
		    }
		} finally {
		    if (cur != null) {
			cur.close();
		    }
		}
		// keep one entry per requested id, null when it was not found
		if (!added) {
		    messages.add(null);
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	} finally {
	    if (cur != null) {
		try {
		    cur.close();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
	}

	return messages;
    }

    /**
     * Each found message gets two updates, read and then seen, plus the local record, and ids with
     * no row are skipped. A failure partway leaves the earlier messages already updated.
     */
    public static void markAsRead(Context context, List<Long> lstId) {
	ContentResolver cr = context.getContentResolver();
	try {
	    ContentValues values = new ContentValues();
	    values.put("read", 1);
	    ContentValues seenValues = new ContentValues();
	    seenValues.put("seen", 1);

	    for (Message2 msg : loadMessagesByIds(context, lstId)) {
		if (msg == null)
		    continue; // the id is not in the SMS store
		cr.update(SmsUtils.smsUri, values, "_ID=?",
			new String[] { String.valueOf(msg.messageId) });
		cr.update(SmsUtils.smsUri, seenValues, "_ID=?",
			new String[] { String.valueOf(msg.messageId) });
		SMSExtensionsDataBase.setSmsDate(context, msg.messageId,
			msg.timestamp, true);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static List<Message2> loadMessages(Context context, int maxMessages,
	    int type) {
	Vector<Message2> messages = new Vector<Message2>();
	ContentResolver cr = context.getContentResolver();

	Cursor sms = null;
	String sortOrder;
	try {
	    String whereClause = null;
	    // A type of -1 means all folders; any other value filters rows by its raw type code.
	    if (type != -1) {
		whereClause = "type = " + type;
	    }

	    if (maxMessages > 1000) {
		maxMessages = 1000;
	    }
	    // The row limit rides on the sort order string; for example, maxMessages 5000 is capped
	    // and yields "date DESC LIMIT 1000", newest first.
	    sortOrder = "date DESC LIMIT " + maxMessages;

	    sms = cr.query(SmsUtils.smsUri, new String[] { "_ID", "person", "address", "date",
		    "body", "type", "read" }, whereClause, null, sortOrder);

	    if (sms != null) {
		while (sms.moveToNext()) {
		    Message2 item = new Message2();
		    item.messageId = sms.getLong(0);
		    item.address = sms.getString(2);
		    item.timestamp = sms.getLong(3);
		    item.body = sms.getString(4);
		    item.folder = MessageFolder.fromCode(sms.getInt(5));
		    item.isRead = sms.getInt(6) != 0;
		    item.contact = ContactReader.getContactByNumber(context,
			    item.address);

		    if (!item.isRead
			    && SMSExtensionsDataBase.hasSmsDate(context,
				    item.messageId, item.timestamp)) {
			item.isRead = true;
		    }

		    messages.add(item);
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	} finally {
	    if (sms != null) {
		try {
		    sms.close();
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
	    }
	}

	return messages;
    }
}
