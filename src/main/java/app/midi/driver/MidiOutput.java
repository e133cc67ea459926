/*
 * Sends note-on and note-off messages through the shared sink from MidiDriver.getSender,
 * serialized by its own lock.
 */
package app.midi.driver;

import app.midi.model.NoteEvent;

public class MidiOutput {
	private MidiSink sink;
	protected Object lock;

	public MidiOutput() {
		lock = new Object();
		sink = MidiDriver.getSender();
	}

	public void close() {
		synchronized (lock) {
			if (sink != null) {
				sink.close();
			}
		}
	}

	public void sendNote(NoteEvent midiNote) {
		synchronized (lock) {
			if (sink != null) {
				MidiMessage msg = new MidiMessage();
				if (midiNote.noteOn) {
					msg.setStatus(144);
				} else {
					msg.setStatus(128);
				}
				// Index 0 becomes MIDI note 21; velocity is fixed at 79.
				msg.setData1(midiNote.note + 21);
				msg.setData2(79);
				sink.send(msg, -1);
			}
		}
	}
}
