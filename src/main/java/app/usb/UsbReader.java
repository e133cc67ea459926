/*
 * Reads MIDI input on its own thread and turns it into MidiMessage objects for UsbMidi.dispatch.
 * run opens the device by the same probe as UsbMidi, then loops until stop clears running. In
 * direct mode the loop pauses; otherwise each pass decodes one packet through readMessage. Read
 * errors trigger a reopen, and after repeated consecutive failures the reader stops itself and
 * sets UsbMidi.stopRequested. finished is set only after the loop has dealt with its input.
 */
package app.usb;

import app.midi.driver.MidiMessage;
import app.midi.driver.MidiPortRegistry;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.playback.KeyboardFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class UsbReader implements Runnable {
	private volatile boolean running;
	private volatile boolean finished;
	private int errorCount = 0;
	private FileInputStream input;
	public UsbReader() {
		running = true;
	}

	/**
	 * One packet per read: three bytes are used from a sound device and four from other sources.
	 */
	byte []buffer = new byte[4];
	private MidiMessage readMessage() {
		int len;
		try {
			if (UsbMidi.usbConnection != null) {
				// In this mode only the first byte is used, and KeyboardFilter builds the message;
				// in handler mode nothing is read here, and the buffer goes to MidiPortRegistry.
				if (AppConfig.featureEnabled) {
					len = UsbMidi.usbConnection.read(buffer);
					if ( len < 0 )
						return null;
					return KeyboardFilter.filterKey( buffer[0] & 0xff);
				} else if (AppConfig.handlerMode) {
					MidiPortRegistry.receive( buffer );
					return null;
				} else len = UsbMidi.usbConnection.read(buffer);
			} else 
				if ( input != null ) {
					len = input.read(buffer);
				} else len = 0;
			// Zero bytes, end of stream or no open input all yield no message.
			if (len <= 0) return null;
			MidiMessage event = new MidiMessage();
			int status, data1, data2;
			// Reset on each successful read, so only an unbroken run of IOExceptions counts toward
			// stopping.
			errorCount = 0;
			if (UsbMidi.usingSoundDevice) {
				status = buffer[0] & 0xf0;
				data1 = buffer[1] & 0xff;
				data2 = buffer[2] & 0xff;
				// A data1 of 1 is taken as a report that sets the scan flag and the version
				// instead of producing a note event.
				if (data1 == 1) {
					AppConfig.midiScanEnabled = true;
					AppConfig.midiVersion = data2;
					AppConfig.sessionCount++;
				} else {
					// Note-on with velocity 0 becomes note-off, the usual MIDI convention.
					if (status == 0x90 && data2 == 0) status = 0x80;
					event.setChannel(status);
					event.setStatus(status);
					event.setData1(data1);
					event.setData2(data2);
					return event;
				}
			} else {
				// Four-byte USB-MIDI layout: byte 0 is the header, byte 1 the status, bytes 2 and
				// 3 the data. The locals data1 and data2 hold bytes 3 and 2 and are swapped back
				// when set. For 09 90 3C 00 the status becomes 0x80 because byte 3 is 0, and the
				// event gets data1 0x3C and data2 0.
				if (buffer[0] == 0 && buffer[1] == 0) return null;
				status = buffer[1] & 0xf0;
				data1 = buffer[3] & 0xff;
				data2 = buffer[2] & 0xff;
				if (status == 0x80 && data2 == 1 || status == 0x90 && data2 == 1) {
					AppConfig.midiScanEnabled = true;
					AppConfig.midiVersion = data1;
					AppConfig.sessionCount++;
				} else {
					if (status == 0x90 && data1 == 0) status = 0x80;
					event.setChannel(buffer[0] & 0xff);
					event.setStatus(status);
					event.setData1(data2);
					event.setData2(data1);
					return event;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			if ( input != null ) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
			openDevice();
			errorCount++;
			// After the eleventh consecutive failure the reader stops and flags UsbMidi to stop.
			if (errorCount > 10) {
				UsbMidi.stopRequested = true;
				stop();
			}
		}
		return null;
	}

	private void openDevice() {
		if ( UsbMidi.usbConnection != null ) {
			if (AppConfig.handlerMode) {
				if (UsbMidi.usbHandler != null) {
					UsbMidi.usbHandler.open();
				}
			}
			return;
		}

		File file;
		file = new File(UsbMidi.devicePath);
		UsbMidi.activeMode = UsbMidi.modeRaw;
		if (!file.exists()) {
			file = new File("/dev/snd/ssmidi");
			UsbMidi.activeMode = UsbMidi.modeSound;
			if (!file.exists()) {
				file = new File("/dev/bus/usb/001/084");
				UsbMidi.activeMode = UsbMidi.modeUsb;
			}
			UsbMidi.usingSoundDevice = false;
		} else {
			UsbMidi.usingSoundDevice = true;
		}
		if (file.exists()) {
			try {
				input = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				if (input == null) running = false;
			}
		} else {
			running = false;
		}
		finished = false;
	}

	public boolean isFinished() {
		return finished;
	}

	public void stop() {
		running = false;
		if ( AppConfig.handlerMode ) {
			if (UsbMidi.usbHandler != null ) {
				UsbMidi.usbHandler.close();
			}
		}
		System.out.println( "USB Driver stop." );
	}
	
	@Override
	public void run() {
		openDevice();
		while (running) {
			if ( AppConfig.directMode ) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			MidiMessage dMessage = readMessage();
			if (dMessage != null) UsbMidi.dispatch(dMessage);
		}
		try {
			// Closing happens only for the USB node or the midiC file, so the ssmidi stream is not
			// closed here.
			if ( UsbMidi.activeMode == UsbMidi.modeUsb || UsbMidi.usingSoundDevice ) {
				if ( input != null ) input.close();
			}
			input = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("USB Driver closed!");
		finished = true;
	}
}
