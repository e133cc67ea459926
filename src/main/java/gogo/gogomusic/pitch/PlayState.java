package gogo.gogomusic.pitch;

import java.util.Vector;

/**
 * What the current bar asks for while scoring: its length in whole notes (beats over beat unit)
 * and the key indices a note recognizer hands in as the notes expected now.
 */
public class PlayState {
	public static double scale = 1.0;
	private static final Vector<Integer> expectedNotes = new Vector<Integer>();

	public static Vector<Integer> getExpectedNotes() {
		return expectedNotes;
	}
}
