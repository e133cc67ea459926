package stub.activation;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * STAND-IN for the licence activation server that ActivityRegist asks (string_regist_server_addr,
 * which points at this machine). The real server is not rebuilt: this one always refuses, answering
 * every request with the reply "error" in the readUTF form the app reads.
 */
public class ActivationServer {
	public static final int PORT = 18301;
	private HttpServer server;
	public int requests;

	public void start() throws IOException {
		// Another run on this machine may hold the port for a while: wait for it.
		for (int tries = 0; server == null; tries++) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
			} catch (java.net.BindException e) {
				if (tries == 100) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests++;
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				new DataOutputStream(bytes).writeUTF("error");
				exchange.sendResponseHeaders(200, bytes.size());
				OutputStream out = exchange.getResponseBody();
				out.write(bytes.toByteArray());
				out.close();
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new ActivationServer().start();
	}
}
