/*
 * Robolectric tests of the smart start. A note-on with velocity 0 counts as a key release and
 * leaves SmartStartListener not done. With a fake USB port plugged in and sync enabled, a started
 * song waits: the score does not scroll and no states arrive. A real key press on the last
 * registered MIDI sink then reports states 5 and 0 without the count-in between.
 */
package gogo.gogomusic.pitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.midi.driver.MidiDriver;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import app.midi.driver.NativeMidiPort;
import app.usb.UsbMidi;

@RunWith(RobolectricTestRunner.class)
public class SmartStartTest {
    @After
    public void unplug() {
        // The fake port is stored in a static field, so clearing it keeps it from reaching other
        // tests.
        UsbMidi.usbConnection = null;
    }

    @Test
    public void aKeyReleasedDoesNotStartTheSong() {
        SmartStartListener listener = new SmartStartListener(false);
        listener.start();
        MidiMessage release = new MidiMessage(); // keyboards send a release as note-on, velocity 0
        // Status 0x90 is note-on on channel 1; data1 is the note and data2 the velocity.
        release.setStatus(0x90);
        release.setData1(60);
        release.setData2(0);
        listener.send(release, -1);
        assertFalse(listener.isDone());
    }

    @Test
    public void theSongWaitsForTheFirstKeyPressed() throws Exception {
        // read returns 0 bytes, so no MIDI input arrives unless the test sends it.
        UsbMidi.usbConnection = new NativeMidiPort() { // a plugged keyboard that sends nothing by itself
            public void open() { }
            public void write(byte[] data) { }
            public int read(byte[] buffer) { return 0; }
            public void claimUsbInterface() { }
        };
        RecordingCanvas canvas = new RecordingCanvas();
        PlaybackEngine engine = SongReaderTest.load(canvas, in -> in);
        engine.setStateMode(0);
        // Sync makes the start wait for the first key pressed instead of counting in.
        engine.getController().setSyncEnabled(true);
        engine.startWithMode(new PlaybackEngineTest.RecordingListener(), 0);
        Thread.sleep(400);
        float waiting = engine.getRenderer().getLineSpacing();
        Thread.sleep(300);
        // A delta of 0 requires the exact same spacing: no scrolling while waiting.
        assertEquals(waiting, engine.getRenderer().getLineSpacing(), 0f);
        assertTrue(canvas.states.isEmpty());

        // The test takes the most recently registered sink as the keyboard's input.
        MidiSink keyboard = MidiDriver.getSinks().lastElement();
        MidiMessage key = new MidiMessage();
        key.setStatus(0x90);
        key.setData1(60);
        key.setData2(100);
        keyboard.send(key, -1);
        // Waits up to about 10 s for the first state.
        for (int i = 0; i < 200 && canvas.states.isEmpty(); i++) Thread.sleep(50);
        assertEquals(Arrays.asList(5, 0), canvas.states); // the lead-in is skipped
        Thread.sleep(300);
        assertTrue(engine.getRenderer().getLineSpacing() != waiting);
        engine.release();
    }
}
