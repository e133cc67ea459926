package app.checker;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import gogo.gogomusic.playback.KeyboardFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth SPP keyboard link the screens and DevicePlayer use: one RFCOMM connection to a
 * bonded keyboard module, shared through static fields. The same connection as
 * app.midi.checker.BluetoothChecker's statics (connect2, disconnect, outputStream).
 */
public class MidiEngine {
	private static BluetoothSocket socket;
	private static InputStream input;
	public static OutputStream output;

	/**
	 * Connects and waits for the keyboard's hello (key byte 129) through KeyboardFilter. Any
	 * IOException returns false.
	 */
	public static boolean connect(BluetoothDevice device) {
		try {
			shutdown();
			socket = device.createRfcommSocketToServiceRecord(
					UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			socket.connect();
			input = socket.getInputStream();
			output = socket.getOutputStream();
			KeyboardFilter.disable();
			while (!KeyboardFilter.isEnabled()) {
				int key = input.read();
				if (key < 0) throw new IOException("keyboard closed the link");
				KeyboardFilter.filterKey(key);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			shutdown();
		}
		return false;
	}

	/** True when the device answers as a keyboard; the link then stays open. */
	public static boolean isSupported(BluetoothDevice device) {
		return connect(device);
	}

	public static void shutdown() {
		try {
			if (socket != null) {
				if (input != null) input.close();
				if (output != null) output.close();
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
		input = null;
		output = null;
	}
}
