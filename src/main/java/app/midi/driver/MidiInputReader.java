/*
 * Runs on the thread MidiDriver.startReader creates. It opens the input, then loops reading
 * messages and passes each non-null one to MidiDriver.dispatch until stop() clears running.
 * readMessage fills the shared 4-byte buffer from the native port or the file stream. It decodes a
 * 3-byte layout when directDevice is set, otherwise a 4-byte layout with the status in byte 1.
 * Messages whose first data byte is 1 are not dispatched; they update AppConfig's scan fields. On
 * an IOException the device is reopened, and repeated failures request a driver stop.
 */
package app.midi.driver;

import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.playback.KeyboardFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class MidiInputReader implements Runnable {
	/**
	 * Counts consecutive read failures; reset by every read that returns data.
	 */
	private int errorCount = 0;
	private FileInputStream input;
	private boolean running;
	/**
	 * Set true only at the end of run(); openDevice resets it to false.
	 */
	private boolean finished;

	public MidiInputReader() {
		running = true;
	}

	private MidiMessage readMessage() {
		int len = 0;
		try {
			if (MidiDriver.nativePort != null) {
				if (AppConfig.featureEnabled) {
					if (MidiDriver.nativePort.read(buffer) < 0) {
						return null;
					}
					// Only the first byte reaches KeyboardFilter, and its result is returned as
					// the message.
					return KeyboardFilter.filterKey(buffer[0] & 0xFF);
				}
				if (AppConfig.handlerMode) {
					// The buffer is not decoded in handlerMode; returning null means nothing is
					// dispatched.
					MidiPortRegistry.receive(buffer);
					return null;
				}
				len = MidiDriver.nativePort.read(buffer);
			} else if (input != null) {
				len = input.read(buffer);
			}
			if (len <= 0)
				return null;

			MidiMessage msg = new MidiMessage();
			errorCount = 0;

			if (MidiDriver.directDevice) {
				// Drops the channel bits, so 0x93 becomes 0x90.
				int status = buffer[0] & 0xF0;
				int data1 = buffer[1] & 0xFF;
				int data2 = buffer[2] & 0xFF;
				// A first data byte of 1 is not forwarded: data2 is stored as midiVersion and
				// sessionCount is incremented.
				if (data1 == 1) {
					AppConfig.midiScanEnabled = true;
					AppConfig.midiVersion = data2;
					AppConfig.sessionCount++;
					return null;
				}
				// Note-on with zero velocity means note-off
				if (status == 144) {
					if (data2 == 0)
						status = 128;
				}
				// channel receives the same masked status value here.
				msg.setChannel(status);
				msg.setStatus(status);
				msg.setData1(data1);
				msg.setData2(data2);
			} else {
				// Two leading zero bytes mark a packet with no message.
				if (buffer[0] == 0 && buffer[1] == 0)
					return null;

				int status = buffer[1] & 0xF0;
				int data2 = buffer[3] & 0xFF;
				int data1 = buffer[2] & 0xFF;
				// In this layout the data1 == 1 check applies only to note-on and note-off, unlike
				// the direct branch.
				if (status == 144 || status == 128) {
					if (data1 == 1) {
						AppConfig.midiScanEnabled = true;
						AppConfig.midiVersion = data2;
						AppConfig.sessionCount++;
						return null;
					}
				}
				// Note-on with zero velocity means note-off
				if (status == 144) {
					if (data2 == 0)
						status = 128;
				}

				// channel holds the packet's whole first byte.
				msg.setChannel(buffer[0] & 0xFF);
				msg.setStatus(status);
				msg.setData1(data1);
				msg.setData2(data2);
			}
			return msg;
		} catch (IOException e) {
			e.printStackTrace();
			if (input != null) {
				try {
					input.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
			openDevice();
			errorCount++;
			if (errorCount > 10) {
				MidiDriver.stopRequested = true;
				stop();
			}
		}
		return null;
	}

	/**
	 * Four bytes fit the longer packet layout; direct reads use the first three.
	 */
	byte[] buffer = new byte[4];

	/**
	 * Repeats MidiDriver.start's candidate order and updates deviceType and directDevice again.
	 * With a native port it only reopens the USB listener in handlerMode.
	 */
	private void openDevice() {
		File in;
		if (MidiDriver.nativePort != null) {
			if (AppConfig.handlerMode) {
				if (MidiDriver.usbListener != null)
					MidiDriver.usbListener.open();
			}
			return;
		}

		in = new File(MidiDriver.devicePath);
		MidiDriver.deviceType = MidiDriver.typeAlsa;
		if (in.exists() == false) {
			in = new File("/dev/snd/ssmidi");
			MidiDriver.deviceType = MidiDriver.typeSsmidi;
			if (in.exists() == false) {
				in = new File("/dev/bus/usb/001/084");
				MidiDriver.deviceType = MidiDriver.typeUsb;
			}
			MidiDriver.directDevice = false;
		} else {
			MidiDriver.directDevice = true;
		}

		if (in.exists()) {
			try {
				input = new FileInputStream(in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// running is cleared only when no stream was ever assigned; after a reopen, input
				// still refers to the earlier stream.
				if (input == null) running = false;
			}
		} else
			running = false;
		finished = false;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Does not interrupt a blocked read, so run() exits only once that read returns.
	 */
	public void stop() {
		running = false;
		if (AppConfig.handlerMode) {
			if (MidiDriver.usbListener != null)
				MidiDriver.usbListener.close();
		}
		System.out.println("USB Driver stop.");
	}

	@Override
	public void run() {
		MidiMessage m;

		openDevice();

		while (running) {
			// While directMode is set the reader reads nothing and checks again every 100 ms.
			if (AppConfig.directMode) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}

			m = readMessage();

			if (m != null) {
				MidiDriver.dispatch(m);
			}
		}
		try {
			// The stream is closed only for the USB type or a direct device; otherwise the
			// reference is just dropped.
			if ((MidiDriver.deviceType == MidiDriver.typeUsb || MidiDriver.directDevice) && input != null)
				input.close();
			input = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println("USB Driver closed!");
		// Set last, so isReaderFinished reports done only after the cleanup above.
		finished = true;
	}
}
