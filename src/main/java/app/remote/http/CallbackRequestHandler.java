/*
 * Adapts the HttpCore handler interface to ExchangeHandler. It copies the request line, headers
 * and any body into an HttpMessage, lets the callback fill a second HttpMessage, then copies
 * status, headers and body into the real response. The response starts as 200 OK, so a null
 * callback, or one that sets nothing, yields an empty 200.
 */
package app.remote.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.RequestLine;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class CallbackRequestHandler implements HttpRequestHandler {
	private String path;
	private ExchangeHandler handler;

	public CallbackRequestHandler(String path, ExchangeHandler handler) {
		this.path = path;
		this.handler = handler;
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws IOException {
		// prepare argument to callback
		HttpMessage requestData = new HttpMessage();
		RequestLine requestLine = request.getRequestLine();
		requestData.method = requestLine.getMethod();
		requestData.uri = requestLine.getUri();
		HeaderIterator i = request.headerIterator();
		while (i.hasNext()) {
			Header h = i.nextHeader(); 
			// Headers are passed to setHeader one at a time in arrival order.
			requestData.setHeader(h.getName(), h.getValue());
		}

		if (request instanceof HttpEntityEnclosingRequest) {
			// The whole body is read into memory before the callback runs, one byte per read call
			// until read returns -1, then copied into an array of exactly that length.
			InputStream is = ((HttpEntityEnclosingRequest)request).getEntity().getContent();
			ArrayList<Byte> bytes = new ArrayList<Byte>();
			int x;
			do {
				x = is.read();
				if (x >= 0) {
					bytes.add((byte)x);
				}
			} while (x >= 0);
			
			byte[] body = new byte[bytes.size()];
			for (int y = 0; y < body.length; y++) {
				body[y] = bytes.get(y);
			}
			requestData.setBody(body);
		}

		// call the callback
		HttpMessage responseData = new HttpMessage();
		responseData.statusCode = HttpStatus.SC_OK;
		responseData.reasonPhrase = "OK";
		if (handler != null) {
			handler.handle(requestData, responseData);
		}

		// stuff results back into response
		response.setStatusLine(HttpVersion.HTTP_1_1, responseData.statusCode, responseData.reasonPhrase);		
		// Each key of the headers table gets one value, added in the table's enumeration order,
		// which is not the order the callback set them.
		Enumeration<String> p = responseData.headers.keys();
		while (p.hasMoreElements()) {
			String key = p.nextElement();
			response.addHeader(key, responseData.getHeader(key));
		}
		// A stream body takes precedence over a byte array, and getBodyLength becomes the entity
		// length.
		if (responseData.getBodyStream() != null) {
			response.setEntity(new InputStreamEntity(responseData.getBodyStream(), responseData.getBodyLength()));						
		}
		else if (responseData.getBody() != null) {
			response.setEntity(new ByteArrayEntity(responseData.getBody()));
		}
	}
}
