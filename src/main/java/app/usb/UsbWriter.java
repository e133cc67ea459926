/*
 * Sends MidiMessage output either through the native port connection or by writing raw packets to
 * the device file chosen in openOutput. send picks a packet layout from the link type,
 * AppGlobals.currentTheme and direct mode. It fills preallocated byte arrays that are shared
 * between calls.
 */
package app.usb;

import app.midi.driver.MidiEncoder;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class UsbWriter implements MidiSink {
	private FileOutputStream output;
	/**
	 * Reused packet buffers, allocated only when a device file opens, except msg4, which is also
	 * created for the native connection.
	 */
	private byte[] msg6, msg4, msg3;

	public UsbWriter() {
		openOutput();
	}

	@Override
	public void send(MidiMessage message, long time) {
		int status;
		byte[] packet = null;
		if (UsbMidi.usbConnection != null) {
			if ( !AppConfig.handlerMode ) {
				MidiEncoder.encode( message, msg4 );
				// A zero first byte from the encoder is taken to mean there is nothing to send.
				if ( msg4[0] != 0 ) {
					UsbMidi.usbConnection.write(msg4);
				}
			}
			return;
		}
		if (output == null) return;
		status = message.getStatus();
		if ( UsbMidi.usingSoundDevice ) {
			// Direct mode keeps the channel nibble of the status; otherwise only the message type
			// is sent.
			if ( AppConfig.directMode )
				msg3[0] = (byte) (status & 0xff);
			else msg3[0] = (byte) (status & 0xf0);
			msg3[1] = (byte) message.getData1();
			msg3[2] = (byte) message.getData2();
			packet = msg3;
		} else if (AppGlobals.currentTheme == 0) {
			// Theme 0 uses a four-byte packet with a fixed leading 9 and the full status byte.
			msg4[0] = 9;
			msg4[1] = (byte) (status & 0xff);
			msg4[2] = (byte) message.getData1();
			msg4[3] = (byte) message.getData2();
			packet = msg4;
		} else if (AppGlobals.currentTheme == 1) {
			msg6[0] = 5;
			if ( AppConfig.directMode )
				msg6[1] = (byte) (status & 0xff);
			else msg6[1] = (byte) (status & 0xf0);
			msg6[2] = 5;
			msg6[3] = (byte) message.getData1();
			// Program change (0xC0) has no second data byte, so its last pair is zeroed; for 0x93
			// 0x3C 0x40 in non-direct mode the packet is 5, 0x90, 5, 0x3C, 5, 0x40.
			if ((status & 0xf0) == 192) {
				msg6[4] = 0;
				msg6[5] = 0;
			} else {
				msg6[4] = 5;
				msg6[5] = (byte) message.getData2();
			}
			packet = msg6;
		}
		try {
			output.write(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isDone() {
		return false;
	}

	void openOutput() {
		if ( UsbMidi.usbConnection != null ) {
			msg4 = new byte[4];
			UsbMidi.usbConnection.open();
			UsbMidi.usingSoundDevice = false;
		} else {
			File file;
			boolean needDetach = false;
			UsbMidi.findMidiDevice();
			file = new File(UsbMidi.devicePath);
			needDetach = true;
			UsbMidi.activeMode = UsbMidi.modeRaw;
			if ( !file.exists() ) {
				file = new File("/dev/snd/ssmidi");
				UsbMidi.activeMode = UsbMidi.modeSound;
				if (!file.exists()) {
					file = new File("/dev/bus/usb/001/084");
					UsbMidi.activeMode = UsbMidi.modeUsb;
				}
				needDetach = false;
			}
			// usingSoundDevice ends true only when the midiC file exists, the same rule
			// UsbMidi.openDevice and the reader apply.
			UsbMidi.usingSoundDevice = needDetach;
			
			if ( file.exists() ) {
				try {
					output = new FileOutputStream(file);
					msg6 = new byte[6];
					msg4 = new byte[4];
					msg3 = new byte[3];
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void close() {
		// With a native connection nothing is closed; for files the stream is closed only in USB
		// mode but is dropped in all cases, so send writes nothing until openOutput runs again.
		if ( UsbMidi.usbConnection != null ) return;
		if (output != null) {
			if ( UsbMidi.activeMode == UsbMidi.modeUsb ) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			output = null;
		}
	}
}
