/*
 * Packs a message into a 4-byte buffer whose first byte is the status's high nibble.
 */
package app.midi.driver;

public class MidiEncoder {
	public static void encode(MidiMessage msg, byte[] buffer) {
		int cmd = (msg.getStatus() & 0xFF) >>> 4;
		// For example, status 0x93 gives cmd 9 and the buffer {9, 0x93, data1, data2}.
		if (cmd >= 8 && cmd <= 0xe) {
			buffer[0] = (byte) cmd;
			buffer[1] = (byte) (msg.getStatus() & 0xff);
			buffer[2] = (byte) msg.getData1();
			buffer[3] = (byte) msg.getData2();
		} else if (cmd == 0xf) {
			buffer[0] = (byte) cmd;
			buffer[1] = (byte) msg.getStatus();
			buffer[2] = (byte) msg.getData1();
		} else {
			System.out.println("unsolute midi command " + cmd);
			buffer[0] = 0;
		}
	}
}
