/*
 * Note record; MidiOutput reads note and noteOn, sending note plus 21.
 */
package app.midi.model;

public class NoteEvent {
	public int note;
	public int velocity;
	public boolean noteOn;
	public double timestamp;
}
