package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Stand-in for the device's key host that ExternalChecker reads on port 8383 (the device is not
 * rebuilt). After the text command MIDI_START it answers each key request (byte 8) with the keys
 * pressed since the last one: a count, then status, channel, note and velocity per key; byte 10
 * ends the link. It listens on the loopback address it is given.
 */
public class KeyHost extends Thread {
	public static final int PORT = 8383;

	private final ServerSocket server;
	private final Vector<int[]> keys = new Vector<int[]>();
	public volatile String started;
	public volatile boolean ended;

	public KeyHost(String loopbackHost) throws IOException {
		server = new ServerSocket(PORT, 1, InetAddress.getByName(loopbackHost));
		setDaemon(true);
		start();
	}

	/** A key goes down (velocity above 0) or up (velocity 0). */
	public void key(int note, int velocity) {
		keys.add(new int[] { velocity > 0 ? 0x90 : 0x80, 0, note, velocity });
	}

	private static String readText(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		while (!text.toString().endsWith("\r\n\r\n\r\n\r\n")) {
			int c = in.read();
			if (c < 0) throw new IOException("link closed");
			text.append((char) c);
		}
		return text.toString().trim();
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				started = readText(in);
				for (int command = in.read(); command >= 0 && command != 10; command = in.read()) {
					if (command != 8) continue;
					if (keys.isEmpty()) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							return;
						}
					}
					Vector<int[]> sent = new Vector<int[]>();
					synchronized (keys) {
						sent.addAll(keys);
						keys.clear();
					}
					out.writeInt(sent.size());
					for (int[] key : sent) {
						for (int b : key) out.write(b);
					}
					out.flush();
				}
				ended = true;
			} catch (IOException e) {
				// the checker closed the link, or the host was closed
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
