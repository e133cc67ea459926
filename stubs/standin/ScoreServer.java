package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the score server (the *.example hosts on port 8443), which is not rebuilt. It
 * listens on loopback only, over HTTPS with a certificate made on start by the JDK's keytool
 * for the server names; trustClients() makes this JVM's HTTPS connections trust it, and a run
 * waits for the port while another run on the machine holds it (stop() frees it). It answers
 * from what it holds: serials it issues and remembers (smartscale_win_sn), practice logs
 * (smartscale_ios_logsid), the score lists and score files it holds (AndroidScaleStreamServlet,
 * appdownss), favourites (AndroidAddFavServlet), finger flags (IOSScaleFingerTypeServlet),
 * resource packs, the newest app it offers (sccver) and VIP and WeChat Pay orders: never paid.
 */
public class ScoreServer implements HttpHandler {
	public static final int PORT = 8443;
	private static final String[] NAMES = {"piano.example", "www.pianoapp.example",
			"share.pianoapp.example", "www.scaleserver.example", "light1.scaleserver.example",
			"www.scale-server.example", "www.ring-service.example", "reshost.example"};
	private static ScoreServer running;

	/** A score file the server holds, in the list of one page. */
	public static class Score {
		public final int page;
		public final String title;
		public final byte[] data;
		public boolean fingers;

		Score(int page, String title, byte[] data) {
			this.page = page;
			this.title = title;
			this.data = data;
		}
	}

	public final Map<Integer, Score> scores = new LinkedHashMap<Integer, Score>();
	public final Set<String> favourites = new HashSet<String>();
	public final List<String> serials = new ArrayList<String>();
	/** Practice logs it keeps (smartscale_ios_logsid): the score id of each log id. */
	public final Map<String, Integer> logs = new LinkedHashMap<String, Integer>();
	/** Rings it lists (ring/rc, LS_LM), each with its name, host and online flag. */
	public final List<Ring> rings = new ArrayList<Ring>();

	public static class Ring {
		public final String name, host;
		public final boolean online;

		public Ring(String name, String host, boolean online) {
			this.name = name;
			this.host = host;
			this.online = online;
		}
	}
	/** WeChat Pay orders asked for (AppPayServlet): the out trade number of each. */
	public final List<String> orders = new ArrayList<String>();
	/** Resource packs it offers (SmartScaleUpdateInfoServlet, SmartScaleGetUpdateResServlet). */
	public final Map<String, byte[]> resources = new LinkedHashMap<String, byte[]>();
	/** The newest app it offers (sccver): version a.b.c.d, its file under /ring/ and its notes. */
	public int[] appVersion;
	public String appFile;
	public String appNotes;
	private static SSLContext context;

	private final HttpsServer server;

	private ScoreServer() throws Exception {
		if (context == null) context = makeContext();
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT);
		HttpsServer bound = null;
		// another test run on this machine may hold the port for a while: wait for it
		for (int i = 0; bound == null; i++) {
			try {
				bound = HttpsServer.create(address, 0);
			} catch (BindException e) {
				if (i >= 600) throw e;
				Thread.sleep(200);
			}
		}
		server = bound;
		server.setHttpsConfigurator(new HttpsConfigurator(context));
		server.createContext("/", this);
		server.start();
	}

	private static SSLContext makeContext() throws Exception {
		File store = File.createTempFile("scoreserver", ".p12");
		store.delete();
		StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
		for (String name : NAMES) san.append(",dns:").append(name);
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=score server",
				"-ext", san.toString(), "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin")
				.redirectErrorStream(true).start();
		while (keytool.getInputStream().read() >= 0) { }
		if (keytool.waitFor() != 0) throw new IOException("keytool failed");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(store);
		keys.load(in, "standin".toCharArray());
		in.close();
		store.delete();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		Certificate cert = keys.getCertificate("server");
		trusted.setCertificateEntry("server", cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext made = SSLContext.getInstance("TLS");
		made.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return made;
	}

	/** Starts the server once; later calls return it emptied. */
	public static synchronized ScoreServer start() throws Exception {
		if (running == null) running = new ScoreServer();
		running.scores.clear();
		running.rings.clear();
		running.favourites.clear();
		running.serials.clear();
		running.appVersion = null;
		running.resources.clear();
		running.orders.clear();
		running.logs.clear();
		return running;
	}

	/** Frees the port for other test runs. */
	public static synchronized void stop() {
		if (running != null) running.server.stop(0);
		running = null;
	}

	/** Makes this JVM's HTTPS connections trust the server's certificate. */
	public void trustClients() {
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	public synchronized void addScore(int id, int page, String title, byte[] data) {
		scores.put(id, new Score(page, title, data));
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = RingDevice.query(ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		int code = 200;
		synchronized (this) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			if (name.equals("smartscale_win_sn")) {
				String sn = String.format("0100-2026-%04d-0000-0000-0000-%04d", serials.size() + 1, serials.size() + 1);
				serials.add(sn);
				out.write((sn + "\r\n").getBytes("UTF-8"));
			} else if (name.equals("smartscale_ios_logsid")) {
				Integer id = logs.get(q.get("logid"));
				out.writeInt(id == null ? 0 : id);
				if (id != null) out.writeInt(0);
			} else if (name.equals("rc") && new DataInputStream(ex.getRequestBody()).readUTF().equals("LS_LM")) {
				out.writeInt(rings.size());
				for (int i = 0; i < rings.size(); i++) {
					out.writeInt(i + 1);
					out.writeUTF(rings.get(i).name);
					out.writeInt(rings.get(i).online ? 1 : 0);
					out.writeUTF(rings.get(i).host);
				}
			} else if (name.equals("AndroidVIPServlet")) {
				out.write(0);
			} else if (name.equals("appdownss") && scores.containsKey(Integer.parseInt(q.get("e")))) {
				byte[] data = scores.get(Integer.parseInt(q.get("e"))).data;
				out.writeInt(data.length);
				out.write(data);
			} else if (name.equals("IOSScaleFingerTypeServlet")) {
				Score s = scores.get(Integer.parseInt(q.get("sid")));
				out.write(s != null && s.fingers ? '1' : '0');
			} else if (name.equals("AndroidScaleStreamServlet")) {
				int page = Integer.parseInt(q.get("id"));
				for (Map.Entry<Integer, Score> e : scores.entrySet()) {
					if (e.getValue().page != page) continue;
					out.writeInt(e.getKey());
					out.writeUTF(e.getValue().title);
					out.writeBoolean(favourites.contains(q.get("sn") + "/" + e.getKey()));
				}
				out.writeInt(0);
			} else if (name.equals("AndroidAddFavServlet")) {
				String key = q.get("sn") + "/" + q.get("id");
				if ("d".equals(q.get("op"))) favourites.remove(key);
				else favourites.add(key);
				out.write('1');
			} else if (name.equals("AppPayServlet")) {
				DataInputStream in = new DataInputStream(ex.getRequestBody());
				for (int i = 0; i < 4; i++) in.readUTF();
				orders.add(in.readUTF());
				out.writeBoolean(false);
			} else if (name.equals("SmartScaleUpdateInfoServlet")) {
				int total = 0;
				for (byte[] data : resources.values()) total += data.length;
				out.writeInt(resources.size());
				out.writeInt(total);
			} else if (name.equals("SmartScaleGetUpdateResServlet")) {
				Map.Entry<String, byte[]> e = new ArrayList<Map.Entry<String, byte[]>>(resources.entrySet())
						.get(Integer.parseInt(q.get("r")));
				out.writeInt(e.getValue().length);
				out.writeUTF(e.getKey());
				out.write(e.getValue());
			} else if (name.equals("sccver")) {
				if (appVersion == null) {
					out.writeInt(0);
				} else {
					for (int v : appVersion) out.writeInt(v);
					out.writeUTF(appFile);
					out.writeUTF(appNotes);
				}
			} else {
				code = 404;
			}
		}
		byte[] data = body.toByteArray();
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}
}
