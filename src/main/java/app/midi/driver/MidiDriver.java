/*
 * Holds driver state in static fields shared with DeviceMidiSink and MidiInputReader: device path
 * and type, directDevice and the optional native port. start() picks the input device and runs a
 * MidiInputReader on its own thread. The reader calls dispatch() for each message, which forwards
 * it to every registered sink under lock. stop() halts the reader, then closes and removes all
 * sinks. getSender() hands out a single shared DeviceMidiSink, reopening it on every later call.
 */
package app.midi.driver;

import gogo.gogomusic.pitch.AppConfig;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public class MidiDriver {
	public static int deviceType = 1;
	public static int typeUsb = 1;
	public static int typeSsmidi = 2;
	public static int typeAlsa = 3;
	public static boolean directDevice;
	/**
	 * Default path, replaced by detectDevice when a midiC entry exists.
	 */
	static String devicePath = "/dev/snd/midiC0D0";
	private static Vector<MidiSink> sinks;
	private static MidiInputReader reader;
	private static DeviceMidiSink sender;
	private static Thread readerThread;
	/**
	 * Guards iteration and mutation of sinks.
	 */
	private static Object lock = new Object();
	/**
	 * Set by the reader after repeated read failures; start() clears it.
	 */
	public static boolean stopRequested;
	static UsbListener usbListener;
	public static NativeMidiPort nativePort;

	public MidiDriver() {
	}

	/**
	 * Takes the first "midiC" entry in the order listFiles returns, which is not sorted. With no
	 * match, devicePath keeps its previous value.
	 */
	static void detectDevice() {
		File soundDir = new File("/dev/snd");
		if (soundDir.exists() == false || soundDir.isDirectory() == false)
			return;

		File[] files = soundDir.listFiles();
		// The directory may exist but not be readable
		if (files == null)
			return;

		for (File file : files) {
			if (file.getName().startsWith("midiC")) {
				devicePath = "/dev/snd/" + file.getName();
				return;
			}
		}
	}

	/**
	 * If a sink reports done, stop() may clear the vector, so the loop must break rather than
	 * advance the iterator. The lock is reentrant, which lets stop() lock again on this thread.
	 */
	static void dispatch(MidiMessage m) {
		synchronized (lock) {
			if (sinks == null)
				return;

			Iterator<MidiSink> it = sinks.iterator();
			MidiSink s;
			while (it.hasNext()) {
				s = it.next();
				s.send(m, -1);
				if (s.isDone()) {
					stop();
					break;
				}
			}
		}
	}

	/**
	 * Sinks are kept in the order added; adding the same sink twice makes it receive each message
	 * twice.
	 */
	public static void addSink(MidiSink sink) {
		if (sinks == null) {
			sinks = new Vector<MidiSink>();
		}
		synchronized (lock) {
			sinks.addElement(sink);
		}
	}

	/**
	 * Does nothing without a reader, so sinks stay registered. reader.stop() only clears a flag;
	 * isReaderFinished reports when the thread has actually ended.
	 */
	public static void stop() {
		if (reader != null) {
			reader.stop();
			if (sinks != null) {
				synchronized (lock) {
					Iterator<MidiSink> it = sinks.iterator();
					MidiSink s;
					while (it.hasNext()) {
						s = it.next();
						s.close();
					}
					sinks.clear();
				}
				System.out.println("transmitterReceiver clear");
			}
		}
	}

	/**
	 * Also runs detectDevice, so it can change devicePath as a side effect.
	 */
	public static boolean isDeviceAvailable() {
		File usbMidi1 = new File("/dev/bus/usb/001/084");
		File usbMidi2 = new File("/dev/snd/ssmidi");
		detectDevice();
		File usbMidi3 = new File(devicePath);
		return usbMidi1.exists() || usbMidi2.exists() || usbMidi3.exists() || nativePort != null;
	}

	/**
	 * Every caller gets the same instance; a later call closes and reopens it, re-running device
	 * selection.
	 */
	public static MidiSink getSender() {
		if (sender == null) {
			sender = new DeviceMidiSink();
		} else {
			sender.close();
			sender.open();
		}
		return sender;
	}

	public static Vector<MidiSink> getSinks() {
		return sinks;
	}

	/**
	 * Drops the finished reader so the next start() creates a new one; with no reader it reports
	 * true.
	 */
	public static boolean isReaderFinished() {
		if (reader != null) {
			if (reader.isFinished()) {
				reader = null;
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Returns true when a reader is already running or was started, false only when no device file
	 * exists. With a native port in handlerMode, no reader thread is started.
	 */
	public static boolean start() {
		stopRequested = false;
		if (nativePort != null) {
			directDevice = false;
			nativePort.open();
			if (AppConfig.handlerMode)
				return true;
			if (reader != null && reader.isFinished() == false)
				return true;
			startReader();
			return true;
		}

		detectDevice();
		File in = new File(devicePath);
		deviceType = typeAlsa;
		if (in.exists() == false) {
			deviceType = typeSsmidi;
			in = new File("/dev/snd/ssmidi");
			if (in.exists() == false) {
				deviceType = typeUsb;
				in = new File("/dev/bus/usb/001/084");
			}
			directDevice = false;
		} else {
			directDevice = true;
		}

		if (in.exists()) {
			if (reader != null && reader.isFinished() == false) {
				return true;
			}
			startReader();
			return true;
		}
		return false;
	}

	private static void startReader() {
		reader = new MidiInputReader();
		readerThread = new Thread(reader);
		// Priority 2 is below Thread.NORM_PRIORITY, which is 5.
		readerThread.setPriority(2);
		readerThread.start();
	}
}
