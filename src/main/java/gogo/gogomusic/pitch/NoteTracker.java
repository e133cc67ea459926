/*
 * Mirrors the notes due around a position onto a NoteRecorder, sending a toggle when a target
 * pitch first comes due and again when it stops being due. updateEntries does nothing until
 * initRecorder has created a recorder, and releaseRecorder closes it.
 */
package gogo.gogomusic.pitch;

import engine.audio.analysis.model.NoteHit;
import engine.audio.midi.output.NoteRecorder;

import java.util.Vector;

public class NoteTracker
{
    private NoteRecorder recorder;
    private Vector<NoteHit> entries;

    public NoteTracker() {
        this.entries = new Vector<NoteHit>();
    }

    public void initRecorder() {
        final NoteRecorder held = this.recorder;
        // A recorder is made only at screen width 800, with hardware MIDI allowed and none held
        // before; otherwise the field becomes null, so a second call in a row closes the first
        // recorder and leaves none.
        this.recorder = ((AppConfig.screenWidth == 800 && this.recorder == null && PlaybackController.isHardwareMidiAllowed()) ? new NoteRecorder() : null);
        if (held != null) {
            held.close();
        }
        this.entries.clear();
    }

    public void updateEntries(final PageCache pageCache, final int position) {
        if (this.recorder == null) {
            return;
        }
        final Vector<NoteEvent> notes = pageCache.getNotes();
        for (final NoteHit hit : this.entries) {
            // Every entry starts the pass inactive with ttl 0, so only pitches found again stay
            // active, and only entries added in this pass carry ttl 1.
            hit.active = false;
            hit.ttl = 0;
        }
        final int window = (AppConfig.screenWidth == 800) ? 19 : 28;
        for (final NoteEvent noteEvent : notes) {
            // A note is due from 2 units before its offset up to offset plus window: at width 800,
            // offset 100 is due for positions 99 through 118.
            if (noteEvent.offset - 2 < position) {
                if (noteEvent.offset + window <= position) {
                    continue;
                }
                boolean found = false;
                for (final NoteHit hit : this.entries) {
                    if (hit.note == noteEvent.targetPitch) {
                        hit.active = true;
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }
                final NoteHit newHit = new NoteHit();
                newHit.active = true;
                newHit.ttl = 1;
                newHit.note = noteEvent.targetPitch;
                this.entries.addElement(newHit);
            }
        }
        // new entries are sent once; entries no longer sounding are sent again and dropped
        for (int i = this.entries.size() - 1; i >= 0; --i) {
            final NoteHit hit = this.entries.elementAt(i);
            if (hit.active) {
                if (hit.ttl != 1) {
                    continue;
                }
                this.recorder.toggleNote(hit);
            }
            else {
                this.recorder.toggleNote(hit);
                // Walking backward keeps the indexes of unvisited entries valid after this
                // removal.
                this.entries.removeElementAt(i);
            }
        }
    }

    public void releaseRecorder() {
        if (this.recorder != null) {
            this.recorder.close();
            this.recorder = null;
        }
    }
}
