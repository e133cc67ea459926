package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the external scorer that SyncChecker asks on port 8301 (the scorer listens to the
 * instrument itself and is not rebuilt). It keeps what a run set: whether the piece is playing,
 * the section it is in, and the per-note results (1 wrong, 2 good, 3 perfect) of each section's
 * two staves, and answers the int commands: 4 state (2 playing, 1 stopped), 3 section, 2 results
 * of a section. It listens on the loopback address it is given.
 */
public class ExternalScorer extends Thread {
	public static final int PORT = 8301;

	private final ServerSocket server;
	private final Map<Integer, int[][]> results = new HashMap<Integer, int[][]>();
	private volatile boolean playing;
	private volatile int section;

	public ExternalScorer(String loopbackHost) throws IOException {
		server = new ServerSocket(PORT, 1, InetAddress.getByName(loopbackHost));
		setDaemon(true);
		start();
	}

	/** The piece is at this section; results hold each staff's note results. */
	public synchronized void play(int section, int[]... staffResults) {
		results.put(section, staffResults);
		this.section = section;
		playing = true;
	}

	public void finish() {
		playing = false;
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				while (true) {
					int command = in.readInt();
					if (command == 4) {
						out.writeInt(playing ? 2 : 1);
					} else if (command == 3) {
						out.writeInt(section);
					} else if (command == 2) {
						int[][] staves;
						synchronized (this) {
							staves = results.get(in.readInt());
						}
						for (int staff = 0; staff < 2; staff++) {
							int[] notes = staves != null && staff < staves.length ? staves[staff] : new int[0];
							out.writeInt(notes.length);
							for (int result : notes) out.writeInt(result);
						}
					}
					out.flush();
				}
			} catch (IOException e) {
				// the checker closed the link, or the scorer was closed
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
