/* Stand-in for the Autobahn WebSocket client (not served): a connect that cannot start. */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
	public WebSocketException(String message) {
		super(message);
	}
}
