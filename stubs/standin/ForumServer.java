package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gogo.gogomusic.common.Protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the forum server that common.RequestClient posts to (pitch.AppConfig.serverUrl,
 * forum.example:8080/app/forum, which config/uri.xml points at this machine), which is not
 * rebuilt. It listens on 127.0.0.1 port 8080 only, and a run waits for the port while another
 * run on the machine holds it (stop() frees it). It speaks the binary protocol of
 * common.Protocol (version 1048832): a command with its values is answered with the version and
 * the command with its value, or an error code (501 other version, 502 unknown command, 507
 * wrong password, 508 unknown or unbound forum user). It answers from what it holds: forum users
 * and their md5 passwords, the accounts bound by a login (2001), the app list and the scores the
 * device check sends (2003), uploaded recordings (2004), the teacher comments that comment()
 * adds and which of them were acknowledged (2006, 2009), and the ranks and top list computed
 * from the scores it holds (2005, 2010).
 */
public class ForumServer implements HttpHandler {
	public static final int PORT = 8080;
	public static final int VERSION = 1048832;
	private static ForumServer running;

	/** A recording uploaded by a bound forum user for one of the device's users (2004). */
	public static class Recording {
		public final String user, nickname, type, time, path;
		public final byte[] data;

		Recording(String user, String nickname, String type, String time, String path, byte[] data) {
			this.user = user;
			this.nickname = nickname;
			this.type = type;
			this.time = time;
			this.path = path;
			this.data = data;
		}
	}

	/** A teacher's comment on a recording: its id, when, from whom, the mark and the words. */
	public static class Comment {
		public final int id, mark;
		public final Recording recording;
		public final String time, teacher, words;
		public boolean acknowledged;

		Comment(int id, Recording recording, String teacher, int mark, String words) {
			this.id = id;
			this.recording = recording;
			this.teacher = teacher;
			this.mark = mark;
			this.words = words;
			this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		}
	}

	/** Forum users and their passwords, md5 as the client sends them. */
	public final Map<String, String> users = new LinkedHashMap<String, String>();
	/** Forum users bound to a device by a login. */
	public final Set<String> bound = new HashSet<String>();
	/** The app list the device check answers: label, package, version, apk, icon, kind, notes. */
	public final List<String[]> apps = new ArrayList<String[]>();
	/** Each user's scores: the total coins, then the eight medal scores. */
	public final Map<String, long[]> scores = new LinkedHashMap<String, long[]>();
	public final List<Recording> recordings = new ArrayList<Recording>();
	public final List<Comment> comments = new ArrayList<Comment>();

	private final HttpServer server;

	private ForumServer() throws Exception {
		server = ScoreServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), false);
		server.createContext("/app/forum", this);
		server.start();
	}

	/** Starts the server once; later calls return it emptied. */
	public static synchronized ForumServer start() throws Exception {
		if (running == null) running = new ForumServer();
		synchronized (running) {
			running.users.clear();
			running.bound.clear();
			running.apps.clear();
			running.scores.clear();
			running.recordings.clear();
			running.comments.clear();
		}
		return running;
	}

	/** Frees the port for other test runs. */
	public static synchronized void stop() {
		if (running != null) running.server.stop(0);
		running = null;
	}

	/** A teacher on the forum comments on a recording. */
	public synchronized Comment comment(Recording recording, String teacher, int mark, String words) {
		Comment c = new Comment(comments.size() + 1, recording, teacher, mark, words);
		comments.add(c);
		return c;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		DataInputStream in = new DataInputStream(ex.getRequestBody());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeInt(VERSION);
		synchronized (this) {
			if (in.readInt() != VERSION) {
				Protocol.writeIntValue(out, 501);
			} else {
				answer(Protocol.readIntValue(in), in, out);
			}
		}
		Protocol.writeEnd(out);
		byte[] data = body.toByteArray();
		ex.sendResponseHeaders(200, data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}

	private void answer(int cmd, DataInputStream in, DataOutputStream out) throws IOException {
		if (cmd == 2001) {
			String name = readString(in);
			String password = readString(in);
			if (!users.containsKey(name)) {
				Protocol.writeIntValue(out, 508);
			} else if (!users.get(name).equals(password)) {
				Protocol.writeIntValue(out, 507);
			} else {
				bound.add(name);
				Protocol.writeIntValue(out, cmd);
				Protocol.writeIntValue(out, new ArrayList<String>(users.keySet()).indexOf(name) + 1);
			}
		} else if (cmd == 2003) {
			// app key, secret, user name, user id, coins, total coins, app version, instrument
			String[] check = Protocol.readStringArray(in);
			scoresOf(check[2])[0] = Long.parseLong(check[5]);
			Protocol.writeIntValue(out, cmd);
			writeRows(out, apps);
		} else if (cmd == 2005) {
			readString(in);
			String name = readString(in);
			readString(in);
			long[] mine = Protocol.readLongArray(in);
			System.arraycopy(mine, 0, scoresOf(name), 0, Math.min(mine.length, 9));
			// each rank counts the users ahead (0 for the first place or beyond the 1000th)
			long[] ranks = new long[Math.min(mine.length, 9)];
			for (int i = 0; i < ranks.length; i++) {
				for (long[] other : scores.values()) {
					if (other[i] > mine[i]) ranks[i]++;
				}
				if (ranks[i] >= 1000) ranks[i] = 0;
			}
			Protocol.writeIntValue(out, cmd);
			Protocol.writeLongArray(out, ranks);
		} else if (cmd == 2010) {
			List<Map.Entry<String, long[]>> top = new ArrayList<Map.Entry<String, long[]>>(scores.entrySet());
			Collections.sort(top, new Comparator<Map.Entry<String, long[]>>() {
				public int compare(Map.Entry<String, long[]> a, Map.Entry<String, long[]> b) {
					return Long.compare(b.getValue()[0], a.getValue()[0]);
				}
			});
			List<String[]> rows = new ArrayList<String[]>();
			for (int i = 0; i < top.size() && i < 20; i++) {
				String name = top.get(i).getKey(), total = String.valueOf(top.get(i).getValue()[0]);
				rows.add(new String[] {name, name, total, String.valueOf(i + 1), total});
			}
			Protocol.writeIntValue(out, cmd);
			writeRows(out, rows);
		} else if (cmd == 2004 || cmd == 2006 || cmd == 2009) {
			String user = readString(in);
			String nickname = readString(in);
			if (cmd == 2004) {
				String type = readString(in), time = readString(in), path = readString(in);
				readString(in);
				byte[] data = readBytes(in);
				if (bound.contains(user)) recordings.add(new Recording(user, nickname, type, time, path, data));
			} else {
				readString(in);
			}
			int[] ids = cmd == 2009 ? readIntArray(in) : new int[0];
			if (!bound.contains(user)) {
				Protocol.writeIntValue(out, 508);
				return;
			}
			List<String[]> rows = new ArrayList<String[]>();
			for (Comment c : comments) {
				if (!c.recording.user.equals(user) || !c.recording.nickname.equals(nickname)) continue;
				for (int id : ids) {
					if (id == c.id) c.acknowledged = true;
				}
				if (!c.acknowledged) {
					rows.add(new String[] {String.valueOf(c.id), c.time, String.valueOf(c.mark), c.words,
							c.teacher, c.recording.path});
				}
			}
			Protocol.writeIntValue(out, cmd);
			if (cmd == 2006) {
				writeRows(out, rows);
			} else {
				out.writeInt(2);
				out.writeBoolean(true);
			}
		} else {
			Protocol.writeIntValue(out, 502);
		}
	}

	private long[] scoresOf(String name) {
		if (!scores.containsKey(name)) scores.put(name, new long[9]);
		return scores.get(name);
	}

	private static String readString(DataInputStream in) throws IOException {
		return in.readInt() == 7 ? in.readUTF() : null;
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		if (in.readInt() != 26) return null;
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return data;
	}

	private static int[] readIntArray(DataInputStream in) throws IOException {
		if (in.readInt() != 20) return new int[0];
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) values[i] = in.readInt();
		return values;
	}

	private static void writeRows(DataOutputStream out, List<String[]> rows) throws IOException {
		out.writeInt(100);
		out.writeInt(rows.size());
		for (String[] row : rows) Protocol.writeStringArray(out, row);
	}
}
