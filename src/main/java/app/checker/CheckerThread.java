/*
 * Runs one of two background loops for SmartChecker, chosen by the constructor flag. The recording
 * loop reads 8 kHz microphone PCM, hands each chunk to the checker through storePending, and
 * batches chunks for an optional AssetSource. The processing loop repeatedly calls drainPending
 * between SmartFFT.init and SmartFFT.release. Both loops run until stopRunning clears the volatile
 * running flag. They then set finished, which the owner polls to know the thread has released its
 * resources.
 */
package app.checker;

import android.media.AudioRecord;
import android.util.Log;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.player.AssetSource;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.SmartFFT;

import java.util.Vector;

class CheckerThread implements Runnable {
	
	private SmartChecker engine;
	/**
	 * Volatile so that a thread calling stopRunning and then waiting can see the loop's final
	 * write.
	 */
	public volatile boolean finished;
	private boolean recordMode;
	public AssetSource callback;
	private String keyA, keyB;
	private Object options;
	private volatile boolean running = true;
	
	/**
	 * The four-argument form always builds a recording thread.
	 */
	public CheckerThread( SmartChecker checker, String payload1, String payload2, Object props ) {
		this( checker, true, payload1, payload2, props );
	}
	
	public CheckerThread(SmartChecker checker, boolean flag, String payload1, String payload2, Object props) {
		engine = checker;
		recordMode = flag;
		finished = false;
		keyA = payload1;
		keyB = payload2;
		options = props;
	}
	
	private void runProcess() {
		SmartFFT.init(keyA.toCharArray(), keyB.toCharArray(), options);
		while (running) {
			engine.drainPending();
			try {
				Thread.sleep(5L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		SmartFFT.release();
		finished = true;
		Log.i( "SmartChecker", "processThread Over " + finished);
		System.gc();
	}
	private void runRecording() {
		Vector bufferList;
		int bufferSize;
		byte[] bufferData;
		AudioRecord audioRecord = null;
		
		// 16 and 2 are the Android constants for mono input and 16-bit PCM, matching the
		// AudioRecord below, whose source 1 is the microphone.
		bufferSize = AudioRecord.getMinBufferSize(8000, 16, 2);

		// The buffer holds sixteen minimum-size blocks, while each read below asks for one
		// sixteenth of it; for a 640-byte minimum the buffer is 10240 bytes and each read takes
		// 640.
		bufferSize <<= 4;
		
		bufferData = new byte[bufferSize];
		// If creating or starting the recorder fails, it is released and left null, so the loop
		// exits at once and the thread still reports finished.
		try {
			audioRecord = new AudioRecord(1, 8000, 16, 2, bufferSize);
			Thread.sleep(50L);
			audioRecord.startRecording();
		} catch (Exception e) {
			e.printStackTrace();
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
		}
		
		bufferList = new Vector( 50 );
		while (running ) {
			if (audioRecord == null) {
				break;
			}
			int readSize = audioRecord.read(bufferData, 0, Integer.valueOf(bufferSize / 16).intValue());
			// Negative results are AudioRecord error codes; such a read is skipped and retried
			// while running stays true.
			if (readSize < 0) continue;
			
			// Each chunk is a fresh copy, because bufferData is overwritten by the next read while
			// the checker and the batch may still hold the chunk.
			byte[] audioChunk = new byte[readSize];
			System.arraycopy(bufferData, 0, audioChunk, 0, readSize);
			bufferList.add(audioChunk);
			engine.storePending(audioChunk, readSize);
			// With a callback, chunks accumulate and are flushed every 50; with no callback the
			// condition fails and the list is cleared after each chunk, so it never holds more
			// than one.
			if ( bufferList.size() < 50 && callback != null ) {
				continue;
			}
			if (callback != null) {
				callback.writeBuffers(bufferList, 0, false);
			}
			bufferList.clear();
		} // end while

		// The last call, marked final, passes whatever fewer-than-50 chunks remain.
		if (callback != null) {
			callback.writeBuffers(bufferList, 0, true);
		}
		callback = null;
		if (AppConfig.freqGenEnabled) {
			engine.recognizer.save( AppGlobals.getRootPath() + "/test.ssxv" );
		}
		try {
			if (audioRecord != null) {
				audioRecord.stop();
				audioRecord.release();
			}
		} catch (Exception e) {
		}
		finished = true;
		Log.i("SmartChecker", "recordThread Over " + finished);
	} // end runRecording
	public void stopRunning() {
		running = false;
	}

	@Override
	public void run() {
		finished = false;
		if (recordMode) {
			runRecording(); // 录音
		} else {
			runProcess(); // 处理缓存的音频
		}
	}
}
