/*
 * Serves one accepted connection on an executor thread. It names the thread, lets HttpService
 * handle a single request, and then always shuts the connection down, whether handling succeeded
 * or threw.
 */
package app.remote.http;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

public class ConnectionProcessor implements Runnable {
	private HttpService httpService;
	private HttpServerConnection conn;
	private HttpContext context;

	public ConnectionProcessor(HttpService httpService, 
			HttpServerConnection conn, 
			HttpContext context) {
		this.httpService = httpService;
		this.conn = conn;
		this.context = context;
	}

	@Override
	public void run() {
		synchronized (AsyncHttpServer.threadLock) {
			AsyncHttpServer.threadCount++;
			Thread.currentThread().setName(String.format("FakeAsyncHttpServer/Processor[%d] - Thread #%d", AsyncHttpServer.serverCount, AsyncHttpServer.threadCount));
		}
		try {
			// handleRequest is called only once, so each connection carries exactly one request
			// and response even when the reuse strategy would allow keep-alive.
			httpService.handleRequest(conn, context);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} finally {
			try {
				conn.shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
