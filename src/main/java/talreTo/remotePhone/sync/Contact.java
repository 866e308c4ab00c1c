package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import talreTo.remotePhone.StreamUtils;

public class Contact
{
	public long contactId;
	public String displayName;
	public long createdTime;
	public long modifiedTime;
	public int starred;
	public Attachment picture;
	
	public void writeTo(OutputStream stream) throws IOException
	{
		StreamUtils.writeLong(stream, contactId);
		StreamUtils.writeString(stream, displayName);
		// createdTime is cast to int here while modifiedTime is written as a long, so the reader
		// must expect four bytes and the upper bits are dropped.
		StreamUtils.writeInt(stream, (int)createdTime);
		StreamUtils.writeLong(stream, modifiedTime);
		StreamUtils.writeInt(stream, starred);
		// A presence byte of 1 precedes the picture record; 0 means no picture follows.
		if (picture != null)
		{
			stream.write(0x01);
			picture.writeTo(stream);
		}
		else
			stream.write(0x0);
	}
}
