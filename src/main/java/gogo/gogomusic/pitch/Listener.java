/*
 * Receives note event vectors, millisecond positions, mode numbers and a stop notice, several
 * calls passing the PlaybackEngine; nothing is returned.
 */
package gogo.gogomusic.pitch;

import java.util.Vector;

public interface Listener{
	

	public void onEvents(Vector<NoteEvent> keys);

	public void onBatch(Vector<NoteEvent> keys);

	public void startFromBeginning(PlaybackEngine engine);

	public void onChannelEvent(int msPosition);

	public void tick(PlaybackEngine engine);

	public void stop();

	public void advance(PlaybackEngine engine, long msPosition);
	
	public void playMode(PlaybackEngine engine, int mode);

}
