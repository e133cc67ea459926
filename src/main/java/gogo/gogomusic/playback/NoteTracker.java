/*
 * Mirrors the score notes near the playback position to a MIDI output, sending each note once when
 * it enters the window and once more when it leaves.
 */
package gogo.gogomusic.playback;

import app.midi.driver.MidiOutput;
import engine.core.music.notes.NoteEvent;
import java.util.Iterator;
import java.util.Vector;

public class NoteTracker {
	private Vector<NoteEvent> activeNotes = new Vector<NoteEvent>();
	private MidiOutput output;

	public NoteTracker() {
	}

	public void update() {
		// Opens the output only at display width 800, with MIDI usable and no output yet; every
		// other case, an open output included, goes through stop().
		if (AppConfig.displayWidth == 800 && output == null
				&& PlaybackController2.canUseMidi())
			output = new MidiOutput();
		else
			stop();
	}

	// 将当前位置附近的音符状态同步到MIDI输出：新出现的音符发送一次，消失的音符发送后移除
	public void checkNotes(ScoreLine scoreline, int pos) {
		if (output == null)
			return;

		Vector<ScoreNote> events = scoreline.getNotes();
		for (NoteEvent e : activeNotes) {
			e.noteOn = false;
			e.velocity = 0;
		}

		int extra = 19;
		if (AppConfig.displayWidth == 800)
			extra = 19;
		else
			extra = 28;

		// With span 100 and extra 19, the note counts for pos 99 through 118.
		for (ScoreNote e : events)
			if (e.span - 2 < pos && e.span + extra > pos) {
				boolean found = false;
				Iterator<NoteEvent> notes = activeNotes.iterator();
				while (notes.hasNext()) {
					NoteEvent n = notes.next();
					if (n.note == e.channel) {
						n.noteOn = true;
						found = true;
						break;
					}
				}
				if (!found) {
					NoteEvent note = new NoteEvent();
					note.noteOn = true;
					note.velocity = 1;
					note.note = e.channel;
					activeNotes.addElement(note);
				}
			}

		boolean sound;
		NoteEvent note;
		// Walking backwards keeps removeElementAt from skipping entries. Velocity 1 marks notes
		// added in this call, so held notes are not resent; unmarked notes are sent with noteOn
		// false and velocity 0, then removed.
		for (int i = activeNotes.size() - 1; i >= 0; i--) {
			note = activeNotes.elementAt(i);
			sound = note.noteOn;
			if (sound) {
				if (note.velocity == 1) {
					output.sendNote(note);
				}
			} else {
				output.sendNote(note);
				activeNotes.removeElementAt(i);
			}
		}
	}

	public void stop() {
		if (output != null) {
			output.close();
			output = null;
		}
		activeNotes.removeAllElements();
	}

}
