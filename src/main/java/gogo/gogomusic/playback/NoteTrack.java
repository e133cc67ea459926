package gogo.gogomusic.playback;

import java.util.Vector;

public class NoteTrack {
	public Vector<NoteEvent> notes;
	public int channel;
	
	public NoteTrack(int channel) {
		notes = new Vector<NoteEvent>();
		this.channel = channel;
	}
}
