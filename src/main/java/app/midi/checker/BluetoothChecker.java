/*
 * Checks playing from a keyboard linked over Bluetooth, reusing the scoring of SmartChecker. When
 * an adapter exists, the constructor starts a reader thread that looks for a bonded device with a
 * known name and then drives an InputChannel over the static input stream until stop() clears
 * running. connect2 opens the shared RFCOMM socket and streams, and disconnect closes them.
 * doCheck scores every measure and reports a percentage through setProgress.
 */
package app.midi.checker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import gogo.gogomusic.player.PlaybackContext;
import gogo.gogomusic.playback.KeyboardFilter;
import gogo.gogomusic.playback.PlaybackController;
import remote.scale.core.net.channel.InputChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;

public class BluetoothChecker extends SmartChecker {

	/**
	 * Written by the reader thread and polled by stop(); volatile so the wait loop in stop() sees
	 * the change.
	 */
	private volatile boolean readerDone;
	/**
	 * Static, so one Bluetooth link is shared by all instances; connect2 sets it and disconnect
	 * clears it.
	 */
	private static BluetoothSocket socket;
	private InputChannel writer;
	public static OutputStream outputStream;
	private static InputStream inputStream;

	public BluetoothChecker(final PlaybackContext ctx) {

		super(ctx);
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			running = false;
		else {
			// The reader loops on command 8 until stop() clears running, then sets readerDone. If
			// no bonded device has a listed name, running is cleared and readerDone set instead,
			// so stop() does not wait.
			running = true;

			new Thread() {
				@Override
				public void run() {
					boolean ok = false;
					BluetoothDevice p = null;
					Iterator<BluetoothDevice> paired = adapter
							.getBondedDevices().iterator();

					// Each bonded device is checked, and p ends up as the last match; ok only
					// records that at least one name matched.
					for (int i = 0; i < adapter.getBondedDevices().size(); i++) {
						BluetoothDevice d = paired.next();
						if (d.getName() != null
								&& (d.getName().equals("HC-06")
								|| d.getName().equals("JDY-30")
								|| d.getName().equals("SSHW2")
								|| d.getName().startsWith("JDY-31")
								|| d.getName().equals("SSHW3"))) {
									p = d;
								ok = true;
								}
					}
					if (ok) {
						// The channel reads from the static inputStream, which is assigned only by
						// connect2.
						writer = new InputChannel(
								BluetoothChecker.inputStream, BluetoothChecker.this);
						while (running)
							writer.handleCommand(8, null);
						readerDone = true;
					} else {
						running = false;
						readerDone = true;
					}

				}
			}.start();

		}
	}

	private void reportProgress(PlaybackController pc) {
		int progress = 0;
		// With perfect 3, good 1 and miss 2 the result is (3+2)*100/(3+2+2) = 71; the all-zero
		// case avoids dividing by zero.
		if (perfectCount == 0 && goodCount == 0 && missCount == 0)
			progress = 0;
		else
			progress = (perfectCount + 2 * goodCount) * 100
			/ (perfectCount + 2 * goodCount + missCount);

		setProgress(progress);
	}


	public static boolean connect2(BluetoothDevice device) {

		try {
			// Closes any earlier link first, so a second call replaces the shared socket and
			// streams.
			disconnect();
			socket = device
					.createRfcommSocketToServiceRecord(UUID
							.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			socket.connect();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();
			KeyboardFilter.disable();
			// Blocks on the socket, feeding each byte to the filter until the filter re-enables
			// itself.
			while (!KeyboardFilter.isEnabled())
				KeyboardFilter.filterKey(inputStream.read());
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			disconnect();
		}
		return false;

	}

	public static void disconnect() {
		try {
			if (socket != null) {
				if(inputStream!=null)
					inputStream.close();
				if(outputStream!=null) {
					outputStream.close();
					outputStream = null;
				}
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void doCheck(PlaybackController pc,int mode) {
		System.out.println("bt doCheck");

		// Progress goes only to setProgress here and is not passed to CheckHooks.
		resetCounters();
		this.handMode= mode;

		checkMeasures(pc);

		reportProgress(pc);

	}

	@Override
	public void start2() {
		Log.i("SmartCheckerUSBBT", "start");
		// Unlike the base start2, this neither starts the MIDI driver nor changes running; it only
		// rearms readerDone.
		this.readerDone = false;
	}

	@Override
	public void stop() {
		if (!this.running)
			return;

		running = false;
		// Holds the caller in 100 ms steps until the reader thread exits, so command 10 is sent
		// only after the loop has stopped.
		while (!this.readerDone)
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		if (writer != null)
			writer.handleCommand(10, null);

	}
}
