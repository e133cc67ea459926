/*
 * Robolectric tests of the score views on the test song. The first test draws it in scrolling mode
 * (PlayScene) and paged mode (ReelController), then checks bar positions and that a touch on the
 * icon bar sends a command. Other tests drag past the end, and draw the keyboard hint with a bare
 * ScoreRenderer on the recording canvas. The last test checks that reloading a cut-short mark
 * cache drops the previous score's marks. BaseScoreView keeps its glyphs, current index and cache
 * file in static fields, so the last test restores the cache in a finally block.
 */
package gogo.gogomusic.pitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import gogo.gogomusic.pets.android.ImageFrame;

@RunWith(RobolectricTestRunner.class)
public class ScoreViewTest {
    /**
     * Encodes a blank 40x40 ARGB bitmap as PNG and wraps it in an ImageFrame, giving a glyph with
     * real image bytes.
     */
    static Box icon() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ImageFrame box = new ImageFrame();
        box.setImage(png.toByteArray());
        return box;
    }

    @Test
    public void laysOutAndDrawsInBothViewModesWithTheCommandBar() throws Exception {
        RecordingCanvas canvas = new RecordingCanvas();
        PlaybackEngine engine = SongReaderTest.load(canvas, in -> in);
        // Every slot of the 18 glyphs gets the same blank icon; only their presence matters for
        // drawing.
        Box[] glyphs = new Box[18];
        for (int i = 0; i < glyphs.length; i++) glyphs[i] = icon();
        BaseScoreView.initGlyphs(glyphs, null);

        engine.setStateMode(0); // scrolling
        // The asserts below rely on suspend to lay out and draw with the current view mode.
        engine.suspend();
        assertTrue(engine.getRenderer() instanceof PlayScene);
        assertTrue(canvas.calls.contains("bitmap") && canvas.calls.contains("fill"));

        canvas.calls.clear();
        engine.setStateMode(1); // paged: both bars on the first line, after the clef margin
        engine.suspend();
        assertTrue(engine.getRenderer() instanceof ReelController);
        Vector<Cell> cells = engine.getTrack(0).getCells();
        assertEquals(2, cells.size());
        assertEquals(0, cells.get(1).line);
        // The two bars sit 200 px apart on the first line: x 100 and x 300.
        assertEquals(Arrays.asList(100, 300), Arrays.asList(cells.get(0).x, cells.get(1).x));
        assertTrue(canvas.calls.contains("bitmap"));

        // a touch on the icon bar sends that icon's command to the player screen
        engine.moveCursor(640, 10); // the bar is centred at the top
        engine.moveCursor(640, 300); // below the bar: no command
        assertEquals(1, canvas.commands.size());
    }

    @Test
    public void draggingPastTheEndMakesTheLastBarCurrent() throws Exception {
        PlaybackEngine engine = SongReaderTest.load(new RecordingCanvas(), in -> in);
        engine.setStateMode(0);
        engine.suspend();
        engine.dragStart(-100000, 0); // far past the end: the score stops at the last bar
        // Index 1 is the second and last of the song's two bars.
        assertEquals(1, BaseScoreView.currentIndex);
        engine.release();
    }

    @Test
    public void keyboardHintLightsTheKeysOfTheNotesUnderTheCursor() {
        RecordingCanvas canvas = new RecordingCanvas();
        ScoreRenderer keyboard = new ScoreRenderer();
        keyboard.attach(canvas, null);
        NoteEvent left = new NoteEvent();
        left.targetPitch = 39; // middle C
        left.state = 1;
        keyboard.showNotes(new Vector<NoteEvent>(Arrays.asList(left)));
        // Without an origin nothing is drawn, so the call log stays empty.
        keyboard.drawKeyboard(); // no origin yet
        assertTrue(canvas.calls.isEmpty());
        keyboard.setOrigin(0, 740);
        keyboard.drawKeyboard();
        // One fill more than the 88 keys, and only the held key gets the highlight colour.
        assertEquals(1 + 88, canvas.calls.stream().filter(c -> c.equals("fill")).count());
        assertEquals(1, canvas.calls.stream().filter(c -> c.equals("color fc9d9b")).count());
        // Pitch 39 counted from A0 is middle C: A0 and B0 plus three full octaves of 7 white keys
        // give 2 + 21 = 23 white keys before it.
        int at = canvas.calls.indexOf("color fc9d9b"); // the 24th white key: 23 drawn before it
        assertEquals(23, canvas.calls.subList(0, at).stream().filter(c -> c.equals("color ffffff")).count());
    }

    /**
     * DataOutputStream writes each int as four big-endian bytes, the layout the cache reads back.
     */
    static void writeInts(File file, int... values) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            for (int v : values) out.writeInt(v);
        }
    }

    @Test
    public void aCutShortMarkCacheBringsBackNoMarksOfTheScoreBefore() throws Exception {
        File cache = File.createTempFile("marks", ".cache");
        BaseScoreView.setCacheFile(cache);
        try {
            // The first int is the point count, followed by the points: four points 7, 8, 9 and
            // 10.
            writeInts(cache, 4, 7, 8, 9, 10); // the score before: four points
            BaseScoreView.loadHistory();
            writeInts(cache, 4, 11); // this score's cache was cut short after its first point
            BaseScoreView.loadHistory();
            // saveHistory writes the marks now held; at most one may remain and none from the
            // earlier score.
            new PlayScene().saveHistory();
            try (DataInputStream in = new DataInputStream(new FileInputStream(cache))) {
                int count = in.readInt();
                assertTrue(count <= 1);
                for (int i = 0; i < count; i++) assertFalse(Arrays.asList(8, 9, 10).contains(in.readInt()));
            }
        } finally {
            // Writes an empty cache and reloads it so the static marks do not carry into other
            // tests.
            writeInts(cache, 0);
            BaseScoreView.loadHistory();
            BaseScoreView.setCacheFile(null);
            cache.delete();
        }
    }
}
