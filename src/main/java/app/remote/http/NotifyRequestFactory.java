/*
 * Extends the default request factory with three extra method names, matched case-insensitively.
 * NOTIFY becomes an entity-enclosing request, so its body is read, while SUBSCRIBE and UNSUBSCRIBE
 * become requests without a body. Any other method goes to the default factory, which throws
 * MethodNotSupportedException for names it does not know.
 */
package app.remote.http;

import org.apache.http.HttpRequest;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.RequestLine;
import org.apache.http.impl.DefaultHttpRequestFactory;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;

public class NotifyRequestFactory extends DefaultHttpRequestFactory {
	@Override
	public HttpRequest newHttpRequest(RequestLine requestline) throws MethodNotSupportedException {
	    if (requestline.getMethod().equalsIgnoreCase("notify")) {
	    	// The entity-enclosing type is what makes CallbackRequestHandler read the body.
	    	return new BasicHttpEntityEnclosingRequest(requestline);
	    }
	    if (requestline.getMethod().equalsIgnoreCase("subscribe")) {
	        return new BasicHttpRequest(requestline);
	    }
	    if (requestline.getMethod().equalsIgnoreCase("unsubscribe")) {
	        return new BasicHttpRequest(requestline);
	    }
		return super.newHttpRequest(requestline);
	}

	@Override
	public HttpRequest newHttpRequest(String method, String uri) throws MethodNotSupportedException {
	    if (method.equalsIgnoreCase("notify")) {
	    	return new BasicHttpEntityEnclosingRequest(method, uri);
	    }
	    if (method.equalsIgnoreCase("subscribe")) {
	        return new BasicHttpRequest(method, uri);
	    }
	    if (method.equalsIgnoreCase("unsubscribe")) {
	        return new BasicHttpRequest(method, uri);
	    }
		return super.newHttpRequest(method, uri);
	}
}
