/*
 * Holds one event payload plus a type code that MidiWriter switches on: type 1 messages have their
 * data bytes written verbatim as a channel message, while type 2 messages are written as meta
 * events whose status is the meta type byte.
 */
package app.midi.model;

public class MidiMessage {
	private byte[] data;
	private int status;
	private int type;

	public MidiMessage(int type, int status) {
		this.type = type;
		this.status = status;
	}

	public static MidiMessage create2ByteMessage(int status, int channel, int data1) {
		MidiMessage message = new MidiMessage(1, status);

		byte data[];
		data = new byte[2]; 
		// The status keeps only its high nibble and takes the channel as the low nibble; e.g.
		// status 0x90 with channel 3 gives 0x93.
		data[0] = (byte) ((status & 0xf0) | (channel & 0x0f));
		data[1] = (byte) data1;

		message.setData(data);

		return message;
	}

	public static MidiMessage create3ByteMessage(int status, int channel, int data1, int data2) {
		MidiMessage message = new MidiMessage(1, status);

		byte data[];
		data = new byte[3]; 
		data[0] = (byte) ((status & 0xf0) | (channel & 0x0f));
		data[1] = (byte) data1;
		data[2] = (byte) data2;

		message.setData(data);

		return message;
	}

	/**
	 * The given array is stored by reference, and the message is emitted as a meta event.
	 */
	public static MidiMessage createSysexMessage(int status, byte[] data) {
		MidiMessage message = new MidiMessage(2, status);

		message.setData(data);

		return message;
	}

	public int getStatus() {		
		return this.status;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return this.data;
	}

	public int getType() {
		return this.type;
	}
}
