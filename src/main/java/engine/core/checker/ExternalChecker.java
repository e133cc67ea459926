package engine.core.checker;

import app.device.link.DeviceConnector;
import app.midi.driver.MidiMessage;
import app.scale.net.ProtocolChannel;
import gogo.gogomusic.player.MidiRecorder;
import gogo.gogomusic.player.PlayManager;

import java.io.IOException;
import java.net.Socket;

/**
 * Scores keys that the device's key host sends over port 8383 (app.midi.checker.SocketChecker2's
 * job), at the device host the shell found (DeviceConnector.loadLocalHost). The link opens with
 * MIDI_START IN (9), then asks for keys (8) until the run ends, and closes with 10. Keys are
 * graded as USB keys are, and handed to the MIDI recorder when one is set.
 */
public class ExternalChecker extends UsbChecker {
	private volatile boolean running;
	private volatile boolean readerDone = true;
	private Socket socket;
	private ProtocolChannel channel;
	private MidiRecorder midiRecorder;

	public ExternalChecker(PlayManager manager) {
		super(manager);
	}

	public void setMidiRecorder(MidiRecorder recorder) {
		midiRecorder = recorder;
	}

	@Override
	public void onBegin() {
		final String host = DeviceConnector.loadLocalHost();
		if (host == null) return;
		running = true;
		readerDone = false;
		new Thread() {
			@Override
			public void run() {
				try {
					socket = new Socket(host, 8383);
					channel = new ProtocolChannel(socket.getInputStream(), socket.getOutputStream(), ExternalChecker.this);
					channel.handleCommand(9, "IN");
					while (running) channel.handleCommand(8, null);
				} catch (IOException e) {
					e.printStackTrace();
				}
				readerDone = true;
			}
		}.start();
	}

	@Override
	public void onEnd() {
		running = false;
		while (!readerDone) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			if (channel != null) channel.handleCommand(10, null);
			if (socket != null) socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		socket = null;
		channel = null;
	}

	@Override
	public void send(MidiMessage message, long timeStamp) {
		super.send(message, timeStamp);
		if (midiRecorder != null) midiRecorder.send(message, timeStamp);
	}
}
