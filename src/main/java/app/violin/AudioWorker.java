/*
 * Feeds the violin checker from its own thread. In record mode it reads 16-bit mono PCM at 8000 Hz
 * from the microphone, passes each chunk to ViolinChecker.storeBuffer and batches chunks for an
 * optional listener. In process mode it starts SmartFFT and calls ViolinChecker.pumpBuffer every 5
 * ms. ViolinChecker runs one worker of each kind, stops them through stopWorker, then polls
 * finished.
 */
package app.violin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import gogo.gogomusic.player.AssetSource;
import gogo.gogomusic.pitch.SmartFFT;

import java.util.Vector;

/**
 * Runs one of two loops: recording from the microphone, or pumping stored buffers into analysis.
 * Both end when stopWorker clears running (recording also ends if the recorder fails to start),
 * then set finished.
 */
class AudioWorker implements Runnable {
    /**
     * Volatile because stopWorker is called from another thread, and the loops must see the
     * change.
     */
    private volatile boolean running = true;
    private ViolinChecker checker;
    /**
     * Read by ViolinChecker.onEnd, which sleeps in 50 ms steps until this turns true.
     */
    public volatile boolean finished;
    private boolean recordMode;
    public AssetSource listener;
    private String keyPart1;
    private String keyPart2;

    private Object config;

    public AudioWorker(ViolinChecker checker, String keyPart1, String keyPart2, Object config) {
        this(checker, true, keyPart1, keyPart2, config);
    }

    public AudioWorker(ViolinChecker checker, boolean recordMode, String keyPart1, String keyPart2, Object config) {
        this.checker = checker;
        this.recordMode = recordMode;
        this.finished = false;

        this.keyPart1 = keyPart1;
        this.keyPart2 = keyPart2;
        this.config = config;
    }

    private void runProcess() {
        SmartFFT.init(keyPart1.toCharArray(), keyPart2.toCharArray(), config);

        while (running) {
            checker.pumpBuffer();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        SmartFFT.release();
        finished = true;
        Log.i("SmartChecker", "processThread Over " + finished);
        System.gc();
    }

    private void runRecord() {
        int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // The recorder's buffer is 16 times the minimum, while each read asks for only the
        // minimum. For example, a minimum of 640 bytes gives 10240.
        int bufferSize = minBufferSize << 4;
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        byte[] input = new byte[bufferSize];

        try {
            Thread.sleep(50);
            record.startRecording();
            // If recording did not start, the loop is skipped, but cleanup below still runs and
            // finished is still set.
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                running = false;
            }
        } catch (Exception e1) {
            e1.printStackTrace();
            running = false;
        }

        Vector buffers = new Vector(50);
        while (running) {
            int size = record.read(input, 0, minBufferSize);
            if (size < 0) continue;

            // Each chunk gets a fresh array because input is reused on every read. ViolinChecker
            // tells stored buffers apart by reference.
            byte[] buffer = new byte[size];
            System.arraycopy(input, 0, buffer, 0, size);
            buffers.add(buffer);
            checker.storeBuffer(buffer, size);

            // Chunks go to the listener in batches of 50. With no listener, the list is cleared
            // after every chunk.
            if (buffers.size() >= 50 || listener == null) {
                if (listener != null) {
                    listener.writeBuffers(buffers, 0, false);
                }
                buffers.clear();
            }
        }
        if (listener != null) {
            // The final call passes true and may carry fewer than 50 chunks, or none.
            listener.writeBuffers(buffers, 0, true);
        }
        listener = null;
        try {
            record.stop();
            record.release();
        } catch (Exception e) {
        }
        finished = true;
        Log.i("SmartChecker", "recordThread Over " + finished);
    }

    public void stopWorker() {
        running = false;
    }

    @Override
    public void run() {
        finished = false;
        if (recordMode) {
            runRecord();
        } else {
            runProcess();
        }

    }

}
