/*
 * Frames outgoing commands on a device stream as a one-byte tag plus a payload and, for some
 * commands, reads the device's answer back. handleCommand is the only entry point. It holds the
 * channel's lock for the whole exchange, so frames sent through one channel do not interleave.
 * Replies parsed by readCommand land in the shared static fields of DeviceState.
 */
package app.scale.net;

import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolChannel
{
	private MidiSink sink;
	private InputStream in;
	private OutputStream out;
	
	public ProtocolChannel(InputStream in, OutputStream out, MidiSink sink) {
		this.in = in;
		this.out = out;
		this.sink = sink;
	}

	private void readCommand() {
		DataInputStream din = new DataInputStream(in);
		try {
			// The mode byte is stored before the switch, so unknown modes and the -1 at end of
			// stream are recorded too.
			int mode = din.read();
			
			DeviceState.mode = mode;
			
			switch (mode) {
				case 2:
					int delay = DeviceState.toDelay(din.readLong());
				
					// The wait is shortened by 50 ms: a delay of 200 sleeps 150, and a delay of 50
					// or less does not sleep at all.
					if (delay > 50) {
						try {
							Thread.sleep(delay - 50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					break;
				case 1:
					DeviceState.name = din.readUTF();
					break;
				case 5:
					DeviceState.value = din.readInt();
					break;
			}
		
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}
	
	private void writeByte(int b) {
		try {
			out.write(b);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}
	
	private void writeText(String cmd) {
		try {
			// Text commands end with four CRLF pairs.
			out.write((cmd + "\r\n\r\n\r\n\r\n").getBytes());
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	private void writeBytes(byte[] data) {
		// A null payload sends nothing, not even the tag.
		if (data == null) {
			return;
		}
		
		writeByte(11);
		
		DataOutputStream dos = new DataOutputStream(out);

		try {
			dos.writeInt(data.length);
			dos.write(data);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	private void writeTimedBytes(byte[] data, long when) {
		writeByte(14);
		
		DataOutputStream dos = new DataOutputStream(out);

		try {
			dos.writeLong(when);
			dos.writeInt(data.length);
			dos.write(data);
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}
	
	private void writeEntries(MidiMessage[] data) {
		writeByte(7);
		
		try {
			// The count goes out as a single byte, so only its low eight bits are written.
			out.write(data.length);
			for (MidiMessage mm : data) {
				out.write(mm.getStatus());
				out.write(mm.getChannel());
				out.write(mm.getData1());
				out.write(mm.getData2());
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}

	private void readEntries() {
		writeByte(8);
		
		DataInputStream din = new DataInputStream(in);
		
		try {
			// Here the answer's count is a four-byte int, followed by four single bytes per
			// message.
			int count = din.readInt();

			while (count-- > 0) {
				MidiMessage mm = new MidiMessage();
				
				mm.setStatus(din.read());
				mm.setChannel(din.read());
				mm.setData1(din.read());
				mm.setData2(din.read());
			
				if (sink != null) {
					sink.send(mm, 0);
				}
			}
		} catch (IOException exp) {
			exp.printStackTrace();
		}
	}
	
	public void handleCommand(int cmd, Object line) {
		synchronized(this) {
			switch (cmd) {
				case 10:
				case 12:
					writeByte(cmd);
					break;
				case 13:
					int value = ((Integer) line).intValue();

					writeByte(cmd);
					// Only the low eight bits of value are sent.
					writeByte(value);
					break;
				case 11:
					writeBytes((byte[]) line);
					break;
				case 14:
					// The payload packs a long time, an int length and the bytes, and is re-framed
					// under tag 14.
					ByteArrayInputStream bis = new ByteArrayInputStream((byte[]) line);
					DataInputStream dis = new DataInputStream(bis);
					
					try {
						long when = dis.readLong();
						byte[] data = new byte[dis.readInt()];
						
						dis.readFully(data);
						dis.close();
						writeTimedBytes(data, when);
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
				case 8:
					readEntries();
					break;
				case 7:
					writeEntries((MidiMessage[]) line);
					break;
				case 15:
					if (line == null) {
						writeText("CRC_CMD");
					} else {
						value = ((Integer) line).intValue();

						writeByte(cmd);
						writeByte(value);
						// Blocks until the device answers with a mode frame.
						readCommand();
					}
					break;
				case 9:
					if (line != null) {
						writeText("MIDI_START " + line + " ");
					} else {
						writeText("MIDI_START");
					}
					try {
						// The half-second pause holds the lock, so other commands wait behind it.
						Thread.sleep(500);
					} catch (InterruptedException exp) {
						exp.printStackTrace();
					}
					break;
			}
		}
	}
}
