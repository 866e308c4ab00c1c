/*
 * Gets each datagram; msg is the receiver's reused buffer, and only its first len bytes are valid
 * during the call.
 */
package app.remote.http;

import java.net.SocketAddress;

public interface DatagramListener {
	public void onReceive(SocketAddress interfaceAddress, SocketAddress remoteAddress, byte[] msg, int len);
}
