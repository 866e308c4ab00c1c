/*
 * Wraps either a Bluetooth server socket or a TCP server socket behind one close and accept pair,
 * so callers accept connections without knowing the transport. Each accepted connection comes back
 * as a SocketWrapper of the matching kind.
 */
package talreTo.remotePhone;

import android.bluetooth.BluetoothServerSocket;
import android.content.Context;

import java.io.IOException;
import java.net.ServerSocket;

class ServerSocketWrapper {
    private final BluetoothServerSocket bluetoothServer;
    private final ServerSocket serverSocket;
    private final boolean isSecure;

    public ServerSocketWrapper(BluetoothServerSocket bluetoothServer) {
	this.bluetoothServer = bluetoothServer;
	this.serverSocket = null;
	this.isSecure = false;
    }

    public ServerSocketWrapper(ServerSocket serverSocket, boolean isSecure) {
	this.bluetoothServer = null;
	this.serverSocket = serverSocket;
	this.isSecure = isSecure;
    }

    public void close() throws IOException {
	if (bluetoothServer != null) {
	    android.util.Log
		    .d("RemotePhone", "ServerSocketWrapper: bTServerSocket.close");
	    bluetoothServer.close();
	}

	if (serverSocket != null) {
	    android.util.Log
		    .d("RemotePhone", "ServerSocketWrapper: intServerSocket.close");
	    serverSocket.close();
	}
    }

    /**
     * Blocks until a client connects. The context is used only on the TCP path, where the new
     * SocketWrapper takes its locks, and null is returned if neither socket is set.
     */
    public SocketWrapper accept(Context context) throws IOException {
	if (bluetoothServer != null) {
	    return new SocketWrapper(bluetoothServer.accept());
	}

	if (serverSocket != null) {
	    return new SocketWrapper(context, serverSocket.accept(), isSecure);
	}

	return null;
    }
}
