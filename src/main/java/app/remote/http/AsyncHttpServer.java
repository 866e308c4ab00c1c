/*
 * A small threaded HTTP server built on the Apache HttpCore classes. start binds a listening
 * socket and runs an Acceptor on the executor, and every accepted connection comes back through
 * processConnection to run as a ConnectionProcessor on that same executor. Handlers registered by
 * path wrap an ExchangeHandler in a CallbackRequestHandler and are resolved by the shared
 * HttpService. stop interrupts every executor thread and closes the socket, after which the
 * executor accepts no more tasks.
 */
package app.remote.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpServerConnection;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class AsyncHttpServer {
	/**
	 * Static counters shared with Acceptor and ConnectionProcessor and used only to build thread
	 * names; threadCount is changed under threadLock, while serverCount is changed in the
	 * constructor without it.
	 */
	protected static int serverCount = 0;
	protected static int threadCount = 0;

	protected static Object threadLock = new Object();

	private ServerSocket serverSocket;
	private ThreadPoolExecutor executor;
	private BasicHttpProcessor processor;
	private BasicHttpContext context;
	private HttpRequestHandlerRegistry handlerRegistry;
	private HttpService httpService;

	public AsyncHttpServer() {
		serverCount++;
		
		// One pool serves both the acceptor and the connection processors: at most 10 threads,
		// with idle extras dropped after 30 seconds. Because a SynchronousQueue holds nothing, a
		// task is refused with RejectedExecutionException once all 10 are busy, so the limit is
		// the acceptor plus 9 connections.
		executor = new ThreadPoolExecutor(1, 10, 30, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
		
		// set up the HTTP protocol processor
		processor = new BasicHttpProcessor();
		context = new BasicHttpContext();
		processor.addInterceptor(new ResponseDate());
		processor.addInterceptor(new ResponseServer());
		processor.addInterceptor(new ResponseContent());
		processor.addInterceptor(new ResponseConnControl());

		// set up request handlers
		handlerRegistry = new HttpRequestHandlerRegistry();		
		// Set up the HTTP service
		httpService = new HttpService(
				processor, 
				new DefaultConnectionReuseStrategy(),
				new DefaultHttpResponseFactory());
		httpService.setHandlerResolver(handlerRegistry);
	}

	public int getPort() {
		// Returns -1 until start has assigned the socket.
		return (serverSocket != null ? serverSocket.getLocalPort() : -1);
	}
	
	public SocketAddress getLocalSocketAddress() {
		return (serverSocket != null ? serverSocket.getLocalSocketAddress() : null); 
	}
	
	/**
	 * Returns the bound port, which the system picks when port is 0, or -1 if opening or binding
	 * failed; a failure also calls stop, which shuts the executor down, so this object cannot be
	 * started again.
	 */
	public int start(int port) {
		int localPort = -1;
		try {
			serverSocket = ServerSocketChannel.open().socket();
			serverSocket.bind(new InetSocketAddress(port));
			executor.execute(new Acceptor(serverSocket, this));
			localPort = serverSocket.getLocalPort();
		}
		catch (IOException e) {
			e.printStackTrace();
			stop();
		}
		
		return localPort;
	}

	public void stop() {
		executor.shutdownNow();
		// an acceptor that has not reached accept() yet does not close the socket itself
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
		}
		catch (IOException e) {
		}
	}

	
	protected void processConnection(HttpServerConnection conn) { 
		// Each connection gets a child context whose parent is the shared context, so attributes
		// set while serving one request do not leak into others. A RejectedExecutionException from
		// a full pool propagates to the Acceptor.
		executor.execute(new ConnectionProcessor(httpService, conn, new BasicHttpContext(context)));
	}
	
	
	/**
	 * The handler goes into the registry the HttpService already resolves from, so handlers can be
	 * added before or after start; path follows that registry's pattern matching.
	 */
	public void registerHandler(String path, ExchangeHandler callback) {
		handlerRegistry.register(path, new CallbackRequestHandler(path, callback));
	}
}
