// Plain stand-in for the linked accompaniment player of the dormant link mode: what
// player.AudioFilePlayer hands on to it. No link is open, so nothing is sent.
package device.link.remote.sync.player;

import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;

import java.util.Vector;

public class LinkPlayer {
	public void setLevel(int level) {
	}

	public void setEngine(PlaybackEngine engine) {
	}

	public void setSpeed(int speed) {
	}

	public void advance(PlaybackEngine engine, long time) {
	}

	public void onEvents(Vector<NoteEvent> notes) {
	}

	public void startPlayback(PlaybackEngine engine) {
	}

	public void onBatch(Vector<NoteEvent> notes) {
	}

	public void stop() {
	}
}
