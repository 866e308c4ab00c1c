/*
 * Reads and writes a little-endian binary format: ints as four bytes, lowest first; longs as the
 * low int and then the high int; strings and byte arrays prefixed with an int length, where -1
 * marks null. Each read method mirrors its write method. Reads throw IOException at end of stream
 * rather than returning partial values.
 */
package talreTo.remotePhone;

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
				s.write(ch & 0xff);
				s.write(ch >> 8);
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
	
	// reads the length, then each char as two little-endian bytes, as writeString writes it
	public static String readString(InputStream s) throws IOException {
		int length = readInt(s);
		if (length >= 0) {
			// Capacity is capped at 8192 so that a large claimed length does not preallocate
			// memory before the bytes arrive; any negative length yields null.
			StringBuilder sb = new StringBuilder(Math.min(length, 8192));
			for (int i = 0; i < length; ++i) {
				int low = s.read();
				int high = s.read();
				if (low == -1 || high == -1) {
					throw new IOException("End of string stream");
				}
				sb.append((char) (low | (high << 8)));
			}
			return sb.toString();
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
		// For example, bytes 01 02 00 00 give 1 | 2<<8 = 513, and a fourth byte of 0x80 or more
		// makes the result negative.
		return (byte1 | (byte2 << 8) | (byte3 << 16) | (byte4 << 24));
	}
	
	public static long readLong(InputStream s) throws IOException {
		int a = readInt(s);
		int b = readInt(s);
		// Masking a stops sign extension: a low half of 0xFFFFFFFF reads as int -1 and would
		// otherwise set all the upper bits.
		return (((long) a) & 0xffffffffL) | (((long) b) << 32);
	}
	
	public static byte readByte(InputStream s) throws IOException {
		int a = s.read();
		if(a==-1) {
			throw new IOException("End of stream");
		}
		// Values 128 to 255 come back as negative bytes.
		return (byte)a;
	}
}
