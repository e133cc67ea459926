package gogo.gogomusic.playback;

import java.util.Vector;

/**
 * Receives key changes, start, position and end notices during playback.
 */
public interface PlaybackListener{
	

	public void onKeysOn(Vector<NoteEvent> keys);

	public void onKeysOff(Vector<NoteEvent> keys);

	public void onStart(PlaybackController controller);

	public void onPosition(int msPosition);

	public void onEnd(PlaybackController controller);

	public void stop();

	public void onStartAt(PlaybackController controller, long msPosition);
	

}
