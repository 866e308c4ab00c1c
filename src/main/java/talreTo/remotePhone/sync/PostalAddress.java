/*
 * Serializes one postal address: its type code, eight strings, then a flags byte.
 */
package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import talreTo.remotePhone.StreamUtils;

public class PostalAddress
{
	public AddressType type;
	public String label;
	public String street;
	public String poBox;
	public String neighborhood;
	public String city;
	public String region;
	public String postcode;
	public String country;
	public boolean isPrimary;
	public boolean isFavorite;

	public void writeTo(OutputStream stream) throws IOException
	{
		// Wire order puts label first, and city, region, postcode and country ahead of poBox and
		// neighborhood, unlike the field order. Readers follow this sequence.
		StreamUtils.writeInt(stream, type.getCode());
		StreamUtils.writeString(stream, label);
		StreamUtils.writeString(stream, street);
		StreamUtils.writeString(stream, city);
		StreamUtils.writeString(stream, region);
		StreamUtils.writeString(stream, postcode);
		StreamUtils.writeString(stream, country);
		StreamUtils.writeString(stream, poBox);
		StreamUtils.writeString(stream, neighborhood);

		// Bit 0x01 marks primary and 0x02 favorite, as in PhoneNumber and EmailAddress.
		int flags = 0;
		if (isPrimary)
			flags |= 0x01;
		if (isFavorite)
			flags |= 0x02;
		
		stream.write(flags);
	}
	
}
