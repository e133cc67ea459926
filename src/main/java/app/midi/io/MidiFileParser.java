/*
 * Parses a standard MIDI file from a stream. parse checks the header chunk and picks the timing
 * from the division word. It then copies each track chunk into a byte array and hands it to
 * parseTrack, which walks the array with the shared pos cursor and readVarLength. Event ticks are
 * absolute, summed from delta times, and running status carries over only between channel
 * messages.
 */
package app.midi.io;

import app.midi.model.MidiMessage;
import app.midi.model.MidiSequence;
import app.midi.model.MidiTrack;
import app.midi.model.TrackEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a standard MIDI file into a MidiSequence: channel messages keep their whole status byte,
 * meta events become type 2 messages, SysEx stays raw (F0, length, data) so MidiWriter writes it back.
 */
public class MidiFileParser {

	public MidiSequence parse(InputStream stream) throws InvalidMidiException, IOException {
		DataInputStream in = new DataInputStream(stream);
		if (in.readInt() != 0x4D546864) {
			throw new InvalidMidiException("no MThd header");
		}
		int headerLength = in.readInt();
		in.readUnsignedShort(); // format
		int trackCount = in.readUnsignedShort();
		int division = in.readUnsignedShort();
		// Skips any header bytes beyond the 6 just read, so longer headers are tolerated.
		in.skipBytes(headerLength - 6);

		// A clear top bit means ticks per quarter note, so 480 gives (0, 480); otherwise the high
		// byte is a negative frame rate, so 0xE728 gives -(-25) = 25 and 40.
		MidiSequence sequence = ((division & 0x8000) == 0)
				? new MidiSequence(0, division)
				: new MidiSequence(-(byte) (division >> 8), division & 0xff);

		for (int t = 0; t < trackCount; ++t) {
			int id = in.readInt();
			byte[] chunk = new byte[in.readInt()];
			in.readFully(chunk);
			if (id == 0x4D54726B) {
				sequence.addTrack(parseTrack(chunk));
			} else {
				// Unknown chunks do not count toward trackCount, so reading goes on until that
				// many track chunks have been parsed.
				--t; // unknown chunks are skipped
			}
		}
		return sequence;
	}

	private int pos;

	private int readVarLength(byte[] data) throws InvalidMidiException {
		int value = 0;
		for (int i = 0; i < 4; ++i) {
			if (pos >= data.length) {
				throw new InvalidMidiException("track ends inside a length");
			}
			int b = data[pos++] & 0xff;
			// Each byte adds seven bits and a set high bit means more follow, so 0x81 0x00 gives
			// 128.
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0) {
				return value;
			}
		}
		throw new InvalidMidiException("length longer than 4 bytes");
	}

	private MidiTrack parseTrack(byte[] data) throws InvalidMidiException {
		MidiTrack track = new MidiTrack();
		long tick = 0;
		int runningStatus = 0;
		pos = 0;
		try {
			while (pos < data.length) {
				tick += readVarLength(data);
				int status = data[pos] & 0xff;
				if (status < 0x80) {
					// A data byte here reuses the last channel status and is left unconsumed, to
					// be read as the first data byte.
					if (runningStatus == 0) {
						throw new InvalidMidiException("data byte without status");
					}
					status = runningStatus;
				} else {
					++pos;
				}
				MidiMessage message;
				if (status == 0xff) {
					int type = data[pos++] & 0xff;
					byte[] payload = new byte[readVarLength(data)];
					System.arraycopy(data, pos, payload, 0, payload.length);
					pos += payload.length;
					message = MidiMessage.createSysexMessage(type, payload);
				} else if (status == 0xf0 || status == 0xf7) {
					int start = pos;
					int length = readVarLength(data);
					ByteArrayOutputStream raw = new ByteArrayOutputStream();
					raw.write(status);
					// Copies the length bytes plus the data that follow the status byte.
					raw.write(data, start, pos - start + length);
					pos += length;
					message = new MidiMessage(1, status);
					message.setData(raw.toByteArray());
				} else {
					runningStatus = status;
					int command = status & 0xf0;
					if (command == 0xc0 || command == 0xd0) {
						message = MidiMessage.create2ByteMessage(status, status, data[pos++]);
					} else {
						message = MidiMessage.create3ByteMessage(status, status, data[pos], data[pos + 1]);
						pos += 2;
					}
				}
				track.addEvent(new TrackEvent(message, tick));
			}
		} catch (IndexOutOfBoundsException e) {
			throw new InvalidMidiException("track ends inside an event");
		}
		return track;
	}
}
