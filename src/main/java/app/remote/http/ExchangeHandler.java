/*
 * Reads request and fills results, which arrives preset to 200 OK.
 */
package app.remote.http;

public interface ExchangeHandler {

	void handle(HttpMessage request, HttpMessage results);
}
