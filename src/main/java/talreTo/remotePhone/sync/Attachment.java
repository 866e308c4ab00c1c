package talreTo.remotePhone.sync;

import java.io.IOException;
import java.io.OutputStream;
import talreTo.remotePhone.StreamUtils;

public class Attachment
{
	public long attachmentId;
	public String fileName;
	public String mimeType;
	public String filePath;

	/**
	 * mimeType is written before fileName, which differs from field declaration order; readers
	 * follow this order.
	 */
	public void writeTo(OutputStream stream) throws IOException
	{
		StreamUtils.writeLong(stream, attachmentId);
		StreamUtils.writeString(stream, mimeType);
		StreamUtils.writeString(stream, fileName);
		StreamUtils.writeString(stream, filePath);
	}
}
