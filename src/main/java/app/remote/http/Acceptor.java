/*
 * Runs the accept loop of an AsyncHttpServer on one of that server's executor threads. Each
 * accepted socket is wrapped in a ServerConnection, bound, and handed back to the server, which
 * queues it on the same executor. The interrupt flag is checked before each accept, and
 * AsyncHttpServer.stop sets it through shutdownNow.
 */
package app.remote.http;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;

public class Acceptor implements Runnable {
	private AsyncHttpServer server;
	private ServerSocket serverSocket;	
	
	public Acceptor(ServerSocket serverSocket, AsyncHttpServer server) {
		this.server = server;
		this.serverSocket = serverSocket;
	}
	
	public void run() {
		Log.d("RemotePhone", "FakeAsyncHttpServer running");
		try {
			// The counters are shared by every server and processor, so the increment and the name
			// built from it both happen under the shared lock.
			synchronized (AsyncHttpServer.threadLock) {
				AsyncHttpServer.threadCount++;
				Thread.currentThread().setName(String.format("FakeAsyncHttpServer/Acceptor[%d] - Thread #%d", AsyncHttpServer.serverCount, AsyncHttpServer.threadCount));
			}
			while (!Thread.interrupted()) {
				DefaultHttpServerConnection conn = null;
				try {
					Socket socket = this.serverSocket.accept();
					conn = new ServerConnection();
					conn.bind(socket, new BasicHttpParams());
					server.processConnection(conn);
				} catch (IOException e) {
					e.printStackTrace();
				}
				catch (RejectedExecutionException e2) {
					e2.printStackTrace();
					try {
						conn.shutdown();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		finally {
			Log.d("RemotePhone", "FakeAsyncHttpServer stopped");
		}
	}
}
