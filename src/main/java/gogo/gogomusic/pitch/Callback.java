package gogo.gogomusic.pitch;

import java.util.Vector;

/**
 * Notified when a track's note events are reset, added or removed, and when it is dropped.
 */
public interface Callback {
    public void run();
    public void addNotes(Vector<NoteEvent> items);
    public void removeNotes(Vector<NoteEvent> items);
    public void dispose();
}
