/*
 * An HTTP server connection whose request parser uses NotifyRequestFactory, so it accepts NOTIFY,
 * SUBSCRIBE and UNSUBSCRIBE.
 */
package app.remote.http;

import org.apache.http.HttpRequestFactory;
import org.apache.http.impl.DefaultHttpServerConnection;

public class ServerConnection extends DefaultHttpServerConnection {
	@Override
	protected HttpRequestFactory createHttpRequestFactory() {
		return new NotifyRequestFactory();
	}
}
