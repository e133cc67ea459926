/*
 * Microphone checker that runs two AudioPump threads. A recording thread posts each PCM read
 * through onPcm, and a processing thread picks it up through pumpPending and analyses it in
 * processPcm. They share a single slot guarded by pcmLock, so only the newest unprocessed buffer
 * is kept. While running, checkTick grades MIDI or audio input and can feed the current pitch to a
 * Recorder. stop shuts the threads down one after the other and waits for each to finish.
 */
package app.midi.checker;

import android.util.Log;

import gogo.gogomusic.player.PlaybackContext;
import gogo.gogomusic.player.AssetSource;
import gogo.gogomusic.playback.BaseChecker;
import gogo.gogomusic.playback.MidiDataReader;
import gogo.gogomusic.playback.PlaybackController;
import gogo.gogomusic.playback.Recorder;
import gogo.gogomusic.playback.SmartConfig;

public class RecordChecker extends SmartChecker {

    private AudioPump processThread;
    private AudioPump recordThread;
    /**
     * Package-visible because the recording AudioPump saves it when freqGenEnabled is set.
     */
    Recorder recorder;
    private byte[] pcmBuffer = null;
    private boolean hasPendingPcm = false;

    public RecordChecker(PlaybackContext context) {
        super(context);
        prepare();
    }

    /**
     * Only reaches a recording thread that start2 has created and stop has not cleared; otherwise
     * the listener is dropped.
     */
    public void setListener(AssetSource listener) {
        if (recordThread != null)
            recordThread.listener = listener;
    }

    @Override
    public void release() {

    }

    @Override
    public void checkTick(float wT, int sT, PlaybackController mediaPlayer) {
        // Ticks are ignored before start2 and after stop.
        if (!running)
            return;
        if (midiInput)
            super.checkMidiTick(wT, sT, mediaPlayer);
        else {
            if (SmartConfig.freqGenEnabled) {
                recorder.send(currentPitch);
            }
            super.checkAudioTick(wT, sT, mediaPlayer);
        }
    }

    @Override
    public void start2() {
        Log.i("SmartChecker", "start");
        setRunning();
        BaseChecker.setKeyRange(0, 87);
        setMidiLoaded(MidiDataReader.loaded);
        MidiDataReader.reset();
        // Frequency generation is turned off whenever MIDI data is loaded, so no Recorder is
        // started in that case.
        if (MidiDataReader.loaded) {
            SmartConfig.freqGenEnabled = false;
        }
        if (SmartConfig.freqGenEnabled) {
            if (recorder == null) {
                recorder = new Recorder();
            }
            recorder.start();
        }
        recordThread = new AudioPump(this, modelPath, configPath, fftContext);
        Thread recordThread2 = new Thread(recordThread);
        // NORM_PRIORITY is 5, so the recording thread runs at 10, the maximum, and the processing
        // thread at 9.
        recordThread2.setPriority(Thread.NORM_PRIORITY + 5);
        recordThread2.start();
        processThread = new AudioPump(this, false, modelPath, configPath, fftContext);
        Thread processThread2 = new Thread(processThread);
        processThread2.setPriority(Thread.NORM_PRIORITY + 4);
        processThread2.start();
    }

    @Override
    public void processPcm(byte[] buffer, int len) {
        // A length of 0 skips analysis.
        if (len > 0)
            super.processPcm(buffer, len);
    }

    public void onPcm(byte[] buffer, int len) {
        synchronized (pcmLock) {
            // Overwrites any buffer not yet taken, so the processing thread only ever sees the
            // latest read.
            pcmBuffer = buffer;
            hasPendingPcm = true;
        }
    }

    @Override
    public void stop() {
        Log.i("SmartChecker", "stop2");
        running = false;
        if (recordThread != null) {
            recordThread.stop();
            // Waits in 50 ms steps. The recording thread is stopped and drained before the
            // processing thread, so no new buffer is posted while the processor winds down.
            while (!recordThread.finished) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            recordThread = null;
        }
        if (processThread != null) {
            processThread.stop();
            while (!processThread.finished) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            processThread = null;
        }
    }

    public void pumpPending() {
        byte[] buf;
        synchronized (pcmLock) {
            if (!hasPendingPcm)
                return;
            buf = pcmBuffer;
            hasPendingPcm = false;
        }
        // Analysis runs outside the lock, so onPcm never waits for it; an empty read arrives here
        // with length 0 and processPcm skips it.
        processPcm(buf, buf.length);
    }
}
