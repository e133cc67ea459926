package gogo.gogomusic.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import app.midi.driver.NativeMidiPort;
import app.midi.io.MidiFileReader;
import app.midi.model.MidiSequence;
import app.midi.model.MidiTrack;
import app.usb.UsbMidi;
import com.jalrevex.ring.R;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.filebrowser.RecordInfo;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Practice runs on the demo score played on a USB keyboard: scored, and recorded. */
@RunWith(RobolectricTestRunner.class)
public class UsbPracticeTest {
	/** The keyboard at the end of the USB port: 4-byte USB-MIDI packets as the keys go down. */
	static final ConcurrentLinkedQueue<byte[]> keys = new ConcurrentLinkedQueue<>();

	static final NativeMidiPort KEYBOARD = new NativeMidiPort() {
		public void open() { }
		public void write(byte[] data) { }
		public int read(byte[] buffer) {
			byte[] key = keys.poll();
			if (key == null) return 0;
			System.arraycopy(key, 0, buffer, 0, key.length);
			return key.length;
		}
		public void claimUsbInterface() { }
	};

	@After
	public void tearDown() {
		UsbMidi.clearReceivers();
		UsbMidi.usbConnection = null;
		// the surface's last frame would unlock the score (Robolectric draws none)
		BaseScoreView.inputLocked = false;
	}

	static ActivityPlayForm openDemo() throws InterruptedException {
		AppGlobals.getScaleDir(RuntimeEnvironment.getApplication());
		// the helper's guide has been seen (the play screen's layout holds no robot)
		gogo.gogomusic.common.AppConfig.getInstance(RuntimeEnvironment.getApplication()).isRobotGuide = false;
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		ActivityPlayForm form = Robolectric.buildActivity(ActivityPlayForm.class).setup().get();
		for (int i = 0; i < 60 && (form.player.player == null || form.player.player.getRenderer() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return form;
	}

	@Test
	public void usbKeysAreScoredAgainstTheScore() throws Exception {
		UsbMidi.usbConnection = KEYBOARD;
		ActivityPlayForm form = openDemo();
		// the demo's notes are keys 27, 39, 41, 43, 44 and 46 from A0; 39, 41 and 43 are held down
		for (int note : new int[] { 60, 62, 64 }) keys.add(new byte[] { 9, (byte) 0x90, (byte) note, 90 });
		PlaybackEngine engine = form.player.player;
		engine.setFrameRate(240);
		form.player.startScore(0, true);
		for (int i = 0; i < 400 && !engine.isActive(); i++) Thread.sleep(50);
		// the score has run out: the screen's surface reports the end (Robolectric draws no frames)
		form.player.onPlayFinished();
		shadowOf(Looper.getMainLooper()).idle();

		int[] grades = new int[4];
		Vector<Integer> order = engine.getTrack(0).activeOrder();
		for (int bar = 0; bar < order.size(); bar++) {
			for (NoteEvent note : engine.getTrack(0).getItem(order.get(bar)).getGroup(bar)) {
				// held keys are right; keys never pressed are never graded high
				if (note.targetPitch == 41 || note.targetPitch == 43) assertEquals(3, note.type);
				if (note.targetPitch == 44 || note.targetPitch == 46) assertTrue(note.type < 3);
				grades[note.type]++;
			}
		}
		assertTrue(grades[1] >= 2);
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals(String.valueOf(grades[2] + grades[3]), ((TextView) result.findViewById(R.id.scoreTextViewRight)).getText().toString());
		assertEquals(String.valueOf(grades[1]), ((TextView) result.findViewById(R.id.scoreTextViewError)).getText().toString());
		int weighted = grades[2] + 2 * grades[3];
		String percent = ((TextView) result.findViewById(R.id.scoreTextViewPercentScore)).getText().toString();
		assertTrue(percent, percent.contains(" " + weighted * 100 / (weighted + grades[1]) + " "));
	}

	@Test
	public void keysPlayedAreRecordedToAMidiTake() throws Exception {
		UsbMidi.usbConnection = KEYBOARD;
		ActivityPlayForm form = openDemo();
		PlaybackEngine engine = form.player.player;
		engine.setFrameRate(240);
		form.player.settings.recordEnabled = true;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000); // room for takes
		form.player.startScore(0, true);
		// the recorder listens once the lead-in is over
		for (int i = 0; i < 200 && (UsbMidi.getReceivers() == null || UsbMidi.getReceivers().stream().noneMatch(r -> r instanceof MidiRecorder)); i++) Thread.sleep(20);
		Thread.sleep(300); // the take starts a sixth of the lead-in later
		keys.add(new byte[] { 9, (byte) 0x90, 60, 90 });
		Thread.sleep(200);
		keys.add(new byte[] { 8, (byte) 0x80, 60, 0 });
		for (int i = 0; i < 400 && !engine.isActive(); i++) Thread.sleep(50);
		form.player.stopSources(false);

		File take = new File(form.player.currentFile);
		assertTrue(take.getName(), take.getName().endsWith(".midi"));
		assertEquals(form.player.songPath, RecordInfo.load(take.getPath() + "i", null).getTitle());
		MidiSequence read = MidiFileReader.read(new FileInputStream(take));
		assertEquals(960, read.getResolution());
		MidiTrack played = read.getTrack(1);
		// after the seed at tick 0: the key on channel 1, its release 200 ms (384 ticks) and 40 ticks later, the end
		assertEquals(4, played.getEventCount());
		byte[] on = played.getEvent(1).getMessage().getData(), off = played.getEvent(2).getMessage().getData();
		assertArrayEquals(new byte[] { (byte) 0x91, 60, 90 }, on);
		assertArrayEquals(new byte[] { (byte) 0x81, 60, 0 }, off);
		long held = played.getEvent(2).getTick() - played.getEvent(1).getTick();
		assertTrue("" + held, held >= 424 && held < 700);
	}
}
