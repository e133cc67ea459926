package gogo.gogomusic.pitch;

import app.midi.driver.MidiDriver;

/**
 * The sound output to the keyboard: the shared MIDI sender that the accompaniment plays through.
 * A stop closes it; resume opens it again, or makes it, before a paused run goes on.
 */
public class AudioOutput {
	public static void resume() {
		MidiDriver.getSender();
	}
}
