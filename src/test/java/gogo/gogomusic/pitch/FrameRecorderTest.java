/*
 * Checks that FrameRecorder saves a take in a form MidiDataReader loads back. Each test records
 * values, saves to a temporary file, loads it through the reader, and compares the first window's
 * toString with the expected note list.
 */
package gogo.gogomusic.pitch;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

import gogo.gogomusic.playback.MidiDataReader;

public class FrameRecorderTest {
    @Test
    public void savedFramesReadBackAsTheScoresNoteData() throws Exception {
        FrameRecorder recorder = new FrameRecorder();
        // This 99 is recorded before begin, so it must not appear in the saved take.
        recorder.record(99);
        recorder.begin(); // a new take drops the old frames
        recorder.record(39);
        recorder.record(40);
        assertEquals("[39, 40]", readBack(recorder));
    }

    @Test
    public void aTakeWithNoFramesReadsBackAsAnEmptyWindow() throws Exception {
        FrameRecorder recorder = new FrameRecorder();
        recorder.begin();
        assertEquals("[]", readBack(recorder));
    }

    /** Saves the take, loads it into MidiDataReader and gives its first window. */
    private static String readBack(FrameRecorder recorder) throws Exception {
        File file = File.createTempFile("test", ".ssxv");
        recorder.save(file.getPath());
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        MidiDataReader.load(in);
        in.close();
        // Rewinds the reader after loading so nextWindow returns the first window.
        MidiDataReader.reset();
        String window = MidiDataReader.nextWindow().toString();
        file.delete();
        return window;
    }
}
