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
			requestData.setHeader(h.getName(), h.getValue());
		}

		if (request instanceof HttpEntityEnclosingRequest) {
			InputStream is = ((HttpEntityEnclosingRequest)request).getEntity().getContent();
			ArrayList<Byte> bytes = new ArrayList<Byte>();
			int x;
			do {
				x = is.read();
				if (x >= 0) {
					bytes.add((byte)x);
				}
			} while (x >= 0);
			
			byte[] bytes2 = new byte[bytes.size()];
			for (int y = 0; y < bytes2.length; y++) {
				bytes2[y] = bytes.get(y);
			}
			requestData.setBody(bytes2);
		}

		// call the callback
		HttpMessage response2 = new HttpMessage();
		response2.statusCode = HttpStatus.SC_OK;
		response2.reasonPhrase = "OK";
		if (handler != null) {
			handler.handle(requestData, response2);
		}

		// stuff results back into response
		response.setStatusLine(HttpVersion.HTTP_1_1, response2.statusCode, response2.reasonPhrase);		
		Enumeration<String> p = response2.headers.keys();
		while (p.hasMoreElements()) {
			String key = p.nextElement();
			response.addHeader(key, response2.getHeader(key));
		}
		if (response2.getBodyStream() != null) {
			response.setEntity(new InputStreamEntity(response2.getBodyStream(), response2.getBodyLength()));						
		}
		else if (response2.getBody() != null) {
			response.setEntity(new ByteArrayEntity(response2.getBody()));
		}
	}
}
