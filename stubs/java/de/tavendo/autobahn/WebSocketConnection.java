/*
 * Stand-in for the Autobahn WebSocket client (not served): hands the connection on to
 * Java-WebSocket and posts its events to the main thread's looper, as Autobahn does.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection implements WebSocket {
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private WebSocketClient client;

	@Override
	public void connect(String wsUri, final WebSocketConnectionHandler handler) throws WebSocketException {
		try {
			client = new WebSocketClient(new URI(wsUri)) {
				@Override
				public void onOpen(ServerHandshake handshake) {
					post(new Runnable() {
						public void run() {
							handler.onOpen();
						}
					});
				}

				@Override
				public void onMessage(final String message) {
					post(new Runnable() {
						public void run() {
							handler.onTextMessage(message);
						}
					});
				}

				@Override
				public void onMessage(ByteBuffer bytes) {
					final byte[] payload = new byte[bytes.remaining()];
					bytes.get(payload);
					post(new Runnable() {
						public void run() {
							handler.onBinaryMessage(payload);
						}
					});
				}

				@Override
				public void onClose(final int code, final String reason, boolean remote) {
					post(new Runnable() {
						public void run() {
							// Java-WebSocket's close code, such as 1000, is passed on as is, while
							// Autobahn hands its handler its own small codes, such as 1 for a
							// normal close.
							handler.onClose(code, reason);
						}
					});
				}

				@Override
				public void onError(Exception ex) {
				}
			};
		} catch (URISyntaxException e) {
			throw new WebSocketException(e.getMessage());
		}
		client.connect();
	}

	private void post(Runnable r) {
		mainThread.post(r);
	}

	@Override
	public void disconnect() {
		if (client != null) {
			client.close();
		}
	}

	@Override
	public boolean isConnected() {
		return client != null && client.isOpen();
	}

	@Override
	public void sendTextMessage(String payload) {
		if (isConnected()) {
			client.send(payload);
		}
	}

	@Override
	public void sendBinaryMessage(byte[] payload) {
		if (isConnected()) {
			client.send(payload);
		}
	}
}
