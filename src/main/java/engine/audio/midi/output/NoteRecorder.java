package engine.audio.midi.output;

import app.midi.driver.MidiOutput;
import app.midi.model.NoteEvent;
import engine.audio.analysis.model.NoteHit;

/**
 * Sounds the score's notes on the device's MIDI out as the play position reaches them.
 */
public class NoteRecorder extends MidiOutput {

	/** A sounding hit is sent as note-on, a finished one as note-off. */
	public void toggleNote(NoteHit hit) {
		NoteEvent event = new NoteEvent();
		event.note = hit.note;
		event.noteOn = hit.active;
		sendNote(event);
	}
}
