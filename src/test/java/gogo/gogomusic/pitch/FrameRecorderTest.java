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
        recorder.record(99);
        recorder.begin(); // a new take drops the old frames
        recorder.record(39);
        recorder.record(40);
        File file = File.createTempFile("test", ".ssxv");
        recorder.save(file.getPath());

        DataInputStream in = new DataInputStream(new FileInputStream(file));
        MidiDataReader.load(in);
        in.close();
        MidiDataReader.reset();
        assertEquals("[39, 40]", MidiDataReader.nextWindow().toString());
        file.delete();
    }

    @Test
    public void aTakeWithNoFramesReadsBackAsAnEmptyWindow() throws Exception {
        FrameRecorder recorder = new FrameRecorder();
        recorder.begin();
        File file = File.createTempFile("test", ".ssxv");
        recorder.save(file.getPath());

        DataInputStream in = new DataInputStream(new FileInputStream(file));
        MidiDataReader.load(in);
        in.close();
        MidiDataReader.reset();
        assertEquals("[]", MidiDataReader.nextWindow().toString());
        file.delete();
    }
}
