package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import talreTo.remotePhone.StreamUtils;

public class Attachment
{
	public long contactId;
	public String givenName;
	public String displayName;
	public String familyName;

	/**
	 * displayName is written before givenName, which differs from field declaration order; readers
	 * follow this order.
	 */
	public void writeTo(OutputStream stream) throws IOException
	{
		StreamUtils.writeLong(stream, contactId);
		StreamUtils.writeString(stream, displayName);
		StreamUtils.writeString(stream, givenName);
		StreamUtils.writeString(stream, familyName);
	}
}
