/*
 * Round-trips MIDI sequences through MidiWriter and MidiFileReader and checks the events that come
 * back. It covers ticks, the channel folded into the status byte, meta and sysex payloads, and the
 * end-of-track added on termination. Hand-built files test running status, and that a foreign
 * header or a data byte before any status yields null. MidiUtils is checked for dropping notes of
 * other channels and for patching track headers in place.
 */
package app.midi.io;

import static org.junit.Assert.*;

import app.midi.model.MidiMessage;
import app.midi.model.MidiSequence;
import app.midi.model.MidiTrack;
import app.midi.model.MidiUtils;
import app.midi.model.TrackEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.Test;

public class MidiFileParserTest {

	/**
	 * Narrows each int to a byte so tests can write values such as 0x90 without casts.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; ++i) b[i] = (byte) values[i];
		return b;
	}

	private static byte[] write(MidiSequence sequence, int format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new MidiWriter().write(sequence, format, out);
		return out.toByteArray();
	}

	@Test
	public void writtenSequenceReadsBackWithTicksStatusMetaAndSysex() throws Exception {
		MidiSequence sequence = new MidiSequence(0, 480);
		MidiTrack track = new MidiTrack();
		// The tempo meta event 0x51 with a three-byte payload.
		track.addEvent(new TrackEvent(MidiMessage.createSysexMessage(0x51, bytes(0x07, 0xa1, 0x20)), 0));
		// A sysex message built by hand, with type 1, status 0xf0 and data that includes its own
		// 0xf0 and 0xf7 framing bytes.
		MidiMessage sysex = new MidiMessage(1, 0xf0);
		sysex.setData(bytes(0xf0, 0x03, 0x7e, 0x01, 0xf7));
		track.addEvent(new TrackEvent(sysex, 0));
		track.addEvent(new TrackEvent(MidiMessage.create3ByteMessage(0x90, 3, 60, 100), 0));
		track.addEvent(new TrackEvent(MidiMessage.create2ByteMessage(0xc0, 3, 5), 200));
		// The delta from tick 200 is 19800, written as the three-byte variable-length quantity
		// 0x81 0x9A 0x58 (1×16384 + 26×128 + 88), so multi-byte deltas are covered.
		track.addEvent(new TrackEvent(MidiMessage.create3ByteMessage(0x80, 3, 60, 0), 20000));
		sequence.addTrack(track);
		// Adds the end-of-track meta event, which is why six events come back from five added.
		sequence.terminateTracks();

		MidiSequence read = MidiFileReader.read(new ByteArrayInputStream(write(sequence, 1)));
		assertEquals(480, read.getResolution());
		assertEquals(1, read.getTrackCount());
		MidiTrack t = read.getTrack(0);
		assertEquals(6, t.getEventCount());
		// Type 2 marks a meta message, and its status holds the meta type 0x51 rather than 0xff.
		assertEquals(2, t.getEvent(0).getMessage().getType());
		assertEquals(0x51, t.getEvent(0).getMessage().getStatus());
		assertArrayEquals(bytes(0x07, 0xa1, 0x20), t.getEvent(0).getMessage().getData());
		assertArrayEquals(bytes(0xf0, 0x03, 0x7e, 0x01, 0xf7), t.getEvent(1).getMessage().getData());
		// Channel 3 is folded into note-on 0x90, giving 0x93, and the data array starts with that
		// status byte.
		assertEquals(0x93, t.getEvent(2).getMessage().getStatus());
		assertArrayEquals(bytes(0x93, 60, 100), t.getEvent(2).getMessage().getData());
		assertEquals(200, t.getEvent(3).getTick());
		assertArrayEquals(bytes(0xc3, 5), t.getEvent(3).getMessage().getData());
		assertEquals(20000, t.getEvent(4).getTick());
		assertEquals(0x2f, t.getEvent(5).getMessage().getStatus());
		// Writing the read sequence again must reproduce the source bytes exactly.
		assertArrayEquals(write(sequence, 1), write(read, 1));
	}

	@Test
	public void runningStatusIsExpandedAndBrokenFilesGiveNull() throws Exception {
		// Header: format 0, one track, 96 ticks per quarter note. The 12-byte track holds a
		// note-on, a running-status note-off after delta 0x81 0x00, and end-of-track.
		byte[] file = bytes('M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 12,
				0x00, 0x91, 62, 80, 0x81, 0x00, 62, 0, 0x00, 0xff, 0x2f, 0x00);
		MidiTrack t = MidiFileReader.read(new ByteArrayInputStream(file)).getTrack(0);
		assertEquals(3, t.getEventCount());
		// 0x81 0x00 decodes to 1×128 + 0 = 128 ticks, and the running-status bytes 62 0 come back
		// as a full 0x91 message.
		assertEquals(128, t.getEvent(1).getTick());
		assertArrayEquals(bytes(0x91, 62, 0), t.getEvent(1).getMessage().getData());

		// A RIFF header in place of MThd makes the reader return null.
		assertNull(MidiFileReader.read(new ByteArrayInputStream(bytes('R', 'I', 'F', 'F', 0, 0, 0, 0))));
		byte[] cut = java.util.Arrays.copyOf(file, file.length);
		// Index 23 is the first event's status byte, after 14 header bytes, 8 chunk header bytes
		// and one delta byte.
		cut[23] = 0x40; // a data byte before any status
		assertNull(MidiFileReader.read(new ByteArrayInputStream(cut)));
	}

	@Test
	public void removeNotesOutsideChannelKeepsOneHand() throws Exception {
		MidiSequence sequence = new MidiSequence(0, 96);
		MidiTrack track = new MidiTrack();
		// A channel-0 controller event, not a note, so the channel filter keeps it.
		track.addEvent(new TrackEvent(MidiMessage.create3ByteMessage(0xb0, 0, 7, 100), 0));
		track.addEvent(new TrackEvent(MidiMessage.create3ByteMessage(0x90, 0, 60, 90), 0));
		track.addEvent(new TrackEvent(MidiMessage.create3ByteMessage(0x90, 1, 48, 90), 0));
		track.addEvent(new TrackEvent(MidiMessage.create3ByteMessage(0x80, 1, 48, 0), 96));
		sequence.addTrack(track);
		sequence.terminateTracks();
		byte[] data = write(sequence, 0);

		// Keeping channel 1 drops only the channel-0 note-on. The controller, both channel-1 notes
		// and end-of-track remain: four events.
		MidiTrack kept = MidiFileReader.read(new ByteArrayInputStream(
				MidiUtils.removeNotesOutsideChannel(data, 1))).getTrack(0);
		assertEquals(4, kept.getEventCount());
		assertEquals(0xb0, kept.getEvent(0).getMessage().getStatus());
		assertEquals(0x91, kept.getEvent(1).getMessage().getStatus());
		assertEquals(0x81, kept.getEvent(2).getMessage().getStatus());

		// patchTrackHeaders changes data in place. Afterwards the first event's value byte reads
		// 112 instead of the written 100.
		MidiUtils.patchTrackHeaders(data);
		assertEquals(112, MidiFileReader.read(new ByteArrayInputStream(data)).getTrack(0)
				.getEvent(0).getMessage().getData()[2]);
	}
}
