/*
 * Drives a pitch check around a playback session: onBegin starts one recording CheckerThread and
 * one processing CheckerThread, and onEnd stops both and waits for them. The recorder hands audio
 * in through storePending, and the processor pulls it out through drainPending, which runs
 * analyzeSamples on the processor's thread. The two threads share a single pending slot guarded by
 * lock, while onFrame runs on the playback side.
 */
package app.checker;

import android.util.Log;

import gogo.gogomusic.player.PlayManager;
import gogo.gogomusic.player.AssetSource;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.FrameRecorder;
import gogo.gogomusic.pitch.PitchAnalyzer;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.playback.MidiDataReader;

/**
 * Analyzer that records audio on one thread and analyzes the pending samples on another.
 */
public class SmartChecker extends AnalyzerBase {

	private CheckerThread processThread;
	private CheckerThread recordThread;
	FrameRecorder recognizer;
	/**
	 * Single-slot handoff: a chunk stored before the previous one is drained replaces it, so only
	 * the latest chunk gets analyzed.
	 */
	private byte[] pendingData = null;
	private boolean hasPending = false;
	
	public SmartChecker( PlayManager manager ) {
	  	super( manager );
		loadSettings();
	}
	
	@Override
	public void onFrame(float audioTime, int frameIndex, PlaybackEngine engine) {
		if (!active) return;
		if (enabled)
			super.assignModes(audioTime, frameIndex, engine);
		else {
			if (AppConfig.freqGenEnabled) {
				recognizer.record( currentNote );
			}
			super.collectBlocks(audioTime, frameIndex, engine);
		}
	}

	public void setRecorder( AssetSource listener ) {
		if (processThread != null) processThread.callback = listener;
	}
	
	@Override
	public void analyzeSamples(byte[] pcmData, int dataSize) {
		// A zero-length chunk, such as a zero-byte microphone read produces, is dropped here.
		if (dataSize > 0) super.analyzeSamples(pcmData, dataSize);
	}

	@Override
	public void reset() {}

	public void storePending(byte[] pcmData, int dataSize) {
		synchronized (lock) {
			pendingData = pcmData;
			hasPending = true;
		}
	}

	@Override
	public void onBegin() {
		Log.i("SmartChecker", "start");
		decayCache();
		PitchAnalyzer.setRange(0, 87);
		setEnabled(MidiDataReader.loaded);
		MidiDataReader.reset();
		// Frequency recording is forced off whenever MIDI data is loaded, so recognizer is only
		// created and begun when no MIDI is loaded and the flag is set.
		if ( MidiDataReader.loaded ) AppConfig.freqGenEnabled = false;
		if (AppConfig.freqGenEnabled) {
			if (recognizer == null) recognizer = new FrameRecorder();
			recognizer.begin();
		}
			
		// The four-argument constructor makes this the recording thread despite the field name;
		// setRecorder attaches its callback to it.
		processThread = new CheckerThread( this, sourceName, sourceKey, sourceData );
		Thread worker = new Thread(processThread);
		worker.setPriority( 10 );
		worker.start();
		
		
		recordThread = new CheckerThread( this, false, sourceName, sourceKey, sourceData );
		worker = new Thread(recordThread);
		worker.setPriority( 9 );
		worker.start();
	} // end onBegin

	@Override
	public void onEnd() {
		Log.i("SmartChecker", "stop2");
		// The recording thread is stopped first, so its final batch and any recognizer save finish
		// before processing stops; each wait polls finished every 50 ms.
		if (processThread != null) {
			processThread.stopRunning();
			while (!processThread.finished) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			processThread = null;
		}

		if ( recordThread != null ) {
			recordThread.stopRunning();
			while ( !recordThread.finished ) {
				try {
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			recordThread = null;
		}
	}

	public void drainPending() {
		byte[] data;
		// The slot is emptied under the lock, but analysis runs outside it, so storePending on the
		// recording thread is not blocked while a chunk is analyzed.
		synchronized (lock) {
			if (!hasPending) return;
			data = pendingData;
			hasPending = false;
		}
		analyzeSamples(data, data.length);
	}
}
