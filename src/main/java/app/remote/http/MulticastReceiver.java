/*
 * Owns one MulticastSocket tied to a single local address and interface. The socket sends
 * datagrams for MulticastHub.route and, when run on a hub thread, receives them in a loop. Each
 * received datagram goes to the listener along with this socket's local address and the sender.
 * The loop ends on interrupt or on any exception, such as the socket being closed by close or by
 * TrackedThread.interrupt through the factory registration.
 */
package app.remote.http;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

public class MulticastReceiver implements Stoppable, Runnable {
	private MulticastSocket socket;
	/**
	 * One buffer is reused for every receive, so a datagram longer than 4096 bytes is cut to the
	 * buffer size, and the data the listener saw is overwritten by the next packet.
	 */
	private byte[] buffer = new byte[4096];
	private DatagramListener listener;
	private InetAddress address;
	private NetworkInterface networkInterface;
	private MulticastHub hub;

	public MulticastReceiver(MulticastHub hub, 
			InetAddress address, 
			int port, 
			NetworkInterface networkInterface,
			DatagramListener listener) throws IOException {
		this.hub = hub;
		this.listener = listener;
		this.address = address;
		this.networkInterface = networkInterface;
		socket = new MulticastSocket(port);
		// If choosing the outgoing interface fails, the socket is closed before rethrowing, so a
		// receiver the hub skips leaves no socket open.
		try {
			socket.setInterface(this.address);
		} catch (IOException e) {
			socket.close();
			throw e;
		}
	}
	
	public InetAddress getAddress() {
		return address;
	}
	
	public void joinGroup(SocketAddress multicastGroup) {
		try {
			socket.joinGroup(multicastGroup, networkInterface);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setTimeToLive(int ttl) {
		try {
			socket.setTimeToLive(ttl);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void send(DatagramPacket datagram) {
		try {
			socket.send(datagram);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		Log.d("RemotePhone", "FakeAsyncMulticasSocket running");
		try {
			// Registering maps this thread to the receiver, so an interrupt from the executor also
			// closes the socket and unblocks receive.
			hub.threadFactory.register(this);
			DatagramPacket packet;
			// Built from the configured address and the actually bound port, so with port 0 it
			// reports the port the system chose.
			SocketAddress interfaceAddress = new InetSocketAddress(this.address, socket.getLocalPort());
			while (!Thread.interrupted()) {
				try {
					packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);
					listener.onReceive(interfaceAddress, packet.getSocketAddress(), packet.getData(), packet.getLength());
				}
				catch (Exception e) {
					// any failure, including the socket being closed, ends the loop
					break;
				}
			}
			hub.threadFactory.unregister();
		}
		finally {
			Log.d("RemotePhone", "FakeAsyncMulticasSocket stopped");
		}
	}

	@Override
	public void close() {
		socket.close();
	}
}
