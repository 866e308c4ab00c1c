/*
 * Tests three things separately: the contact detail reply on the data channel, the call list kept
 * by CallStateTracker, and StreamUtils string round trips. The contact test opens a control
 * connection first, because the data channel only answers an accepted PC. It then reads the reply
 * field by field in the order the service writes it. tearDown calls TestSupport.reset after every
 * test, including those that open no connection.
 */
package talreTo.remotePhone;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talreTo.remotePhone.TelephonyCallHelper.CallInfo;
import talreTo.remotePhone.TestSupport.PcClient;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
	@After
	public void tearDown() {
		TestSupport.reset();
	}

	/**
	 * Takes alternating column names and values and stores every value as a string, so contact_id
	 * 5 reaches the provider as "5".
	 */
	private static void row(Object... columns) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columns.length; i += 2) {
			values.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		TestSupport.app().getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), values);
	}

	/**
	 * Reads count strings in order; a null entry means the service wrote a null string there.
	 */
	private static String[] strings(InputStream in, int count) throws Exception {
		String[] result = new String[count];
		for (int i = 0; i < count; i++) {
			result[i] = StreamUtils.readString(in);
		}
		return result;
	}

	@Test
	public void contactDetailsComeWithEachValueInItsField() throws Exception {
		PcClient pc = TestSupport.connect(new HashMap<String, TestSupport.DataProvider>());
		// The columns follow ContactsContract: data1 display name, data2 given, data3 family,
		// data4 prefix, data5 middle, data6 suffix, and data7 to data9 the phonetic given, middle
		// and family names.
		row("contact_id", 5, "mimetype", CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "data1", "Dr. Ann B. Lee Jr.", "data2", "Ann",
				"data3", "Lee", "data4", "Dr.", "data5", "B.", "data6", "Jr.", "data7", "an", "data8", "bi", "data9", "li");
		row("contact_id", 5, "mimetype", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "ann@example.org", "data2", 2, "data3", "job",
				"is_super_primary", 0, "is_primary", 1);
		row("contact_id", 5, "mimetype", CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", "Acme", "data2", 2, "data3", "org",
				"data4", "CEO", "data5", "Board", "data6", "Runs it", "data7", "ACM", "data8", "akme", "data9", "HQ", "is_super_primary", 1);
		row("contact_id", 5, "mimetype", CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data1", "formatted", "data2", 3, "data3", "home",
				"data4", "1 Main St", "data5", "PO 9", "data6", "Old Town", "data7", "Springfield", "data8", "IL", "data9", "62701",
				"data10", "US", "is_primary", 1);

		PcClient data = TestSupport.dataChannel();
		// Command 4 with contact id 5 asks for all detail rows stored above for that contact.
		data.request(4, 11);
		StreamUtils.writeLong(data.out, 5);
		data.reply(4, 11);
		InputStream in = data.in;
		assertEquals(1, in.read());
		assertEquals(5, StreamUtils.readLong(in));
		assertEquals(1, in.read());
		// The reply orders the name as prefix, given, middle, family, suffix and the three
		// phonetic parts, then a null, and it leaves out the display name in data1.
		assertArrayEquals(new String[] { "Dr.", "Ann", "B.", "Lee", "Jr.", "an", "bi", "li", null }, strings(in, 9));
		assertEquals(0, StreamUtils.readInt(in)); // no phone numbers

		assertEquals(1, StreamUtils.readInt(in));
		assertEquals(2, StreamUtils.readInt(in));
		assertEquals(1, StreamUtils.readInt(in));
		assertEquals(2, StreamUtils.readInt(in));
		assertArrayEquals(new String[] { "ann@example.org", "job" }, strings(in, 2));
		assertEquals(0x02, in.read()); // favorite from IS_PRIMARY, not primary from IS_SUPER_PRIMARY

		assertEquals(-1, StreamUtils.readInt(in)); // no photo

		assertEquals(1, StreamUtils.readInt(in));
		assertEquals(3, StreamUtils.readInt(in)); // TYPE_OTHER
		assertEquals(1, StreamUtils.readInt(in));
		assertEquals(3, StreamUtils.readInt(in));
		// Postal fields come as label, street, city, region, postcode, country, PO box and
		// neighborhood; the formatted address in data1 is left out.
		assertArrayEquals(new String[] { "home", "1 Main St", "Springfield", "IL", "62701", "US", "PO 9", "Old Town" }, strings(in, 8));
		assertEquals(0x02, in.read());

		assertEquals(1, StreamUtils.readInt(in));
		assertEquals(2, StreamUtils.readInt(in));
		assertEquals(1, StreamUtils.readInt(in));
		assertEquals(2, StreamUtils.readInt(in));
		// Organization fields come as company, title, department, office location, job
		// description, symbol, phonetic name, a null and then the label; the flag 0x01 here comes
		// from is_super_primary, unlike the email row.
		assertArrayEquals(new String[] { "Acme", "CEO", "Board", "HQ", "Runs it", "ACM", "akme", null, "org" }, strings(in, 9));
		assertEquals(0x01, in.read());
		pc.close();
	}

	@Test
	public void aConferencedCallTakesTheConferenceCapabilities() throws Exception {
		// updateCall is private and static, so it is reached by reflection and invoked with a null
		// target; the calls it records stay in CallStateTracker between invocations.
		Method updateCall = CallStateTracker.class.getDeclaredMethod("updateCall", int.class, int.class, String.class);
		updateCall.setAccessible(true);
		updateCall.invoke(null, 1, 2, "0123"); // active: capabilities 4
		updateCall.invoke(null, 2, 7, ""); // conference call on hold: capabilities 3
		updateCall.invoke(null, 1, 10, "0123"); // call 1 is conferenced

		List<CallInfo> calls = CallStateTracker.getCalls();
		for (CallInfo call : calls) {
			// Call 1 was first active with capabilities 4, but once conferenced it must report
			// state 2 and the conference call's capabilities 3.
			if (call.callId == 1) {
				assertEquals(2, call.state);
				assertEquals(3, call.capabilities);
				return;
			}
		}
		fail("call 1 is not listed");
	}

	@Test
	public void aStringReadsBackAsWritten() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Non-ASCII text, null and the empty string are written back to back; reading them back in
		// order shows that the encoding keeps null and "" apart, and the final -1 shows nothing
		// extra was written.
		StreamUtils.writeString(out, "Grüße, €5");
		StreamUtils.writeString(out, null);
		StreamUtils.writeString(out, "");
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals("Grüße, €5", StreamUtils.readString(in));
		assertNull(StreamUtils.readString(in));
		assertEquals("", StreamUtils.readString(in));
		assertEquals(-1, in.read());
	}
}
