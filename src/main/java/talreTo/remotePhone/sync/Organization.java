/*
 * Serializes one organization entry: its type code, nine strings in a fixed order that differs
 * from the field declaration order, then a flags byte.
 */
package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import talreTo.remotePhone.StreamUtils;

public class Organization
{
	public OrganizationType type;
	public String label;
	public String company;
	public String symbol;
	public String location;
	public String department;
	public String title;
	public String phoneticName;
	public String phoneticCompany;
	public String description;
	public boolean isPrimary;
	public boolean isStarred;

	public void writeTo(OutputStream stream) throws IOException
	{
		// type must be non-null. AddressBook has already written the group key's code, so this
		// entry's own type code follows it.
		StreamUtils.writeInt(stream, type.getCode());
		StreamUtils.writeString(stream, company);
		StreamUtils.writeString(stream, title);
		StreamUtils.writeString(stream, department);
		StreamUtils.writeString(stream, location);
		StreamUtils.writeString(stream, description);
		StreamUtils.writeString(stream, symbol);
		StreamUtils.writeString(stream, phoneticName);
		StreamUtils.writeString(stream, phoneticCompany);
		StreamUtils.writeString(stream, label);
		
		// The bit order is the reverse of the other entry classes: 0x01 is starred and 0x02 is
		// primary, so a primary-only entry writes 2.
		int flags = 0;
		if (isStarred)
			flags |= 0x01;
		if (isPrimary)
			flags |= 0x02;
		
		stream.write(flags);
	}
}
