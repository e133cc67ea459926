package engine.core.checker;

import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import app.usb.UsbMidi;
import engine.audio.analysis.model.NoteHit;
import gogo.gogomusic.pitch.AudioChunk;
import gogo.gogomusic.pitch.PageCache;
import gogo.gogomusic.pitch.PitchAnalyzer;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.player.PlayManager;
import gogo.gogomusic.player.ScoreDialog;

import java.util.Vector;

/**
 * Scores keys played on the USB MIDI keyboard (app.midi.checker.SmartChecker's job on the pitch
 * engine). A held key stands in the heard-note cache like a detected pitch; a released key stays
 * a few frames more. Each frame grades the notes due against the cache; at the end the graded
 * bars are counted and the score goes to the result dialog. The other checkers build on it.
 */
public class UsbChecker extends PitchAnalyzer implements MidiSink {
	protected PlayManager manager;
	private ScoreDialog resultDialog;
	private int[] counts;
	private int percent;

	public UsbChecker(PlayManager manager) {
		this.manager = manager;
	}

	@Override
	public void onBegin() {
		// registered before the reader starts, so keys held or pressed at the start reach it
		UsbMidi.addReceiver(this);
		if (!UsbMidi.openDevice()) {
			System.err.println("无法检测到 MIDI 设备！");
		}
	}

	@Override
	public void onEnd() {
		UsbMidi.clearReceivers();
	}

	@Override
	public void onFrame(float time, int bar, PlaybackEngine engine) {
		collectBlocks(time, bar, engine);
	}

	@Override
	public void reset() {
		synchronized (lock) {
			cache.clear();
		}
	}

	@Override
	public Vector<AudioChunk> readChunks(int from, int to) {
		return new Vector<AudioChunk>();
	}

	/** Counts the bars graded while playing, then reports the score. */
	@Override
	public void start(PlaybackEngine engine, int channel) {
		this.channel = channel;
		highCount = midCount = lowCount = score = 0;
		Vector<Integer> order = engine.getTrack(0).activeOrder();
		Vector<PageCache> bars = new Vector<PageCache>();
		for (int i = 0; i < order.size(); i++) {
			bars.clear();
			for (int t = 0; t < engine.getTrackCount(); t++) {
				bars.addElement(engine.getTrack(t).getItem(order.elementAt(i)));
			}
			scoreBlocks(bars, i);
		}
		int weighted = midCount + 2 * highCount;
		onScore(weighted + lowCount == 0 ? 0 : weighted * 100 / (weighted + lowCount));
	}

	@Override
	public void onCounts(int mid, int low, int high, int score) {
		counts = new int[] { mid, low, high, score };
	}

	protected int percent() {
		return percent;
	}

	@Override
	public void onScore(int percent) {
		this.percent = percent;
		if (resultDialog != null) setResultDialog(resultDialog);
	}

	/** Right notes are the good and perfect ones, wrong the missed; stars count the perfect. */
	public void setResultDialog(ScoreDialog dialog) {
		resultDialog = dialog;
		if (counts != null) {
			dialog.setCount(counts[3], counts[0] + counts[2], counts[1], counts[2]);
			dialog.setScore(percent);
		}
	}

	/** Note-on and note-off on the first channel; keys are numbered from A0 (MIDI 21). */
	@Override
	public void send(MidiMessage message, long timeStamp) {
		int key = message.getData1() - 21;
		if (key < 0 || key > 87) return;
		synchronized (lock) {
			NoteHit held = null;
			for (NoteHit hit : cache) {
				if (hit.note == key) held = hit;
			}
			if (message.getStatus() == 144 && message.getData2() > 0) {
				if (held == null) {
					held = new NoteHit();
					held.note = key;
					held.frequency = noteFrequencies[key];
					cache.addElement(held);
				}
				held.active = true;
				held.ttl = 0;
			} else if ((message.getStatus() == 128 || message.getStatus() == 144) && held != null && held.active) {
				held.active = false;
				held.ttl = 5;
			}
		}
	}

	@Override
	public boolean isDone() {
		return false;
	}

	@Override
	public void close() {
	}
}
