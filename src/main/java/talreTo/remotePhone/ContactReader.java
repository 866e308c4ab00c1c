/*
 * Reads phone data from Android content providers into the sync model objects: call log entries, a
 * contact looked up by phone number, the full details of one contact, and a list of all contacts.
 * getCallLogs matches each call row to an Attachment through getContactByNumber. getContacts and
 * getContactByNumber both pick the most complete structured name with nameScore. getContact runs
 * one Data query per kind of detail (name, phones, emails, photo, organizations, postal addresses)
 * and groups the multi-valued details by their type. Each cursor is closed in a finally block
 * before the next query opens.
 */
package talreTo.remotePhone;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.Collection;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import talreTo.remotePhone.sync.AddressBook;
import talreTo.remotePhone.sync.AddressType;
import talreTo.remotePhone.sync.Attachment;
import talreTo.remotePhone.sync.Contact;
import talreTo.remotePhone.sync.EmailAddress;
import talreTo.remotePhone.sync.EmailType;
import talreTo.remotePhone.sync.Organization;
import talreTo.remotePhone.sync.OrganizationType;
import talreTo.remotePhone.sync.PersonName;
import talreTo.remotePhone.sync.PhoneNumber;
import talreTo.remotePhone.sync.PhoneNumberType;
import talreTo.remotePhone.sync.PostalAddress;

class ContactReader {

	// Get the most recent call from the log
	public static Contact getLastCall(Context c, int typeFilter) {
		List<Contact> calls = getCallLogs(c, 1, typeFilter);
		return calls.size() > 0 ? calls.get(0) : null;
	}

	// Read the calls from the log
	public static List<Contact> getCallLogs(Context c, int count, int typeFilter) {
		Vector<Contact> calls = new Vector<Contact>();
		ContentResolver cr = c.getContentResolver();
		Cursor cur = null;
		try {
			String sel = null;
			// Example: typeFilter 3 yields a selection matching type 3 only, while -1 leaves sel
			// null and every call type is returned.
			if (typeFilter != -1)
				sel = CallLog.Calls.TYPE + " = " + typeFilter;
			// With count 5 the sort argument becomes the default order followed by " LIMIT 5", so
			// the provider returns at most five rows.
			cur = cr.query(CallLog.Calls.CONTENT_URI, new String[] {
					CallLog.Calls._ID, CallLog.Calls.NUMBER,
					CallLog.Calls.DATE, CallLog.Calls.DURATION,
					CallLog.Calls.TYPE }, sel, null, CallLog.Calls.DEFAULT_SORT_ORDER + " LIMIT " + count);
			// The query may return null, and then the empty vector is returned.
			if (cur != null) {
				while (cur.moveToNext()) {
					Contact call = new Contact();
					// The call log row is read by position: id, number, date, duration, type.
					call.callLogId = cur.getLong(0);
					call.number = cur.getString(1);
					call.date = cur.getLong(2);
					call.duration = cur.getLong(3);
					call.type = cur.getInt(4);
					// This is one phone lookup per call row; a null or empty number gives a null
					// contact.
					call.contact = getContactByNumber(c, call.number);
					calls.add(call);
				}
			}
		} catch (Exception e) {
			// A failure while querying or reading is only printed, and the rows read before it are
			// still returned.
			e.printStackTrace();
		} finally {
			if (cur != null)
				try {
					cur.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
		}
		return calls;
	}

	// Helper for getContacts/getContactByNumber. Indicates how complete a
	// name is.
	private static int nameScore(String givenName, String familyName) {
		int result = 0;
		if (givenName != null && givenName.length() != 0)
			result += givenName.length();
		else
			result -= 10;
		if (familyName != null && familyName.length() != 0)
			result += familyName.length();
		else
			result -= 10;
		return result;
	}

	// Get the name for a person with the given number (if available)
	public static Attachment getContactByNumber(Context c, String phoneNumber) {
		if (phoneNumber == null || phoneNumber.equals(""))
			return null;
		Attachment result = null;
		ContentResolver cr = c.getContentResolver();
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phoneNumber));
		String[] CONTACTS_PROJECTION = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME };
		Cursor cursor = cr
				.query(uri, CONTACTS_PROJECTION, null, null, null);
		try {
			if (cursor != null) {
				// When several contacts match the number, each row replaces result, so the contact
				// from the last row is the one kept.
				while (cursor.moveToNext()) {
					result = new Attachment();
					result.contactId = cursor.getLong(0);
					result.displayName = cursor.getString(1);
				}
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		// Name
		if (result != null) {
			// The contact id is placed in the selection string in quotes, and only StructuredName
			// rows of that contact are returned.
			Cursor names = cr.query(ContactsContract.Data.CONTENT_URI,
					new String[] {
							ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
							ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME },
					ContactsContract.Data.CONTACT_ID + "='"
							+ result.contactId + "' AND "
							+ ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
							+ "'", null, null);
			try {
				if (names != null) {
					while (names.moveToNext()) {
						String displayName = names.getString(0);
						String givenName = names.getString(1);
						String familyName = names.getString(2);
						// result starts with null given and family names, which score -20. So the
						// first row with any name part replaces the display name from the lookup.
						// A later row replaces it only with a strictly higher score, so on a tie
						// the earlier row stays.
						if (nameScore(givenName, familyName) > nameScore(result.givenName, result.familyName)) {
							result.displayName = displayName;
							result.givenName = givenName;
							result.familyName = familyName;
						}
					}
				}
			} finally {
				if (names != null)
					names.close();
			}
		}

		return result;
	}

	// Cached contact details, returned by getContact when set
	private static AddressBook cachedContact = null;

	// Get detailed information about the contact with the given contact id
	public static AddressBook getContact(Context c, long contactId) {
		
		// When cachedContact is non-null it is returned at once and none of the queries below run.
		if (cachedContact != null)
			return cachedContact;
		
		// Each section below queries the Data table for one MIME type, passing the contact id as a
		// bound argument. A section's map is only assigned when its cursor is non-null, and it
		// stays empty when the cursor has no rows.
		AddressBook details = new AddressBook();
		details.contactId = contactId;
		ContentResolver cr = c.getContentResolver();
		Cursor cur = null;
		// Name
		cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.StructuredName._ID,
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				ContactsContract.CommonDataKinds.StructuredName.PREFIX,
				ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
				ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
				ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
				ContactsContract.CommonDataKinds.StructuredName.PHONETIC_MIDDLE_NAME,
				ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
				ContactsContract.CommonDataKinds.StructuredName.LOOKUP_KEY },
				ContactsContract.Data.CONTACT_ID
						+ "=? AND "
						+ ContactsContract.CommonDataKinds.StructuredName.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
						+ "'",
				new String[] { String.valueOf(contactId) }, null);
		try {
			if (cur != null) {
				// A contact with several StructuredName rows gets a new PersonName for each row,
				// so the last row wins.
				while (cur.moveToNext()) {
					details.name = new PersonName();
					details.name.prefix = cur.getString(4);
					details.name.givenName = cur.getString(2);
					details.name.middleName = cur.getString(5);
					details.name.familyName = cur.getString(3);
					details.name.suffix = cur.getString(6);
					details.name.phoneticGivenName = cur.getString(7);
					details.name.phoneticMiddleName = cur.getString(8);
					details.name.phoneticFamilyName = cur.getString(9);
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		// Phone Numbers
		cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE,
				ContactsContract.CommonDataKinds.Phone.LABEL,
				ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY,
				ContactsContract.CommonDataKinds.Phone.IS_PRIMARY },
				ContactsContract.Data.CONTACT_ID
						+ "=? AND "
						+ ContactsContract.CommonDataKinds.Phone.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
						+ "'", new String[] { String.valueOf(contactId) }, null);
		try {
			if (cur != null) {
				details.phoneNumbers = new HashMap<PhoneNumberType, Vector<PhoneNumber>>();
				while (cur.moveToNext()) {
					PhoneNumber number = new PhoneNumber();
					number.number = cur.getString(1);
					// fromCode maps the provider's integer TYPE to the sync enum, and that enum
					// value is then the map key.
					number.type = PhoneNumberType.fromCode(cur.getInt(2));
					number.label = cur.getString(3);
					// IS_SUPER_PRIMARY (column 4) sets isPrimary and IS_PRIMARY (column 5) sets
					// isFavorite. A flag counts as true only when the stored value is exactly 1.
					number.isPrimary = cur.getInt(4) == 1;
					number.isFavorite = cur.getInt(5) == 1;
					// Numbers are grouped by type. The first number of a type creates its vector
					// and later ones append in cursor order, so a contact with two mobile numbers
					// gets one key holding a two-element vector.
					Vector<PhoneNumber> list = details.phoneNumbers
							.get(number.type);
					if (list == null) {
						list = new Vector<PhoneNumber>();
						details.phoneNumbers.put(number.type, list);
					}
					list.add(number);
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		// Emails
		cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Email._ID,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.TYPE,
				ContactsContract.CommonDataKinds.Email.LABEL,
				ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY,
				ContactsContract.CommonDataKinds.Email.IS_PRIMARY },
				ContactsContract.Data.CONTACT_ID
						+ "=? AND "
						+ ContactsContract.CommonDataKinds.Email.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
						+ "'", new String[] { String.valueOf(contactId) }, null);
		try {
			if (cur != null) {
				details.emailAddresses = new HashMap<EmailType, Vector<EmailAddress>>();
				while (cur.moveToNext()) {
					EmailAddress email = new EmailAddress();
					email.address = cur.getString(1);
					email.type = EmailType.fromCode(cur.getInt(2));
					email.label = cur.getString(3);
					// Emails use the same flag mapping as phone numbers: super-primary sets
					// isPrimary and primary sets isFavorite.
					email.isPrimary = cur.getInt(4) == 1;
					email.isFavorite = cur.getInt(5) == 1;
					Vector<EmailAddress> list = details.emailAddresses
							.get(email.type);
					if (list == null) {
						list = new Vector<EmailAddress>();
						details.emailAddresses.put(email.type, list);
					}
					list.add(email);
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		// Picture
		cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Photo._ID,
				ContactsContract.CommonDataKinds.Photo.PHOTO },
				ContactsContract.Data.CONTACT_ID
						+ "=? AND "
						+ ContactsContract.CommonDataKinds.Photo.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE
						+ "'", new String[] { String.valueOf(contactId) }, null);
		try {
			if (cur != null) {
				// Only the blob of the last Photo row is kept, and photoData is left untouched
				// when the contact has no Photo row.
				while (cur.moveToNext()) {
					details.photoData = cur.getBlob(1);
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		// Organizations
		cur = cr.query(
				ContactsContract.Data.CONTENT_URI,
				new String[] {
						ContactsContract.CommonDataKinds.Organization._ID,
						ContactsContract.CommonDataKinds.Organization.DATA,
						ContactsContract.CommonDataKinds.Organization.TYPE,
						ContactsContract.CommonDataKinds.Organization.LABEL,
						ContactsContract.CommonDataKinds.Organization.TITLE,
						ContactsContract.CommonDataKinds.Organization.DEPARTMENT,
						ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
						ContactsContract.CommonDataKinds.Organization.SYMBOL,
						ContactsContract.CommonDataKinds.Organization.PHONETIC_NAME,
						ContactsContract.CommonDataKinds.Organization.OFFICE_LOCATION,
						ContactsContract.CommonDataKinds.Organization.IS_SUPER_PRIMARY,
						ContactsContract.CommonDataKinds.Organization.IS_PRIMARY },
				ContactsContract.Data.CONTACT_ID
						+ "=? AND "
						+ ContactsContract.CommonDataKinds.Organization.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE
						+ "'", new String[] { String.valueOf(contactId) }, null);
		try {
			if (cur != null) {
				details.organizations = new HashMap<OrganizationType, Vector<Organization>>();
				while (cur.moveToNext()) {
					Organization org = new Organization();
					// The company name comes from the DATA column. IS_SUPER_PRIMARY is stored as
					// isStarred and IS_PRIMARY as isPrimary.
					org.company = cur.getString(1);
					org.type = OrganizationType.fromCode(cur.getInt(2));
					org.label = cur.getString(3);
					org.title = cur.getString(4);
					org.department = cur.getString(5);
					org.description = cur.getString(6);
					org.symbol = cur.getString(7);
					org.phoneticName = cur.getString(8);
					org.location = cur.getString(9);
					org.isStarred = cur.getInt(10) == 1;
					org.isPrimary = cur.getInt(11) == 1;
					Vector<Organization> list = details.organizations.get(org.type);
					if (list == null) {
						list = new Vector<Organization>();
						details.organizations.put(org.type, list);
					}
					list.add(org);
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}

		// Address
		cur = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.StructuredPostal._ID,
				ContactsContract.CommonDataKinds.StructuredPostal.DATA,
				ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
				ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
				ContactsContract.CommonDataKinds.StructuredPostal.STREET,
				ContactsContract.CommonDataKinds.StructuredPostal.POBOX,
				ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
				ContactsContract.CommonDataKinds.StructuredPostal.CITY,
				ContactsContract.CommonDataKinds.StructuredPostal.REGION,
				ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
				ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
				ContactsContract.CommonDataKinds.StructuredPostal.IS_SUPER_PRIMARY,
				ContactsContract.CommonDataKinds.StructuredPostal.IS_PRIMARY },
				ContactsContract.Data.CONTACT_ID
						+ "=? AND "
						+ ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE
						+ "='"
						+ ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE
						+ "'", new String[] { String.valueOf(contactId) }, null);
		try {
			if (cur != null) {
				details.postalAddresses = new HashMap<AddressType, Vector<PostalAddress>>();
				while (cur.moveToNext()) {
					PostalAddress pa = new PostalAddress();
					// Each structured part (street, PO box, neighborhood, city, region, postcode,
					// country) is copied separately, and addresses are grouped by AddressType the
					// same way as phone numbers.
					pa.type = AddressType.fromCode(cur.getInt(2));
					pa.label = cur.getString(3);
					pa.street = cur.getString(4);
					pa.poBox = cur.getString(5);
					pa.neighborhood = cur.getString(6);
					pa.city = cur.getString(7);
					pa.region = cur.getString(8);
					pa.postcode = cur.getString(9);
					pa.country = cur.getString(10);
					// IS_SUPER_PRIMARY sets isPrimary and IS_PRIMARY sets isFavorite, each true
					// only for the value 1.
					pa.isPrimary = cur.getInt(11) == 1;
					pa.isFavorite = cur.getInt(12) == 1;
					Vector<PostalAddress> list = details.postalAddresses.get(pa.type);
					if (list == null) {
						list = new Vector<PostalAddress>();
						details.postalAddresses.put(pa.type, list);
					}
					list.add(pa);
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		
		return details;
	}

	// Read all contacts. The method getContact above should be used to read
	// additional information for a single contact.
	public static Collection<Attachment> getContacts(Context c, boolean withPhoneNumber) {
		Vector<Attachment> contacts = new Vector<Attachment>();
		ContentResolver cr = c.getContentResolver();

		// Read contacts
		String selection = withPhoneNumber ? ContactsContract.Contacts.HAS_PHONE_NUMBER
				+ "<> 0"
				: null;
		// Start time for the duration logged after the first pass.
		long st = System.currentTimeMillis();
		Dictionary<Long, Attachment> map = new Hashtable<Long, Attachment>(); 
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{
				ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, selection, null, null);
		try {
			if (cur != null) {
				while (cur.moveToNext()) {
					Attachment contact = new Attachment();
					contact.contactId = cur.getLong(0);
					contact.displayName = cur.getString(1);
					contacts.add(contact);			
					map.put(Long.valueOf(contact.contactId), contact);			
				}
			}
		} finally {
			if (cur != null)
				cur.close();
		}
		Log.i("RemotePhone", "Read log: " + (System.currentTimeMillis() - st) + "ms");

		// Read names
		st = System.currentTimeMillis();
		// This query has no contact filter, so it reads the name rows of every contact. Rows whose
		// id is not in map, such as contacts left out by withPhoneNumber, are skipped.
		Cursor names = cr.query(ContactsContract.Data.CONTENT_URI, new String[] {
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
				ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME },
				ContactsContract.Data.MIMETYPE + "='" +
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
				 + "'", null, null);

		try {
			if (names != null) {
				while (names.moveToNext()) {
					int id = names.getInt(0);
					Attachment contact = map.get(Long.valueOf(id));
					if (contact != null) {
						String displayName = names.getString(1);
						String givenName = names.getString(2);
						String familyName = names.getString(3);
						// Uses the same rule as getContactByNumber. Starting from null names, the
						// highest nameScore across a contact's rows wins, and a tie keeps the
						// earlier row.
						if (nameScore(givenName, familyName) > nameScore(contact.givenName, contact.familyName)) {
							contact.displayName = displayName;
							contact.givenName = givenName;
							contact.familyName = familyName;
						}
					}
				}
			}
		} finally {
			if (names != null)
				names.close();
		}
		Log.i("RemotePhone", "Read names: " + (System.currentTimeMillis() - st) + "ms");
		// The vector keeps the order of the Contacts cursor, not the order of the name rows.
		return contacts;
	}
}
