/*
 * Opens one MulticastReceiver for each address of every network interface, all on the same port,
 * and passes group membership, TTL and lifecycle calls on to each of them. start runs each
 * receiver on its own thread, taken from an executor whose threads come from a NamedThreadFactory.
 * route sends an outgoing datagram through the receiver bound to a given local address. Receivers
 * that fail to open are logged and skipped, so the list may be empty. stop interrupts the threads
 * and closes every socket, which ends their receive loops.
 */
package app.remote.http;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MulticastHub {
	protected NamedThreadFactory threadFactory;

	private ThreadPoolExecutor executor;
	private List<MulticastReceiver> receivers;

	public MulticastHub(int port, DatagramListener listener) {
		threadFactory = new NamedThreadFactory("FakeAsyncMulticastSocket");
		receivers = new ArrayList<MulticastReceiver>();

		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					// MulticastSocket enables address reuse, which lets all the receivers bind the
					// same nonzero port; an address whose socket fails to open or set its
					// interface is skipped.
					try {
						MulticastReceiver receiver = new MulticastReceiver(this, address, port, networkInterface, listener);
						receivers.add(receiver);
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
			// room for one thread per receiver plus one
			if (listener != null) {
				// Without a listener no executor is created, so start runs nothing and the sockets
				// are used only for sending; with a listener and 3 receivers, the pool allows at
				// most 4 threads.
				executor = new ThreadPoolExecutor(1, receivers.size() + 1, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
				executor.setThreadFactory(threadFactory);
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	public void setName(String name) {
		// Affects only threads created after the call, because the factory reads the name inside
		// newThread.
		threadFactory.name = name;
	}
	
	public Iterator<MulticastReceiver> getReceivers() {
		// Returns the iterator of the hub's own list, not of a copy.
		return receivers.iterator();
	}
	
	public MulticastHub(DatagramListener listener) {
		// With port 0, each socket is given its own system-chosen port.
		this(0, listener);
	}

	public void joinGroup(SocketAddress multicastGroup) {
		Iterator<MulticastReceiver> r = receivers.iterator(); 
		while (r.hasNext()) {
			MulticastReceiver receiver = r.next();
			receiver.joinGroup(multicastGroup);
		}
	}

	public void setTimeToLive(int ttl) {
		Iterator<MulticastReceiver> r = receivers.iterator(); 
		while (r.hasNext()) {
			MulticastReceiver receiver = r.next();
			receiver.setTimeToLive(ttl);
		}
	}

	public void route(DatagramPacket datagram, InetAddress interfaceAddress) {
		Iterator<MulticastReceiver> r = receivers.iterator();
		while (r.hasNext()) {
			MulticastReceiver receiver = r.next();
			// At most one receiver sends, the first whose address equals interfaceAddress; if none
			// matches, the datagram is dropped without any error.
			if (receiver.getAddress().equals(interfaceAddress)) {
				receiver.send(datagram);
				break;
			}
		}
	}
	public void start() {
		Log.d("RemotePhone", "FakeAsyncMulticastSocket.Start");
		// Each receiver holds a pool thread for as long as its loop runs, which the pool size set
		// in the constructor allows for.
		if (executor != null) {
			Iterator<MulticastReceiver> r = receivers.iterator(); 
			while (r.hasNext()) {
				MulticastReceiver receiver = r.next();
				executor.execute(receiver);
			}
		}
	}

	public void stop() {
		Log.d("RemotePhone", "FakeAsyncMulticastSocket.Stop");
		if (executor != null) {
			// shutdownNow interrupts each TrackedThread, whose interrupt also closes the receiver
			// registered for that thread and so unblocks its receive.
			executor.shutdownNow();
		}
		// a receiver whose thread has not run yet is not closed by the executor
		Iterator<MulticastReceiver> r = receivers.iterator();
		while (r.hasNext()) {
			r.next().close();
		}
	}
}
