/*
 * Loads the test.ss resource into a PlaybackEngine with a RecordingCanvas and checks the parsed
 * header, track items, note fields, tempo and generated MIDI bytes. Its load helper is shared by
 * the other tests in this package.
 */
package gogo.gogomusic.pitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongReaderTest {
    /**
     * The engine gets 14 null resources. The StreamSource lets a test wrap or count the stream the
     * song's MIDI is read through.
     */
    static PlaybackEngine load(RecordingCanvas canvas, StreamSource source) throws IOException {
        PlaybackEngine engine = new PlaybackEngine(canvas, new Object[14]);
        DataInputStream in = new DataInputStream(SongReaderTest.class.getResourceAsStream("test.ss"));
        engine.loadFromStreams(in, null, source);
        return engine;
    }

    @Test
    public void readsHeaderTracksNotesAndMidiThroughTheSource() throws IOException {
        final int[] wrapped = {0};
        PlaybackEngine engine = load(new RecordingCanvas(), in -> { wrapped[0]++; return in; });
        // The source is applied exactly once per load.
        assertEquals(1, wrapped[0]);
        assertEquals("Test Song", engine.getTitle());
        assertEquals("Tester", engine.getArtist());
        assertEquals(0x05000000, engine.getIndex());
        assertEquals(1, engine.getTrackCount());
        Vector<PageCache> items = engine.getTrack(0).getItems();
        assertEquals(3, items.size()); // two bars and the loop marker appended after them
        assertTrue(items.elementAt(2) instanceof LoopMarker);
        NoteEvent second = items.elementAt(0).getNotes().elementAt(1);
        assertEquals(16, second.start);
        assertEquals(70, second.offset);
        assertEquals(16, second.length);
        assertEquals(41, second.targetPitch);
        assertEquals(1, items.elementAt(1).getNotes().elementAt(1).state); // left hand
        // getLength reports the first bar's tempo, 120.
        assertEquals(120, engine.getLength()); // the first bar's tempo
        byte[] midi = engine.getDataBytes();
        // The generated data starts with the MThd chunk id of a standard MIDI file.
        assertArrayEquals("MThd".getBytes(), java.util.Arrays.copyOf(midi, 4));
    }
}
