/*
 * Robolectric tests for PlaybackEngine on the test.ss song loaded by SongReaderTest.load. The
 * first test starts playback with a listener that logs each callback. It then checks the lead-in
 * states reported to the canvas, that the score scrolls, the listener calls, and the tempo bytes
 * in the generated MIDI. The second test sets a bar range and saves the engine state to a byte
 * stream. It then restores that state into a second engine and checks that the range survives.
 */
package gogo.gogomusic.pitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackEngineTest {
    /**
     * Logs a short tag per callback in call order; advance also logs its milliseconds.
     * SmartStartTest reuses this listener.
     */
    static class RecordingListener implements Listener {
        final List<String> calls = new ArrayList<String>();
        public void onEvents(Vector<NoteEvent> keys) { calls.add("on"); }
        public void onBatch(Vector<NoteEvent> keys) { calls.add("off"); }
        public void startFromBeginning(PlaybackEngine engine) { calls.add("start"); }
        public void onChannelEvent(int position) { calls.add("position"); }
        public void tick(PlaybackEngine engine) { calls.add("tick"); }
        public void stop() { calls.add("stop"); }
        public void advance(PlaybackEngine engine, long ms) { calls.add("from " + ms); }
        public void playMode(PlaybackEngine engine, int mode) { calls.add("mode"); }
    }

    /**
     * Polls every 50 ms, at most 500 times (about 25 s), and returns quietly on timeout so the
     * following assertion reports the failure.
     */
    static void waitFor(RecordingCanvas canvas, int state) throws InterruptedException {
        for (int i = 0; i < 500 && !canvas.states.contains(state); i++) Thread.sleep(50);
    }

    @Test
    public void playsByTheClockAndHandsTheAccompanimentToTheListener() throws Exception {
        RecordingCanvas canvas = new RecordingCanvas();
        PlaybackEngine engine = SongReaderTest.load(canvas, in -> in);
        engine.setStateMode(0);
        engine.setFrameRate(480);
        RecordingListener listener = new RecordingListener();
        engine.startWithMode(listener, 0);
        // a lead-in counts 5..0 in beats, then the accompaniment starts and the score scrolls
        waitFor(canvas, 0);
        assertEquals(Arrays.asList(5, 4, 3, 2, 1, 0), canvas.states);
        float line = engine.getRenderer().getLineSpacing();
        Thread.sleep(300);
        // A shrinking line spacing is how the test sees the score scrolling.
        assertTrue(engine.getRenderer().getLineSpacing() < line);
        // Waits up to about 15 s for the accompaniment to report its start.
        for (int i = 0; i < 300 && !listener.calls.contains("start"); i++) Thread.sleep(50);
        assertTrue(listener.calls.contains("start"));
        assertTrue(listener.calls.contains("tick"));
        engine.pause();
        // Pausing must end the listener's calls with stop.
        assertEquals("stop", listener.calls.get(listener.calls.size() - 1));
        // the MIDI bytes carry the chosen tempo: 480 bpm is 125000 us per beat
        byte[] midi = engine.getTrackBytes(false);
        // The MThd chunk takes 14 bytes and the MTrk id and length take 8, so 22 bytes precede the
        // one-byte delta, and the meta event starts at 23.
        int at = 23; // FF 51 03 follows the track header and the first delta
        // 60000000 us / 480 beats = 125000 us per beat, which is 0x01E848 and is written as the
        // three bytes 01 E8 48.
        assertArrayEquals(new byte[] {(byte) 0xff, 0x51, 3, 0x01, (byte) 0xe8, 0x48}, Arrays.copyOfRange(midi, at, at + 6));
        engine.release();
    }

    @Test
    public void rangeMarksAreSavedAndLoaded() throws Exception {
        PlaybackEngine engine = SongReaderTest.load(new RecordingCanvas(), in -> in);
        engine.setStateMode(0);
        engine.pause(); // marks are set while stopped or paused
        engine.seekFrame(0);
        // seekFrame sets the range start and seekFrames the end, as the next asserts check: start
        // 0, end 1.
        engine.seekFrames(1);
        LineLayout track = engine.getTrack(0);
        assertEquals(0, track.getStart());
        assertEquals(1, track.getEnd());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        engine.saveState(new DataOutputStream(saved));

        PlaybackEngine again = SongReaderTest.load(new RecordingCanvas(), in -> in);
        again.setStateMode(0);
        // The second engine is loaded from the same song, so the restored marks refer to the same
        // bars.
        again.restoreState(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())));
        assertEquals(0, again.getTrack(0).getStart());
        assertEquals(1, again.getTrack(0).getEnd());
        // the range plays bars 0..1, then the loop marker, Defaults.defaultCount times
        assertTrue(again.getTrack(0).hasRange());
    }
}
