/*
 * Holds the shared state of a MIDI link, which is either a native port connection or a device file
 * under /dev, along with the receivers that get each incoming message. openDevice picks the link
 * and starts a UsbReader thread, which passes decoded messages to dispatch. getWriter returns the
 * single UsbWriter used for output. The mode fields and usingSoundDevice are written by the open
 * logic here and in the reader and writer, and both read them to choose packet layouts.
 */
package app.usb;

import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import app.midi.driver.NativeMidiPort;
import app.midi.driver.UsbListener;
import gogo.gogomusic.pitch.AppConfig;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class UsbMidi {
	private static Vector<MidiSink> receivers;
	private static Thread readerThread;
	private static UsbReader reader;
	private static UsbWriter writer;
	public static int activeMode = 1;
	public static int modeUsb = 1;
	public static int modeSound = 2;
	public static int modeRaw = 3;
	public static boolean usingSoundDevice;
	/**
	 * findMidiDevice replaces this with the first /dev/snd entry whose name starts with midiC, in
	 * whatever order listFiles returns.
	 */
	static String devicePath = "/dev/snd/midiC0D0";
	static UsbListener usbHandler;
	public static NativeMidiPort usbConnection;

	public static boolean stopRequested;
	private static Object lock = new Object();

	static void findMidiDevice() {
		File devDir = new File("/dev/snd");
		if (devDir.exists() && devDir.isDirectory()) {
			File[] files = devDir.listFiles();
			if (files != null) for (File file : files) {
				if (file.getName().startsWith("midiC")) {
					devicePath = "/dev/snd/" + file.getName();
					break;
				}
			}
		}
	}

	static void dispatch(MidiMessage message) {
		synchronized (lock) {
			if (receivers != null) {
				Iterator er = receivers.iterator();
				while (er.hasNext()) {
					MidiSink receiver = (MidiSink) er.next();
					// When a receiver reports done, clearReceivers empties the Vector being
					// iterated, so the loop must break rather than call next on a modified list;
					// the lock is reentrant, so the nested synchronized block in clearReceivers
					// does not deadlock.
					receiver.send(message, -1);
					if (receiver.isDone()) {
						clearReceivers();
						break;
					}
				}
			}
		}
	}

	public static void addReceiver(MidiSink object) {
		if (receivers == null) receivers = new Vector<MidiSink>();
		synchronized (lock) {
			receivers.addElement(object);
		}
	}

	public static void clearReceivers() {
		// Nothing happens without a reader; receivers are only closed and cleared after the reader
		// is told to stop.
		if (reader != null) {
			reader.stop();
			if (receivers != null) {
				synchronized (lock) {
					Iterator e = receivers.iterator();
					while (e.hasNext()) {
						MidiSink transmitterReceiver = (MidiSink) e.next();
						transmitterReceiver.close();
					}
					receivers.clear();
				}
				System.out.println("transmitterReceiver clear");
			}
		}
		
		
	}

	public static boolean isDeviceAvailable() {
		File devUsb = new File("/dev/bus/usb/001/084");
		File devSnd = new File("/dev/snd/ssmidi");
		// Also refreshes devicePath as a side effect.
		UsbMidi.findMidiDevice();
		File devSound = new File(UsbMidi.devicePath);
		return devUsb.exists() || devSnd.exists() || devSound.exists()
				|| UsbMidi.usbConnection != null;
	}

	public static MidiSink getWriter() {
		// The first call opens the writer in its constructor; later calls close and reopen the
		// same instance so it picks up the current device.
		if (writer == null)
			writer = new UsbWriter();
		else {
			writer.close();
			writer.openOutput();
		}
		return writer;
	}

	public static Vector<MidiSink> getReceivers() {
		return receivers;
	}

	public static boolean isReady() {
		if (reader != null) {
			// A finished reader is forgotten here, so the next openDevice starts a fresh one.
			if (reader.isFinished()) {
				reader = null;
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * 打开 MIDI 设备，需要时启动读取线程。
	 * @return 成功或失败
	 */
	public static boolean openDevice() {
		File file;
		stopRequested = false;
		// A native connection takes precedence over any device file; in handler mode it is opened,
		// but no reader thread is started.
		if (usbConnection != null) {
			usingSoundDevice = false;
			usbConnection.open();
			if ( !AppConfig.handlerMode ) {
				if (reader == null || reader.isFinished()) {
					reader = new UsbReader();
					readerThread = new Thread(reader);
					readerThread.setPriority( 2 );
					readerThread.start();
				}
			}
			return true;
		}
		UsbMidi.findMidiDevice();
		file = new File(devicePath);
		// Probe order is the midiC file (raw mode, sound-device packets), then ssmidi, then a
		// fixed USB node; a new reader starts only when none exists or the old one has finished.
		activeMode = modeRaw;
		if ( !file.exists() ) {
			activeMode = modeSound;
			file = new File("/dev/snd/ssmidi");
			if (!file.exists()) {
				activeMode = modeUsb;
				file = new File("/dev/bus/usb/001/084");
			}
			usingSoundDevice = false;
		} else {
			usingSoundDevice = true;
		}
		if (file.exists()) {
			if (reader == null || reader.isFinished()) {
				reader = new UsbReader();
				readerThread = new Thread(reader);
				readerThread.setPriority( 2 );
				readerThread.start();
			}
			return true;
		}
		return false;
	}
}
