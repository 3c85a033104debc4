/* Stand-in for the Autobahn WebSocket client (not served): events, delivered on the main thread. */
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {
	public void onOpen() {
	}

	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}

	public void onBinaryMessage(byte[] payload) {
	}
}
