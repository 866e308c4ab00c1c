/*
 * Writes one phone number entry as its type code, number, label and a flags byte.
 */
package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import talreTo.remotePhone.StreamUtils;

public class PhoneNumber
{
	public PhoneNumberType type;
	public String number;
	public String label;
	public boolean isPrimary;
	public boolean isFavorite;
	
	public void writeTo(OutputStream stream) throws IOException
	{
		StreamUtils.writeInt(stream, type.getCode());
		StreamUtils.writeString(stream, number);
		StreamUtils.writeString(stream, label);
		
		// Bit 0x01 marks primary and 0x02 favorite, so a primary favorite writes 3.
		int flags = 0;
		if (isPrimary)
			flags |= 0x01;
		
		if (isFavorite)
			flags |= 0x02;
		
		stream.write(flags);
	}
}
