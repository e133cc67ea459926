package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the smart piano device's web server (port 8383), which is not rebuilt. It listens
 * on loopback only and answers the requests the app sends: its index page, the coin total
 * (LocalSaveCornService), the settings (LocalSettingService op=save/load), the switch to offline
 * mode, posted scores (LocalScoreService), the score files it holds (/scores) and the device
 * list it holds (LocalCRCListSLMService, the hosts of the devices a CRC box lists). The app
 * reaches it through the device host setting (DeviceConnector.saveLocalHost or the Wi-Fi
 * gateway), never through the fixed address.
 */
public class RingDevice implements HttpHandler {
	public static final int PORT = 8383;
	private static RingDevice running;

	private final HttpServer server;
	/** The loopback address it listens on, one of 127.x.y.z, so that runs side by side differ. */
	public final String host;
	public int corn;
	public final int[] settings = new int[5];
	public int scoresPosted;
	public boolean offline;
	/** Score files the device holds, by name; GET /scores?name=N serves one. */
	public final Map<String, byte[]> scores = new HashMap<String, byte[]>();
	/** Hosts of the devices it lists (LocalCRCListSLMService). */
	public final List<String> devices = new ArrayList<String>();

	private RingDevice(int port) throws IOException {
		Random r = new Random();
		host = "127." + (1 + r.nextInt(250)) + "." + r.nextInt(250) + "." + (1 + r.nextInt(250));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the device on port 8383 once; later calls return it with its state cleared. */
	public static synchronized RingDevice start() throws IOException {
		if (running == null) running = new RingDevice(PORT);
		running.corn = 0;
		running.scoresPosted = 0;
		running.offline = false;
		running.scores.clear();
		running.devices.clear();
		for (int i = 0; i < running.settings.length; i++) running.settings[i] = 0;
		return running;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		String type = "application/octet-stream";
		int code = 200;
		synchronized (this) {
			if (path.equals("/index.html") || path.equals("/")) {
				type = "text/html";
				out.write("<html><body><h3>Piano</h3></body></html>".getBytes("UTF-8"));
			} else if (path.equals("/LocalSaveCornService")) {
				corn += Integer.parseInt(q.get("c"));
				out.writeInt(corn);
			} else if (path.equals("/LocalSettingService")) {
				if ("save".equals(q.get("op"))) {
					for (int i = 0; i < settings.length; i++) {
						String v = q.get("v" + (i + 1));
						if (v != null) settings[i] = Integer.parseInt(v);
					}
					out.write('1');
				} else {
					for (int v : settings) out.writeInt(v);
				}
			} else if (path.equals("/scores") && scores.containsKey(q.get("name"))) {
				out.write(scores.get(q.get("name")));
			} else if (path.equals("/LocalCRCListSLMService")) {
				out.writeInt(devices.size());
				for (String device : devices) out.writeUTF(device);
			} else if (path.equals("/LocalSwitchToOfflineService")) {
				offline = true;
				out.write("ok".getBytes("UTF-8"));
			} else if (path.equals("/LocalScoreService")) {
				InputStream in = ex.getRequestBody();
				while (in.read() >= 0) { }
				scoresPosted++;
				out.write('1');
			} else {
				code = 404;
			}
		}
		byte[] data = body.toByteArray();
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) m.put(kv.substring(0, e), kv.substring(e + 1));
		}
		return m;
	}
}
