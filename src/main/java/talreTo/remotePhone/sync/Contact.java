package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import talreTo.remotePhone.StreamUtils;

public class Contact
{
	public long callLogId;
	public String number;
	public long duration;
	public long date;
	public int type;
	public Attachment contact;
	
	public void writeTo(OutputStream stream) throws IOException
	{
		StreamUtils.writeLong(stream, callLogId);
		StreamUtils.writeString(stream, number);
		// duration is cast to int here while date is written as a long, so the reader
		// must expect four bytes and the upper bits are dropped.
		StreamUtils.writeInt(stream, (int)duration);
		StreamUtils.writeLong(stream, date);
		StreamUtils.writeInt(stream, type);
		// A presence byte of 1 precedes the contact record; 0 means no contact follows.
		if (contact != null)
		{
			stream.write(0x01);
			contact.writeTo(stream);
		}
		else
			stream.write(0x0);
	}
}
