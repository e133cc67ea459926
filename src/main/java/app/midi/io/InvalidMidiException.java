/*
 * Checked exception that carries only a message; MidiFileReader catches it from its parser and
 * turns it into a null result.
 */
package app.midi.io;

public class InvalidMidiException extends Exception {
	public InvalidMidiException(String s) {
		super(s);
	}
}
