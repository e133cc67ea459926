package engine.core.checker;

import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.LineLayout;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PageCache;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.player.PlayManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Takes its grades from the external scorer on port 8301 (app.midi.checker.SocketChecker's job)
 * at the host set in AppConfig.instrumentKey. Every third frame it asks the state (4); while the
 * scorer plays (state above 1) it asks the section (3) and, when the section changes, fetches the
 * per-note results of the two sections before it (2): 1 wrong, 2 good, 3 perfect. When the scorer
 * stops, the score is shown.
 */
public class SyncChecker extends AppChecker {
	private Socket socket;
	private DataOutputStream output;
	private DataInputStream input;
	private int currentSection;
	private int frameCounter;
	private boolean scoreShown;

	public SyncChecker(PlayManager manager) {
		super(manager);
	}

	@Override
	public void onBegin() {
		scoreShown = true;
		currentSection = -1;
		frameCounter = 0;
		try {
			socket = new Socket(AppConfig.instrumentKey, 8301);
			output = new DataOutputStream(socket.getOutputStream());
			input = new DataInputStream(socket.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEnd() {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
		output = null;
		input = null;
	}

	@Override
	public void onFrame(float time, int bar, PlaybackEngine engine) {
		if (++frameCounter <= 2) return;
		frameCounter = 0;
		if (output == null || input == null) return;
		try {
			output.writeInt(4);
			if (input.readInt() > 1) {
				scoreShown = false;
				output.writeInt(3);
				int section = input.readInt();
				if (section != currentSection) {
					exchangeSync(engine);
					currentSection--;
					exchangeSync(engine);
					currentSection = section;
				}
			} else if (!scoreShown) {
				scoreShown = true;
				start(engine, channel);
				engine.getRenderer().showMessage("本次演奏得分" + percent());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void exchangeSync(PlaybackEngine engine) throws IOException {
		if (currentSection < 0) return;
		output.writeInt(2);
		output.writeInt(currentSection);
		for (int j = 0; j < 2; j++) {
			int count = input.readInt();
			Vector<NoteEvent> notes = null;
			if (j < engine.getTrackCount()) {
				LineLayout track = engine.getTrack(j);
				Vector<Integer> order = track.activeOrder();
				if (currentSection < order.size()) {
					PageCache bar = track.getItem(order.elementAt(currentSection));
					// the bar's graded copy is built the first time it is asked for
					if (bar.getGroup(currentSection) == null) bar.addGroup(currentSection);
					notes = bar.getGroup(currentSection);
				}
			}
			for (int i = 0; i < count; i++) {
				int result = input.readInt();
				if (notes != null && i < notes.size()) notes.elementAt(i).type = result;
			}
		}
	}
}
