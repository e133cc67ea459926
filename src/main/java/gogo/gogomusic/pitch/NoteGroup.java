/*
 * Holds an id with a vector of note events, which starts empty.
 */
package gogo.gogomusic.pitch;

import java.util.Vector;

public class NoteGroup {
	public Vector<NoteEvent> notes;
	public int id;
	
	public NoteGroup(int id) {
		notes = new Vector<NoteEvent>();
		this.id = id;
	}
}
