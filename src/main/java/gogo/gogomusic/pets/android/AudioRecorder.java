/*
 * Records 16-bit mono microphone audio at 8000 Hz into memory on whichever thread runs it, and can
 * write the captured chunks to game storage. run reads until stopRecording clears keepRecording
 * and keeps each read as its own short array. saveToFile or clearBuffers then empties and drops
 * that list under bufferLock. The saved format is the chunk count, then each chunk's length and
 * its samples, as big-endian DataOutputStream values.
 */
package gogo.gogomusic.pets.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import app.aquarium.GameProgress;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class AudioRecorder implements Runnable {
    /**
     * Whether audio recording continues.
     */
    private volatile boolean keepRecording = true;
    /**
     * Set when run begins and cleared only after the recorder is released, so isRecording stays
     * true during shutdown.
     */
    private boolean recording = false;

    /**
     * Reading operations must be thread safe.
     */
    private ArrayList<short[]> buffers;
    /**
     * Guards the creation, clearing and dropping of buffers across run, saveToFile and
     * clearBuffers.
     */
    private Object bufferLock = new Object();

    /**
     * Save recorded audio samples to file.
     *
     * @param path   output file
     */
    public void saveToFile(String path) {
        DataOutputStream out = new DataOutputStream(GameProgress.getStorage().openOutput(path));
        synchronized(bufferLock) {
            try {
                int size = buffers.size();
                // Example: chunks of 400 and 160 samples give int 2, int 400, 400 shorts, int 160,
                // 160 shorts, which is 4 + 4 + 800 + 4 + 320 = 1132 bytes.
                out.writeInt(size);
                for (int i = 0; i < size; i++) {
                    short[] samples = buffers.get(i);
                    out.writeInt(samples.length);
                    for (int j = 0; j < samples.length; j++) {
                        out.writeShort(samples[j]);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The list is dropped after writing, so another save needs a new run first.
            buffers.clear();
            buffers = null;
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Reset current recording data.
     */
    public void clearBuffers() {
        synchronized (bufferLock) {
            if (buffers != null) {
                buffers.clear();
                buffers = null;
            }
        }
    }

    /**
     * Stop recording sound.
     */
    public void stopRecording() {
        keepRecording = false;
    }

    /**
     * Record sound to memory buffers.
     */
    @Override
    public void run() {
        int bufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        // getMinBufferSize returns bytes; halving gives the number of 16-bit samples per read,
        // e.g. 640 bytes become 320 samples.
        int n = bufferSize >> 1;
        keepRecording = true;
        recording = true;
        synchronized (bufferLock) {
            buffers = new ArrayList<short[]>();
        }

        // The internal buffer is twice the minimum; each read of n samples fills bufferSize bytes,
        // half of it.
        AudioRecord audioRecord = new AudioRecord(AudioSource.MIC, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize << 1);

        int samples;
        short[] samplesBuffer = new short[n];
        audioRecord.startRecording();
        while (keepRecording) {
            samples = audioRecord.read(samplesBuffer, 0, n);
            // A read can return fewer samples than requested, or a negative error code; only
            // positive counts are kept, copied at exactly that length.
            if (samples > 0) {
                short[] b = new short[samples];
                System.arraycopy(samplesBuffer, 0, b, 0, samples);
                buffers.add(b);
            }
        }

        // Release happens only after the loop sees keepRecording false; stopRecording returns at
        // once without waiting for it.
        audioRecord.release();
        recording = false;
    }
}
