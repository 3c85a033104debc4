/* Stand-in for the Autobahn WebSocket client (not served): the calls a connection takes. */
package de.tavendo.autobahn;

public interface WebSocket {
	void connect(String wsUri, WebSocketConnectionHandler handler) throws WebSocketException;

	void disconnect();

	boolean isConnected();

	void sendTextMessage(String payload);

	void sendBinaryMessage(byte[] payload);
}
