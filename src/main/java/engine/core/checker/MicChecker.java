package engine.core.checker;

import android.media.AudioRecord;

import gogo.gogomusic.pitch.PitchAnalyzer;
import gogo.gogomusic.pitch.SmartFFT;
import gogo.gogomusic.player.PlayManager;

/**
 * Scores singing or playing heard by the microphone (app.midi.checker.RecordChecker's job): one
 * thread records 8 kHz mono 16-bit PCM and finds its pitches with SmartFFT, whose keys are the
 * licence gate; each frame grades the notes due against what was heard.
 */
public class MicChecker extends UsbChecker implements Runnable {
	private volatile boolean running;
	private volatile boolean finished = true;

	public MicChecker(PlayManager manager) {
		super(manager);
	}

	@Override
	public void onBegin() {
		PitchAnalyzer.setRange(0, 87);
		running = true;
		finished = false;
		Thread worker = new Thread(this);
		worker.setPriority(Thread.MAX_PRIORITY);
		worker.start();
	}

	@Override
	public void onEnd() {
		running = false;
		while (!finished) {
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		int size = AudioRecord.getMinBufferSize(8000, 16, 2) << 4;
		AudioRecord record = null;
		SmartFFT.init(sourceName.toCharArray(), sourceKey.toCharArray(), sourceData);
		try {
			record = new AudioRecord(1, 8000, 16, 2, size);
			record.startRecording();
			byte[] pcm = new byte[size / 16];
			while (running) {
				int length = record.read(pcm, 0, pcm.length);
				if (length > 0) analyzeSamples(pcm, length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (record != null) record.release();
			SmartFFT.release();
			finished = true;
		}
	}
}
