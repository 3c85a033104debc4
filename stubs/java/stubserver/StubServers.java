/*
 * Stand-in servers for this machine (the vendor's servers cannot be had here), on 127.0.0.1:
 * - HTTP on port 8080: GET /<PIN>.cfg serves provisioning files from <data>/provisioning; POST
 *   /upload/<name> stores the body (usage log, feedback) in <data>/uploads; GET /query stores the
 *   verification request in <data>/uploads/verify.log and answers "ok" (no SMS can be sent here);
 *   GET /mcc/web/<file> serves the files the sync server made.
 * - WebSocket on port 8787: the contacts sync protocol (Login -> LoginDone, SyncToDevice ->
 *   SyncToDeviceDoing, the binary csv is stored, SyncToPhone -> SyncToPhoneDone with the <filepath>
 *   of a .gz of the stored contacts, served under /mcc/web/; Logout -> LogoutDone).
 * Usage: StubServers [data folder] [http port] [websocket port]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StubServers {
	private final File data;
	private HttpServer http;
	private WebSocketServer sync;
	private final CountDownLatch syncStarted = new CountDownLatch(1);

	public StubServers(File data) {
		this.data = data;
		new File(data, "uploads").mkdirs();
		new File(data, "web").mkdirs();
	}

	public static void main(String[] args) throws Exception {
		StubServers servers = new StubServers(new File(args.length > 0 ? args[0] : "stubs/data"));
		servers.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? Integer.parseInt(args[2]) : 8787);
		System.out.println("HTTP on 127.0.0.1:" + servers.http.getAddress().getPort() + ", sync on 127.0.0.1:"
				+ servers.sync.getPort() + ", data in " + servers.data);
	}

	public void start(int httpPort, int wsPort) throws IOException, InterruptedException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		http.start();
		sync = new SyncServer(new InetSocketAddress("127.0.0.1", wsPort));
		sync.setReuseAddr(true);
		sync.start();
		syncStarted.await(10, TimeUnit.SECONDS);
	}

	public void stop() throws InterruptedException {
		http.stop(0);
		sync.stop(1000);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body = readAll(exchange.getRequestBody());
		File file = null;
		if (path.startsWith("/upload/")) {
			write(new File(data, "uploads/" + new File(path).getName()), body, false);
			reply(exchange, 200, "ok".getBytes());
			return;
		} else if (path.equals("/query")) {
			write(new File(data, "uploads/verify.log"), (exchange.getRequestURI().getQuery() + "\n").getBytes(), true);
			reply(exchange, 200, "ok".getBytes());
			return;
		} else if (path.startsWith("/mcc/web/")) {
			file = new File(data, "web/" + new File(path).getName());
		} else if (path.endsWith(".cfg")) {
			file = new File(data, "provisioning/" + new File(path).getName());
		}
		if (file != null && file.isFile()) {
			reply(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			reply(exchange, 404, "not found".getBytes());
		}
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		byte[] all = in.readAllBytes();
		in.close();
		return all;
	}

	private static void write(File file, byte[] bytes, boolean append) throws IOException {
		FileOutputStream out = new FileOutputStream(file, append);
		out.write(bytes);
		out.close();
	}

	private static String control(String attribute, String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<Control attribute=\"" + attribute + "\">\n" + body + "</Control>\n";
	}

	private class SyncServer extends WebSocketServer {
		SyncServer(InetSocketAddress address) {
			super(address);
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			if (message.contains("\"Login\"")) {
				conn.send(control("LoginDone", "<result>0</result>\n"));
			} else if (message.contains("\"SyncToDevice\"")) {
				conn.send(control("SyncToDeviceDoing", ""));
			} else if (message.contains("\"SyncToPhone\"")) {
				try {
					File contacts = new File(data, "uploads/contacts.csv");
					byte[] csv = contacts.isFile() ? Files.readAllBytes(contacts.toPath()) : new byte[0];
					GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(data, "web/contacts.csv.gz")));
					gz.write(csv);
					gz.close();
					conn.send(control("SyncToPhoneDone", "<filepath>contacts.csv.gz</filepath>\n"));
				} catch (IOException e) {
					conn.send(control("SyncToPhoneFailed", ""));
				}
			} else if (message.contains("\"Logout\"")) {
				conn.send(control("LogoutDone", ""));
				conn.close();
			}
		}

		@Override
		public void onMessage(WebSocket conn, ByteBuffer message) {
			byte[] bytes = new byte[message.remaining()];
			message.get(bytes);
			try {
				write(new File(data, "uploads/contacts.csv"), bytes, false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
		}

		@Override
		public void onStart() {
			syncStarted.countDown();
		}
	}
}
