/*
 * Wraps a Bluetooth socket or a TCP socket behind one interface for streams, peer identity and
 * closing. The TCP constructor acquires a wake lock and a Wi-Fi lock under the tag SocketWrapper.
 * close releases them once, tracked by registered, so every TCP wrapper must be closed to give the
 * locks back. A Bluetooth wrapper may also own the server socket it was accepted from, and close
 * shuts that as well. For TCP, the peer's display name must be set with setPeerName before getPeer
 * is called, or DeviceInfo falls back to the IP.
 */
package talreTo.remotePhone;

import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

class SocketWrapper {
    private final BluetoothSocket bluetoothSocket;
    private final Socket socket;
    private final SocketWatchDog watchDog;
    private final BluetoothServerSocket bluetoothServerSocket;
    private boolean registered;

    private String peerName;

    public SocketWrapper(BluetoothSocket socket) {
	bluetoothSocket = socket;
	this.socket = null;
	watchDog = null;
	bluetoothServerSocket = null;
    }

    public SocketWrapper(BluetoothSocket socket,
	    BluetoothServerSocket bluetoothServerSocket) {
	bluetoothSocket = socket;
	this.bluetoothServerSocket = bluetoothServerSocket;
	this.socket = null;
	watchDog = null;
    }

    public SocketWrapper(Context context, Socket socket, boolean isSecure) {
	bluetoothSocket = null;
	bluetoothServerSocket = null;
	this.socket = socket;
	watchDog = null;
	LockManager.acquireWakeLock(context, "SocketWrapper");
	LockManager.acquireWifiLock(context, "SocketWrapper");
	registered = true;
    }

    private void closeBluetoothServer() throws IOException {
	if (this.bluetoothServerSocket != null) {
	    android.util.Log
		    .d("RemotePhone", "closeBTServerSocket.close: bTServerSocket.close");
	    this.bluetoothServerSocket.close();
	}
    }

    /**
     * The locks are released before the shutdown calls, so a shutdown that throws still leaves
     * them released. Setting registered to false keeps a second close from releasing them twice.
     */
    public void close() throws IOException {
	if (bluetoothSocket != null) {
	    android.util.Log
		    .d("RemotePhone", "SocketWrapper.close: bTSocket.close");
	    bluetoothSocket.close();
	}
	closeBluetoothServer();
	if (socket != null) {
	    android.util.Log
		    .d("RemotePhone", "SocketWrapper.close: intSocket");
	    if (registered) {
		LockManager.releaseWakeLock("SocketWrapper");
		LockManager.releaseWifiLock("SocketWrapper");
		registered = false;
	    }
	    socket.shutdownInput();
	    socket.shutdownOutput();
	    android.util.Log
		    .d("RemotePhone", "SocketWrapper.close: intSocket.close");
	    socket.close();

	    if (watchDog != null) {
		watchDog.abort();
	    }
	}
    }

    public InputStream getInputStream() throws IOException {
	if (bluetoothSocket != null) {
	    return bluetoothSocket.getInputStream();
	}

	if (socket != null) {
	    return socket.getInputStream();
	}

	return null;
    }

    public OutputStream getOutputStream() throws IOException {
	if (bluetoothSocket != null) {
	    return bluetoothSocket.getOutputStream();
	}

	if (socket != null) {
	    return socket.getOutputStream();
	}

	return null;
    }

    public void setPeerName(String peerName) {
	this.peerName = peerName;
    }

    public DeviceInfo getPeer() {
	if (bluetoothSocket != null) {
	    return new DeviceInfo(bluetoothSocket.getRemoteDevice());
	}

	if (socket != null) {
	    return new DeviceInfo(socket.getRemoteSocketAddress(), peerName);
	}

	return null;
    }

    public boolean isSocket() {
	return socket != null;
    }

    /**
     * Has no effect on Bluetooth connections.
     */
    public void setTcpNoDelay(boolean b) throws SocketException {
	if (socket != null) {
	    socket.setTcpNoDelay(b);
	}
    }

    /**
     * Watches a connection through a side TCP port. It accepts one client and, for each byte it
     * reads, writes back a zero byte. When the accept, a read or a write fails, including on
     * either 100-second timeout, it closes the wrapper unless abort came first.
     */
    private class SocketWatchDog extends Thread {
	private boolean aborted;
	private ServerSocket serverSocket;
	private Socket socket;
	private int port;

	SocketWrapper wrapper;

	/**
	 * Runs under the same lock as the checks in run, so after abort, run either never opens the
	 * server socket or closes a just-accepted socket at once. Closing the sockets makes a blocked
	 * accept or read throw.
	 */
	public void abort() {
	    synchronized (this) {
		if (serverSocket != null) {
		    try {
			android.util.Log
				.d("RemotePhone", "SocketWatchDog.close: watchDogServerSocket.close");
			serverSocket.close();
		    } catch (IOException ex) {
			ex.printStackTrace();
		    }
		    serverSocket = null;
		}

		if (socket != null) {
		    try {
			android.util.Log
				.d("RemotePhone", "SocketWatchDog.abort: watchDogSocket.close");
			socket.close();
		    } catch (IOException ex) {
			ex.printStackTrace();
		    }
		    try {
			socket.shutdownInput();
		    } catch (IOException ex) {
			ex.printStackTrace();
		    }
		    try {
			socket.shutdownOutput();
		    } catch (IOException ex) {
			ex.printStackTrace();
		    }
		    socket = null;
		}
		aborted = true;
		interrupt();
	    }
	}

	@Override
	public void run() {
	    try {
		synchronized (this) {
		    if (aborted) {
			return;
		    }
		    // With a backlog of 1, only one pending connection is queued.
		    serverSocket = new ServerSocket(port, 1);
		}
		serverSocket.setSoTimeout(100000);
		Socket socket = serverSocket.accept();
		synchronized (this) {
		    if (aborted) {
			socket.close();
			return;
		    }
		    this.socket = socket;
		}
		socket.setSoTimeout(100000);
		// echo loop: a failed read or write closes the watched socket
		while (true) {
		    socket.getInputStream().read();
		    socket.getOutputStream().write(0);
		    if (aborted) {
			return;
		    }
		}
	    } catch (IOException ex) {
		// Abort also causes an IOException by closing the sockets, so the aborted check keeps that
		// case from closing the wrapper.
		if (!aborted) {
		    try {
			wrapper.close();
		    } catch (IOException ex2) {
			ex2.printStackTrace();
		    }
		}
	    }
	}
    }
}
