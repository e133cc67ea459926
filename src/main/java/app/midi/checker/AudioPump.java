/*
 * Runnable that drives one of two background loops for RecordChecker, chosen in run by recordMode.
 * In record mode it reads 16-bit mono microphone PCM at 8000 Hz, passes each read to the checker's
 * single-slot onPcm, and batches copies of 50 reads for an optional AssetSource listener. In the
 * other mode it initialises SmartFFT and keeps draining the checker with pumpPending until
 * stopped. stop clears the volatile recording flag, and each loop sets finished once it has
 * released its resources, which RecordChecker.stop polls.
 */
package app.midi.checker;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.player.AssetSource;
import gogo.gogomusic.playback.SmartConfig;
import gogo.gogomusic.playback.SmartFFT;

import java.util.Vector;

class AudioPump implements Runnable {

	private volatile boolean recording;
	public volatile boolean finished;
	/**
	 * Read on each loop pass; set through RecordChecker.setListener while recording and cleared
	 * once the loop exits.
	 */
	public AssetSource listener;
	private RecordChecker checker;
	private String modelPath;
	private String configPath;
	private Object context;
	private boolean recordMode;

	public AudioPump(RecordChecker checker, String modelPath,
			String configPath, Object context) {
		// The four-argument form always starts in record mode.
		this(checker, true, modelPath, configPath, context);
	}

	public AudioPump(RecordChecker checker, boolean recordMode,
			String modelPath, String configPath, Object context) {
		recording = true;
		this.checker = checker;
		this.recordMode = recordMode;
		finished = false;
		this.modelPath = modelPath;
		this.configPath = configPath;
		this.context = context;

	}

	private void runFft() {
		SmartFFT.init(modelPath.toCharArray(), configPath.toCharArray(),
				context);
		while (recording) {
			checker.pumpPending();
			try {
				// Polls at about 5 ms intervals; a buffer the recorder replaces before the next
				// poll is never analysed.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// SmartFFT is released only after the loop ends, so it stays initialised for every
		// pumpPending call.
		SmartFFT.release();
		finished = true;
		Log.i("SmartChecker", "processThread Over " + finished);
		System.gc();
	}

	private void recordAudio() {
		int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
		int bufferSize = AudioRecord.getMinBufferSize(8000,
				channelConfiguration, audioEncoding);
		// The buffer is 16 times the minimum, but each read asks for only bufferSize >> 4 bytes,
		// which is the minimum; e.g. a minimum of 640 gives a 10240-byte buffer and 640-byte
		// reads.
		bufferSize = bufferSize << 4;
		byte[] buffer = new byte[bufferSize];
		AudioRecord audioRecord = null;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					8000, channelConfiguration,
					audioEncoding, bufferSize);
			Thread.sleep(50);
			audioRecord.startRecording();
		} catch (Exception ex) {
			ex.printStackTrace();
			// If construction or start fails, the record is released and left null, so the loop
			// exits at once and finished is still set.
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
		}
		Vector<byte[]> chunks = new Vector<byte[]>(50);
		while (recording) {
			if (audioRecord == null)
				break;
			int num = audioRecord.read(buffer, 0, bufferSize >> 4);
			if (num >= 0) {
				// Each read is copied into its own array because buffer is overwritten by the next
				// read, while onPcm and chunks keep their references.
				byte[] da = new byte[num];
				System.arraycopy(buffer, 0, da, 0, num);
				chunks.add(da);
				checker.onPcm(da, num);
				// Without a listener the batch is cleared on every pass, so chunks never grows;
				// with one it is flushed every 50 reads.
				if (chunks.size() >= 50 || listener == null) {
					if (listener != null) {
						listener.writeBuffers(chunks, 0, false);
					}
					chunks.clear();
				}
			}
		}
		if (listener != null) {
			// The last, possibly partial batch is passed with true after the loop ends.
			listener.writeBuffers(chunks, 0, true);
		}
		listener = null;
		if (SmartConfig.freqGenEnabled) {
			checker.recorder.saveTo(AppConfig.getRootDir() + "/test.ssxv");
		}
		if (audioRecord != null) {
			try {
				audioRecord.stop();
				audioRecord.release();
			} catch (Exception ex) {

			}
			;
		}
		// Set last, so a thread waiting in RecordChecker.stop resumes only after the record has
		// been stopped and released.
		finished = true;
		Log.i("SmartChecker", "recordThread Over " + finished);
	}

	public void stop() {
		recording = false;
	}

	@Override
	public void run() {
		finished = false;
		if (recordMode)
			recordAudio();
		else
			runFft();
	}

}
