/*
 * Serializes one contact record to a byte stream: the id, an optional name, then typed groups of
 * phone numbers and email addresses, optional photo bytes, and typed groups of postal addresses
 * and organizations. Each group is a map from a type enum to a list. The writer emits the map
 * size, then for each type its integer code, the list length and each element's own writeTo
 * output. Absent parts are marked in the stream itself, so a reader must consume fields in exactly
 * this order.
 */
package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import talreTo.remotePhone.StreamUtils;

public class AddressBook
{
	public long contactId;
	public PersonName name;
	/**
	 * Groups numbers by type; the key's code is written once per group, and each PhoneNumber then
	 * writes its own type code again.
	 */
	public HashMap<PhoneNumberType, Vector<PhoneNumber>> phoneNumbers;
	public HashMap<EmailType, Vector<EmailAddress>> emailAddresses;
	/**
	 * Raw image bytes, written as a length prefix followed by the bytes unchanged.
	 */
	public byte[] photoData;
	public HashMap<AddressType, Vector<PostalAddress>> postalAddresses;
	public HashMap<OrganizationType, Vector<Organization>> organizations;
	
	/**
	 * HashMap iteration order is unspecified, so groups can appear in any order, and a reader must
	 * rely on the written type code rather than position. Map keys and list elements must be
	 * non-null, since getKey().getCode() and writeTo are called on them.
	 */
	public void writeTo(OutputStream stream) throws IOException
	{
		StreamUtils.writeLong(stream, contactId);
		
		// One presence byte comes before the name: 1 means a name record follows, 0 means
		// none.
		if (name != null)
		{
			stream.write(0x01);
			name.writeTo(stream);
		}
		else
			stream.write(0x0);
		
		// A missing section is written as a count of -1
		if (phoneNumbers != null)
		{
			// An empty map writes 0, which a reader can tell apart from the -1 written for a null
			// map.
			StreamUtils.writeInt(stream, phoneNumbers.size());
			for (Map.Entry<PhoneNumberType, Vector<PhoneNumber>> entry : phoneNumbers.entrySet())
			{
				StreamUtils.writeInt(stream, entry.getKey().getCode());
				
				StreamUtils.writeInt(stream, entry.getValue().size());
				for (PhoneNumber number : entry.getValue())
					number.writeTo(stream);
			}
		}
		else
			StreamUtils.writeInt(stream, -1);
		
		if (emailAddresses != null)
		{
			StreamUtils.writeInt(stream, emailAddresses.size());
			for (Map.Entry<EmailType, Vector<EmailAddress>> entry : emailAddresses.entrySet())
			{
				StreamUtils.writeInt(stream, entry.getKey().getCode());
				
				StreamUtils.writeInt(stream, entry.getValue().size());
				for (EmailAddress address : entry.getValue())
					address.writeTo(stream);
			}
		}
		else
			StreamUtils.writeInt(stream, -1);
		
		// For example, a three-byte photo becomes the int 3 followed by those three bytes; a
		// zero-length array writes 0 and no bytes.
		if (photoData != null)
		{
			StreamUtils.writeInt(stream, photoData.length);
			stream.write(photoData);
		}
		else
			StreamUtils.writeInt(stream, -1);
		
		if (postalAddresses != null)
		{
			StreamUtils.writeInt(stream, postalAddresses.size());
			for (Map.Entry<AddressType, Vector<PostalAddress>> entry : postalAddresses.entrySet())
			{
				StreamUtils.writeInt(stream, entry.getKey().getCode());
				
				StreamUtils.writeInt(stream, entry.getValue().size());
				for (PostalAddress address : entry.getValue())
					address.writeTo(stream);
			}
		}
		else
			StreamUtils.writeInt(stream, -1);
		
		if (organizations != null)
		{
			StreamUtils.writeInt(stream, organizations.size());
			for (Map.Entry<OrganizationType, Vector<Organization>> entry : organizations.entrySet())
			{
				StreamUtils.writeInt(stream, entry.getKey().getCode());
				
				StreamUtils.writeInt(stream, entry.getValue().size());
				for (Organization org : entry.getValue())
					org.writeTo(stream);
			}
		}
		else
			StreamUtils.writeInt(stream, -1);
	}
}
