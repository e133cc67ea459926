package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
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
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the score server (the *.example hosts on port 8443, light1.scaleserver.example
 * also on 443, and apphost.example on 127.0.0.2:8080), which is not rebuilt. It
 * listens on loopback only, over HTTPS with a certificate made on start by the JDK's keytool
 * for the server names; trustClients() makes this JVM's HTTPS connections trust it, and a run
 * waits for a port while another run on the machine holds it (stop() frees them). It answers
 * from what it holds: serials it issues and remembers (smartscale_win_sn), practice logs
 * (smartscale_ios_logsid), the score lists and score files it holds (AndroidScaleStreamServlet,
 * appdownss), title search (AndroidSearchScaleServlet), favourites (AndroidAddFavServlet), finger
 * flags (IOSScaleFingerTypeServlet), resource packs, the newest app it offers (sccver) and the
 * files under /ring/, the app store list (appbox.html), WeChat bindings, uploaded practice
 * results with the world rank and top list built from them, the user, device, VIP and terms
 * pages, placeholder icons, and VIP and WeChat Pay orders: never paid.
 */
public class ScoreServer implements HttpHandler {
	public static final int PORT = 8443;
	private static final String[] NAMES = {"piano.example", "www.pianoapp.example",
			"share.pianoapp.example", "www.scaleserver.example", "light1.scaleserver.example",
			"www.scale-server.example", "www.ring-service.example", "reshost.example",
			"www.appstore.example", "www.score-upload.example", "apphost.example"};
	private static final Set<String> ICONS = new HashSet<String>(Arrays.asList("song.png", "xing.png", "xing2.png"));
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

	/** An app of the store list (appbox.html), served as /ring/app/file. */
	public static class App {
		public final String name, packageName, version, file, notes;

		public App(String name, String packageName, String version, String file, String notes) {
			this.name = name;
			this.packageName = packageName;
			this.version = version;
			this.file = file;
			this.notes = notes;
		}
	}

	/** A practice result uploaded after a run (android_subs). */
	public static class Result {
		public String user, songType, song;
		public int score, star, right, error, coins, points;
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
	/** Files it holds under /ring/ (the offered update, the apps): by name, "app/F.apk" for an app. */
	public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	/** The apps of the store list. */
	public final List<App> apps = new ArrayList<App>();
	/** WeChat bindings (SmartScaleAppBindUserServlet): the serial of each code. */
	public final Map<String, String> bindings = new LinkedHashMap<String, String>();
	/** Practice results uploaded (android_subs). */
	public final List<Result> results = new ArrayList<Result>();
	/** Practice totals (coins, then the eight counts) sent for the world rank; each is kept. */
	public final List<long[]> totals = new ArrayList<long[]>();
	/** VIP offers of the VIP page: id, type (1 month, 2 year, 3 diamond) and price of each. */
	public final List<int[]> vipOffers = new ArrayList<int[]>();
	private static SSLContext context;

	private final HttpServer server, light, apphost;

	private ScoreServer() throws Exception {
		if (context == null) context = makeContext();
		InetAddress loopback = InetAddress.getLoopbackAddress();
		server = listen(new InetSocketAddress(loopback, PORT));
		light = listen(new InetSocketAddress(loopback, 443));
		apphost = listen(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 8080));
	}

	/** Binds a server on the address; the forum stand-in binds its own through it too. */
	static HttpServer bind(InetSocketAddress address, boolean https) throws Exception {
		// another test run on this machine may hold the port for a while: wait for it
		for (int i = 0; ; i++) {
			try {
				return https ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
			} catch (BindException e) {
				if (i >= 600) throw e;
				Thread.sleep(200);
			}
		}
	}

	private HttpServer listen(InetSocketAddress address) throws Exception {
		HttpServer bound = bind(address, true);
		((HttpsServer) bound).setHttpsConfigurator(new HttpsConfigurator(context));
		bound.createContext("/", this);
		bound.start();
		return bound;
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
		running.files.clear();
		running.apps.clear();
		running.bindings.clear();
		running.results.clear();
		running.totals.clear();
		running.vipOffers.clear();
		return running;
	}

	/** Frees the port for other test runs. */
	public static synchronized void stop() {
		if (running != null) {
			running.server.stop(0);
			running.light.stop(0);
			running.apphost.stop(0);
		}
		running = null;
	}

	/** Makes this JVM's HTTPS connections trust the server's certificate. */
	public void trustClients() {
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}

	private static String link(String url, String text) {
		return "<p><a href=\"" + url + "\">" + text + "</a></p>";
	}

	private static void page(OutputStream out, String body) throws IOException {
		out.write(("<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>").getBytes("UTF-8"));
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
			} else if (name.equals("AndroidSearchScaleServlet")) {
				String text = URLDecoder.decode(q.get("text"), "UTF-8");
				StringBuilder list = new StringBuilder();
				for (Map.Entry<Integer, Score> e : scores.entrySet()) {
					if (e.getValue().title.contains(text)) list.append(link("https://piano.example:8443/smartscale/iphoness?id=" + e.getKey(), e.getValue().title));
				}
				page(out, list.toString());
			} else if (name.equals("AndroidAppHomeServlet")) {
				String sn = q.get("sn");
				StringBuilder user = new StringBuilder("<p>" + sn + "</p><p>VIP: no</p>");
				user.append("<p>WeChat: ").append(bindings.containsValue(sn) ? "bound" : "not bound").append("</p>");
				user.append(link("https://piano.example:8443/smartscale/appwxlogin", "WeChat"));
				user.append(link("https://piano.example:8443/smartscale/appwx", "Share"));
				user.append(link("https://piano.example:8443/smartscale/AndroidVIPGotoHomeServlet?sn=" + sn, "VIP"));
				user.append(link("https://www.pianoapp.example:8443/smartscale/ucenter/userdoc.html", "Terms"));
				user.append(link("https://www.pianoapp.example:8443/smartscale/ucenter/userpri.html", "Privacy"));
				for (App app : apps) {
					user.append(link("https://piano.example:8443/smartscale/AndroidAppHomeServlet?sn=" + sn + "&pack=" + app.packageName + "&apk=" + app.file, app.name));
				}
				page(out, user.toString());
			} else if (path.equals("/mall/home.html")) {
				Set<Integer> pages = new TreeSet<Integer>();
				for (Score score : scores.values()) pages.add(score.page);
				StringBuilder list = new StringBuilder();
				for (int page : pages) list.append(link("https://piano.example:8443/smartscale/scales?id=" + page, "Page " + page));
				page(out, list.toString());
			} else if (path.equals("/smartscale/ucenter/userdoc.html") || path.equals("/smartscale/ucenter/userpri.html")) {
				page(out, name.equals("userdoc.html") ? "<h3>Terms of use</h3>" : "<h3>Privacy policy</h3>");
			} else if (path.startsWith("/smartscale/ui/") && ICONS.contains(name)) {
				ImageIO.write(new BufferedImage(33, 33, BufferedImage.TYPE_INT_ARGB), "png", out);
			} else if (name.equals("AndroidVIPGotoHomeServlet")) {
				StringBuilder list = new StringBuilder();
				for (int[] offer : vipOffers) {
					list.append(link("https://piano.example:8443/smartscale/appwxvip?id=" + offer[0] + "&type=" + offer[1] + "&price=" + offer[2], "VIP " + offer[1]));
				}
				page(out, list.toString());
			} else if (name.equals("AndroidVIPActiveServlet")) {
				// an order is never paid here, so no VIP is active
				page(out, "<p>VIP " + q.get("id") + ": not paid</p>");
			} else if (name.equals("SmartScaleAppBindUserServlet")) {
				bindings.put(q.get("code"), q.get("sn"));
				out.write('1');
			} else if (name.equals("android_subs")) {
				DataInputStream in = new DataInputStream(ex.getRequestBody());
				Result r = new Result();
				r.user = in.readUTF();
				r.score = in.readInt();
				r.star = in.readInt();
				r.right = in.readInt();
				r.error = in.readInt();
				r.coins = in.readInt();
				r.points = in.readInt();
				r.songType = in.readUTF();
				r.song = in.readUTF();
				in.readFully(new byte[in.readInt()]);
				results.add(r);
			} else if (name.equals("SSWorldRankServlet")) {
				// the rank of each value: how many kept totals are higher
				long[] sent = new long[9];
				for (int i = 0; i < sent.length; i++) {
					sent[i] = Long.parseLong(q.get("m" + i));
					int ahead = 0;
					for (long[] t : totals) if (t[i] > sent[i]) ahead++;
					out.writeInt(ahead);
				}
				totals.add(sent);
			} else if (name.equals("Top20ListServlet")) {
				// each user's runs, coins and best score over the uploaded results, most coins first
				final Map<String, int[]> users = new LinkedHashMap<String, int[]>();
				for (Result r : results) {
					if (!users.containsKey(r.user)) users.put(r.user, new int[3]);
					int[] u = users.get(r.user);
					u[0]++;
					u[1] += r.coins;
					u[2] = Math.max(u[2], r.score);
				}
				List<String> top = new ArrayList<String>(users.keySet());
				top.sort((a, b) -> users.get(b)[1] - users.get(a)[1]);
				top = top.subList(0, Math.min(20, top.size()));
				out.writeInt(top.size());
				for (String user : top) {
					out.writeUTF(user);
					for (int v : users.get(user)) out.writeInt(v);
				}
			} else if (name.equals("appbox.html") || name.equals("appbox3.html")) {
				StringBuilder list = new StringBuilder("<apps>");
				for (App app : apps) {
					list.append("<app><name>" + app.name + "</name><package>" + app.packageName + "</package><version>"
							+ app.version + "</version><apkurl>https://www.appstore.example:8443/ring/app/" + app.file
							+ "</apkurl><iconurl>https://www.appstore.example:8443/smartscale/ui/song.png</iconurl><size>"
							+ files.get("app/" + app.file).length / 1024 + "KB</size><update>" + app.notes + "</update></app>");
				}
				out.write((list + "</apps>").getBytes("UTF-8"));
			} else if (path.startsWith("/ring/") && files.containsKey(path.substring(6))) {
				out.write(files.get(path.substring(6)));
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
