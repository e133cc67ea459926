/*
 * Writes outgoing MIDI messages to whichever output the driver has selected: the native port when
 * MidiDriver.nativePort is set, otherwise a device file chosen by open(). open() runs in the
 * constructor and again each time MidiDriver.getSender reuses this sink after close(). It picks
 * the device path, records deviceType and directDevice in MidiDriver's static fields, and
 * allocates the packet arrays that send() reuses. send() then formats each message as a 3-byte,
 * 4-byte or 6-byte packet, chosen by directDevice and the current theme value.
 */
package app.midi.driver;

import gogo.gogomusic.pitch.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class DeviceMidiSink implements MidiSink {
	private FileOutputStream out;
	private byte[] sendBuffer;
	private byte[] usbPacket;
	private byte[] alsaPacket;

	public DeviceMidiSink() {
		open();
	}

	@Override
	public void send(MidiMessage m, long timestampRelative) {
		byte[] data = null;

		if (MidiDriver.nativePort != null) {
			// In handlerMode nothing is written through the native port.
			if (AppConfig.handlerMode)
				return;
			MidiEncoder.encode(m, usbPacket);
			// MidiEncoder sets the first byte to 0 for status values it does not handle, so those
			// messages are dropped here.
			if (usbPacket[0] != 0)
				MidiDriver.nativePort.write(usbPacket);
			return;
		}

		// out stays null when open() found no device file or could not open it, so messages are
		// discarded.
		if (out == null)
			return;

		int status = m.getStatus();
		if (MidiDriver.directDevice) {
			// directMode keeps the channel nibble; otherwise it is masked off, so 0x93 goes out as
			// 0x90, on channel 0.
			if (AppConfig.directMode) {
				alsaPacket[0] = (byte) (status & 0xff);
			} else {
				alsaPacket[0] = (byte) (status & 0xf0);
			}
			alsaPacket[1] = (byte) m.getData1();
			alsaPacket[2] = (byte) m.getData2();
			data = alsaPacket;
		} else if (gogo.gogomusic.common.AppGlobals.currentTheme == 0x00) {
			usbPacket[0] = 9;
			usbPacket[1] = (byte) (status & 0xff);
			usbPacket[2] = (byte) m.getData1();
			usbPacket[3] = (byte) m.getData2();
			data = usbPacket;
		} else if (gogo.gogomusic.common.AppGlobals.currentTheme == 0x01) {
			sendBuffer[0] = 5;
			if (AppConfig.directMode) {
				sendBuffer[1] = (byte) (status & 0xff);
			} else {
				sendBuffer[1] = (byte) (status & 0xf0);
			}
			sendBuffer[2] = 5;
			sendBuffer[3] = (byte) m.getData1();
			// 192 is 0xC0, program change, which carries one data byte, so the last two bytes are
			// zeroed.
			if ((status & 0xf0) == 192) {
				sendBuffer[4] = 0;
				sendBuffer[5] = 0;
			} else {
				sendBuffer[4] = 5;
				sendBuffer[5] = (byte) m.getData2();
			}
			data = sendBuffer;
		}
		try {
			out.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isDone() {
		return false;
	}

	/**
	 * Tries the same candidates in the same order as MidiDriver.start: native port, then the
	 * detected midiC file, then the ssmidi file, then the USB bus path. The arrays are allocated
	 * only when a file stream opens, which is why send() checks out first.
	 */
	void open() {
		if (MidiDriver.nativePort != null) {
			usbPacket = new byte[4];
			MidiDriver.nativePort.open();
			MidiDriver.directDevice = false;
			return;
		}

		MidiDriver.detectDevice();
		File usbMidi = new File(MidiDriver.devicePath);
		// deviceType ends as the type of the last candidate tried, even when that file is also
		// missing.
		MidiDriver.deviceType = MidiDriver.typeAlsa;
		if (usbMidi.exists() == false) {
			MidiDriver.deviceType = MidiDriver.typeSsmidi;
			usbMidi = new File("/dev/snd/ssmidi");
			if (usbMidi.exists() == false) {
				MidiDriver.deviceType = MidiDriver.typeUsb;
				usbMidi = new File("/dev/bus/usb/001/084");
			}
			// directDevice is true only for the midiC path; it selects the 3-byte packet here and
			// the 3-byte layout in MidiInputReader.
			MidiDriver.directDevice = false;
		} else {
			MidiDriver.directDevice = true;
		}

		if (usbMidi.exists()) {
			try {
				out = new FileOutputStream(usbMidi);
				sendBuffer = new byte[6];
				usbPacket = new byte[4];
				alsaPacket = new byte[3];
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void close() {
		if (MidiDriver.nativePort != null) {
			return;
		}
		if (out != null) {
			if (MidiDriver.deviceType == MidiDriver.typeUsb) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			out = null;
		}
	}
}
