package gogo.gogomusic.playback;

import java.util.Vector;

/**
 * Notified when a track's note events are reset, added or removed.
 */
public interface TrackListener {
    public void onReset();
    public void onItemsAdded(Vector<NoteEvent> items);
    public void onItemsRemoved(Vector<NoteEvent> items);
}
