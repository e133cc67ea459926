/*
 * Wraps a new MidiFileParser so callers get either a parsed sequence or null, with parse and I/O
 * failures printed to standard error and swallowed.
 */
package app.midi.io;

import app.midi.model.MidiSequence;
import java.io.IOException;
import java.io.InputStream;

public class MidiFileReader
{
	public static MidiSequence read(InputStream stream) {
		try {
			MidiFileParser reader = new MidiFileParser();
			return reader.parse(stream);
		} catch (InvalidMidiException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only after a caught exception, so callers such as removeNotesOutsideChannel must
		// check for null.
		return null;
	}
}
