package talreTo.remotePhone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	// writes the length, then each char as two little-endian bytes
	public static void writeString(OutputStream s, String obj)
			throws IOException {
		if (obj != null) {
			writeInt(s, obj.length());
			for (int i = 0; i < obj.length(); ++i) {
				char ch = obj.charAt(i);
				s.write((short) ch & 0xff);
				s.write((short) ch >> 8);
			}
		} else {
			writeInt(s, -1);
		}
	}
	
	public static void writeBytes(OutputStream s, byte[] buf)
			throws IOException {
		if (buf != null) {
			writeInt(s, buf.length);
			s.write(buf);
		} else {
			writeInt(s, -1);
		}
	}
	
	public static String readString(InputStream s) throws IOException {
		int length = readInt(s);
		if (length >= 0) {
			int chunkSize = Math.min(length, 8192);
			ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
			byte[] chunk = new byte[chunkSize];
			int remaining = length;
			while (remaining > 0) {
				int n = s.read(chunk, 0, Math.min(remaining, chunk.length));
				if (n <= 0) {
					throw new IOException("End of string stream");
				}
				out.write(chunk, 0, n);
				remaining -= n;
			}
			return new String(out.toByteArray());
		}
		return null;
	}
	
	public static void writeLong(OutputStream s, long value)
			throws IOException {
		writeInt(s, (int) (value & 0xffffffffL));
		writeInt(s, (int) ((value >> 32) & 0xffffffffL));
	}
	
	public static void writeInt(OutputStream s, int value)
			throws IOException {
		s.write(value & 0xff);
		s.write((value >> 8) & 0xff);
		s.write((value >> 16) & 0xff);
		s.write((value >> 24) & 0xff);
	}
	
	public static void writeByte(OutputStream s, byte value)
			throws IOException {
		s.write(value);
	}
	
	public static int readInt(InputStream s) throws IOException {
		int byte1 = s.read();
		if (byte1 == -1) {
			throw new IOException("End of stream");
		}
		int byte2 = s.read();
		if (byte2 == -1) {
			throw new IOException("End of stream");
		}
		int byte3 = s.read();
		if (byte3 == -1) {
			throw new IOException("End of stream");
		}
		int byte4 = s.read();
		if (byte4 == -1) {
			throw new IOException("End of stream");
		}
		return (byte1 | (byte2 << 8) | (byte3 << 16) | (byte4 << 24));
	}
	
	public static long readLong(InputStream s) throws IOException {
		int a = readInt(s);
		int b = readInt(s);
		return (((long) a) & 0xffffffffL) | (((long) b) << 32);
	}
	
	public static byte readByte(InputStream s) throws IOException {
		int a = s.read();
		if(a==-1) {
			throw new IOException("End of stream");
		}
		return (byte)a;
	}
}
