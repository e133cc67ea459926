// Plain stand-in for the classroom (school) accompaniment source of the dormant remote mode; it is
// a LinkPlayer and takes the demo's MIDI bytes. Nothing is sent.
package lib.app.ring.school.state;

import device.link.remote.sync.player.LinkPlayer;

public class SourceConfig extends LinkPlayer {
	public void sendBytes(byte[] data) {
	}

	public void release() {
	}
}
