/*
 * Feeds ProtocolChannel a canned device reply through a byte stream, then checks what it sends and
 * what it does with the reply. Command 15 with argument 2 goes out as two bytes, and its reply, a
 * mode byte then a UTF string, lands in DeviceState. Command 8 with no argument sends one byte,
 * and its reply, a count followed by four-byte entries, reaches the MIDI sink.
 */
package app.scale.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProtocolChannelTest {

	@Test
	public void queryAnswerUpdatesTheDeviceState() throws Exception {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(answer);
		// Reply layout for this query: one mode byte, then the name in DataOutputStream's modified
		// UTF-8 with a two-byte length.
		dout.write(1);
		dout.writeUTF("ring-7");
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		new ProtocolChannel(new ByteArrayInputStream(answer.toByteArray()), sent, null).handleCommand(15, 2);
		assertArrayEquals(new byte[] {15, 2}, sent.toByteArray());
		assertEquals(1, DeviceState.mode);
		assertEquals("ring-7", DeviceState.name);
	}

	@Test
	public void entriesFromTheDeviceReachTheSink() throws Exception {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(answer);
		// An entry count of 1 as a big-endian int, then one four-byte entry: status 0x90, a zero
		// byte, note 60, velocity 100.
		dout.writeInt(1);
		dout.write(new byte[] {(byte) 0x90, 0, 60, 100});
		final List<MidiMessage> got = new ArrayList<MidiMessage>();
		MidiSink sink = new MidiSink() {
			public void send(MidiMessage message, long timestampRelative) { got.add(message); }
			public boolean isDone() { return false; }
			public void close() { }
		};
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// A null argument sends the command byte alone.
		new ProtocolChannel(new ByteArrayInputStream(answer.toByteArray()), sent, sink).handleCommand(8, null);
		assertArrayEquals(new byte[] {8}, sent.toByteArray());
		assertEquals(1, got.size());
		assertEquals(0x90, got.get(0).getStatus());
		assertEquals(60, got.get(0).getData1());
		assertEquals(100, got.get(0).getData2());
	}
}
