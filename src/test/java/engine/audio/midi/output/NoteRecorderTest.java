/*
 * Swaps MidiDriver's static native port for one that collects written bytes in memory, then plays
 * one note on and off through NoteRecorder and checks the bytes that reach the port.
 */
package engine.audio.midi.output;

import static org.junit.Assert.*;

import app.midi.driver.MidiDriver;
import app.midi.driver.NativeMidiPort;
import engine.audio.analysis.model.NoteHit;
import java.io.ByteArrayOutputStream;
import org.junit.After;
import org.junit.Test;

public class NoteRecorderTest {

	@After
	public void tearDown() {
		// nativePort is static, so it is cleared so that later tests do not write into this
		// buffer.
		MidiDriver.nativePort = null;
	}

	@Test
	public void scoreNotesSoundOnTheDeviceMidiOutAsUsbPackets() {
		final ByteArrayOutputStream port = new ByteArrayOutputStream();
		MidiDriver.nativePort = new NativeMidiPort() {
			public void open() { }
			public void write(byte[] data) { port.write(data, 0, data.length); }
			public int read(byte[] buffer) { return -1; }
			public void claimUsbInterface() { }
		};
		NoteRecorder recorder = new NoteRecorder();
		NoteHit hit = new NoteHit();
		hit.note = 39;
		hit.active = true;
		recorder.toggleNote(hit);
		hit.active = false;
		recorder.toggleNote(hit);
		recorder.close();
		// These are two 4-byte USB MIDI packets: code index 9 with status 0x90 for note-on, then 8
		// with 0x80 for note-off. The hit's note 39 goes out as key 60, with velocity 79 both
		// times.
		assertArrayEquals(new byte[] { 9, (byte) 0x90, 60, 79, 8, (byte) 0x80, 60, 79 }, port.toByteArray());
	}
}
