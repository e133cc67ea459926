/*
 * Byte-level helpers over an encoded MIDI file. indexOf is a plain forward pattern search that
 * patchTrackHeaders uses to rewrite controller values and text events in place, while
 * removeNotesOutsideChannel instead parses a format 0 file with MidiFileReader, drops note events
 * of other channels, and re-encodes it with MidiWriter.
 */
package app.midi.model;

import app.midi.io.MidiFileReader;
import app.midi.io.MidiWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MidiUtils {
	
	public static final byte[] SYSEX_PREFIX = {
		(byte)0xf0, (byte)0x07, (byte)'p', (byte)'p', (byte)0x04, (byte)0x01, (byte)'p', (byte)'p', (byte)0xf7, (byte)0x00, (byte)0xff, (byte)0x04, (byte)'\u0011'
	};
	public static final byte[] TRACK_CHUNK_ID = "MTrk".getBytes();
	public static final byte[] TRACK_NAME_1 = "Track 1".getBytes();
	public static final byte[] TEXT_EVENT_PREFIX = {
		(byte) 0xff, (byte) 0x04, (byte) '\u001b', (byte) 'M', (byte) 'i', (byte) 'c',
		(byte) 'r', (byte) 'o', (byte) 's', (byte) 'o', (byte) 'f',
		(byte) 't', (byte) ' ', (byte) 'G', (byte) 'S'
	};
	public static final byte[] CHANNEL_VOLUME_PREFIX = { (byte) 0xb0, (byte) 0x07 };

	/**
	 * Tries each start from pos while startPos is below data.length - pattern.length; e.g. data of
	 * 10 bytes and a 2-byte pattern checks starts 0 to 7. Returns -1 when nothing matches.
	 */
	public static int indexOf(byte[] data, byte[] pattern, int pos) {
		int patternLength = pattern.length;
		int dataLength = data.length;

		int maxPos = dataLength - patternLength;

		for (int startPos = pos; startPos < maxPos; ++startPos) {
			int patternPos = 0;

			while ((patternPos < patternLength)
					&& (pattern[patternPos] == data[startPos + patternPos])) {
				if (patternPos == patternLength - 1) {
					return startPos;
				}

				++patternPos;
			}
		}

		return -1;
	}

	// Sets every channel volume value to 112 and overwrites the text event
	// in the first two track chunks with SYSEX_PREFIX.
	public static void patchTrackHeaders(byte[] data) {
		// Starting at 10 skips the first bytes of the header chunk.
		int trackDataStart = indexOf(data, TRACK_CHUNK_ID, 10);
		int pos = trackDataStart;

		// Each search resumes 2 bytes past the last match, so every controller pair after the
		// first track chunk is visited.
		while (pos > 0) {
			pos = indexOf(data, CHANNEL_VOLUME_PREFIX, pos + 2);

			if (pos > 0) {
				// pos + 2 is the value byte that follows the two-byte prefix.
				data[(pos + 2)] = 112;
			}
		}

		if (trackDataStart > 0) {
			pos = indexOf(data, TEXT_EVENT_PREFIX, trackDataStart + 2);

			if (pos > 0) {
				for (int i = 0; i < SYSEX_PREFIX.length; ++i) {
					data[(pos + i)] = SYSEX_PREFIX[i];
				}

				// The second track chunk is searched for only after a text event was found in the
				// first.
				int secondTrack = indexOf(data, TRACK_CHUNK_ID,
						pos + TRACK_NAME_1.length);

				if (secondTrack > 0) {
					pos = indexOf(data, TEXT_EVENT_PREFIX, secondTrack + 2);

					if (pos > 0)
						for (int i = 0; i < SYSEX_PREFIX.length; ++i)
							data[(pos + i)] = SYSEX_PREFIX[i];
				}
			}
		}
	}

	public static byte[] removeNotesOutsideChannel(byte[] data, int channelToKeep) {

		// Byte 9 is the low byte of the header's format field, so only format 0 data is processed;
		// anything else, or too-short data, comes back unchanged.
		if ((data == null) || (data.length <= 9) || (data[9] != 0)) {
			return data;
		}

		MidiSequence sequence = MidiFileReader.read(new ByteArrayInputStream(
				data));

		if (sequence == null) {
			return data;
		}

		MidiTrack track = sequence.getTrack(0);

		// Walks backwards so removing an event never shifts the indices still to be visited.
		for (int i = track.getEventCount() - 1; i >= 0; --i) {
			TrackEvent event = track.getEvent(i);
			if (event.getMessage() != null) {
				byte[] messageData = event.getMessage().getData();
				if (messageData == null || messageData.length == 0) {
					continue;
				}

				// Status byte 0x93, for example, gives command 144 and channel 3.
				int status = messageData[0] & 0xff;

				int command = status & 0xf0;
				int channel = status & 0xf;

				// only note-off (128) and note-on (144) events of other channels are removed
				if ((command != 128 && command != 144) || channel == channelToKeep
						) { continue; 
						}

						track.removeEvent(i);
			}

		}

		// The edited sequence is re-encoded as format 0; on an I/O error the original bytes are
		// returned instead.
		MidiWriter writer = new MidiWriter();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			writer.write(sequence, 0, baos);
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return data;
		}
	}
}
