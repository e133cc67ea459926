package gogo.gogomusic.pets.android;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.aquarium.GameProgress;
import app.aquarium.MessageSink;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The fish's voice: clear starts a fresh microphone recording, showText stops it and saves it
 * under the given path, and showMessage plays a saved voice back at a pitch and speed that
 * depend on the species.
 */
public class FishProvider extends MessageSink {
    private AudioRecorder recorder;
    private Thread recording;

    @Override
    public void clear() {
        stop();
        final AudioRecorder voice = recorder = new AudioRecorder();
        recording = new Thread(recorder);
        recording.start();
        // A voice is at most 15 s long: the recording ends by itself then.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(15000);
                } catch (InterruptedException e) {
                    return;
                }
                voice.stopRecording();
            }
        }.start();
    }

    @Override
    public void showText(String path) {
        if (stop()) {
            recorder.saveToFile(path);
        }
        recorder = null;
    }

    /**
     * Stops the running recording and waits for its thread; false when nothing was recording.
     */
    private boolean stop() {
        if (recording == null) {
            return false;
        }
        // Stop is repeated, because run() only starts listening for it once it has begun.
        while (recording.isAlive()) {
            recorder.stopRecording();
            try {
                recording.join(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        recording = null;
        return true;
    }

    @Override
    public void showMessage(int index, String path) {
        byte[] data = GameProgress.getStorage().readFile(path);
        if (data == null) {
            return;
        }
        // The file as AudioRecorder.saveToFile writes it: chunk count, then each chunk's length
        // and samples, big-endian.
        short[] samples;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            short[][] chunks = new short[in.readInt()][];
            int total = 0;
            for (int i = 0; i < chunks.length; i++) {
                chunks[i] = new short[in.readInt()];
                for (int j = 0; j < chunks[i].length; j++) {
                    chunks[i][j] = in.readShort();
                }
                total += chunks[i].length;
            }
            samples = new short[total];
            total = 0;
            for (short[] chunk : chunks) {
                System.arraycopy(chunk, 0, samples, total, chunk.length);
                total += chunk.length;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (samples.length == 0) {
            return;
        }
        // Recorded at 8 kHz; each species plays it at its own rate, 6 to 14 kHz, which sets
        // both the pitch and the speed of its voice.
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rateFor(index),
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                samples.length * 2, AudioTrack.MODE_STATIC);
        ByteBuffer pcm = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcm.asShortBuffer().put(samples);
        track.write(pcm.array(), 0, samples.length * 2);
        track.play();
        final long millis = samples.length * 1000L / rateFor(index) + 200;
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                track.release();
            }
        }.start();
    }

    static int rateFor(int species) {
        return 6000 + (species % 9) * 1000;
    }
}
