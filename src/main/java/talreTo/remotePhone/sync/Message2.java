/*
 * Serializes one text message: id, address, timestamp, body, folder, read state, and an optional
 * linked contact record.
 */
package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import talreTo.remotePhone.StreamUtils;

public class Message2
{
	public long messageId;
	public String address;
	public long timestamp;
	public String body;
	public MessageFolder folder;
	public boolean isRead;
	public Attachment contact;

	public void writeTo(OutputStream stream) throws IOException
	{
		StreamUtils.writeLong(stream, messageId);
		StreamUtils.writeString(stream, address);
		StreamUtils.writeLong(stream, timestamp);
		StreamUtils.writeString(stream, body);
		// folder must be non-null. Its code is narrowed to one byte, so NONE's -1 is written as
		// the byte value -1, which is 0xFF unsigned.
		StreamUtils.writeByte(stream, (byte)folder.getCode());
		// Read state takes a whole byte, 1 or 0, rather than a bit in a flags byte.
		StreamUtils.writeByte(stream, (byte)(isRead ? 1 : 0));
		// A presence byte precedes the contact: 1 means a contact record follows, 0 means
		// none.
		if (contact != null)
		{
			stream.write(0x01);
			contact.writeTo(stream);
		}
		else
			stream.write(0x0);
	}
}
