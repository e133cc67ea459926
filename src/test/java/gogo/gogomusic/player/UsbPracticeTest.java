package gogo.gogomusic.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;
import app.midi.driver.NativeMidiPort;
import app.midi.io.MidiFileReader;
import app.midi.model.MidiSequence;
import app.midi.model.MidiTrack;
import app.midi.model.TrackEvent;
import app.usb.UsbMidi;
import com.jalrevex.ring.R;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.filebrowser.RecordInfo;
import java.io.ByteArrayInputStream;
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
	public static final ConcurrentLinkedQueue<byte[]> keys = new ConcurrentLinkedQueue<>();
	/** What the keyboard was sent, with the time it came. */
	static final Vector<String> sounded = new Vector<>();

	public static final NativeMidiPort KEYBOARD = new NativeMidiPort() {
		public void open() { }
		public void write(byte[] data) {
			sounded.add(Integer.toHexString(data[1] & 0xff) + " " + data[2] + " " + data[3] + " " + System.currentTimeMillis());
		}
		public int read(byte[] buffer) {
			byte[] key = keys.poll();
			if (key == null) return 0;
			System.arraycopy(key, 0, buffer, 0, key.length);
			return key.length;
		}
		public void claimUsbInterface() { }
	};

	/** Stops the USB reader and waits for its end, so that it reads nothing the next test changes. */
	public static void stopUsbReader() throws InterruptedException {
		UsbMidi.clearReceivers();
		for (int i = 0; i < 500 && !UsbMidi.isReady(); i++) Thread.sleep(10);
	}

	@After
	public void tearDown() throws InterruptedException {
		stopUsbReader();
		UsbMidi.usbConnection = null;
		keys.clear();
		// the surface's last frame would unlock the score (Robolectric draws none)
		BaseScoreView.inputLocked = false;
	}

	static ActivityPlayForm openDemo() throws InterruptedException {
		return openPlayer(null);
	}

	/** The player started by an intent (null: as the host starts it), once its score is shown. */
	public static ActivityPlayForm openPlayer(Intent started) throws InterruptedException {
		AppGlobals.getScaleDir(RuntimeEnvironment.getApplication());
		// the helper's guide has been seen (the play screen's layout holds no robot)
		gogo.gogomusic.common.AppConfig.getInstance(RuntimeEnvironment.getApplication()).isRobotGuide = false;
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		ActivityPlayForm form = Robolectric.buildActivity(ActivityPlayForm.class, started).setup().get();
		for (int i = 0; i < 300 && (form.player.player == null || form.player.player.getRenderer() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return form;
	}

	public static void playToTheEnd(ActivityPlayForm form) throws InterruptedException {
		for (int i = 0; i < 2000 && !form.player.player.isActive(); i++) Thread.sleep(50);
		// the score has run out: the screen's surface reports the end (Robolectric draws no frames)
		form.player.onPlayFinished();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The result dialog once the run's result is in it: the checker may finish counting after the end is reported. */
	public static ScoreDialog resultDialog() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof ScoreDialog && ((ScoreDialog) dialog).replayButton.isEnabled()) break;
			Thread.sleep(20);
		}
		return (ScoreDialog) ShadowDialog.getLatestDialog();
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
		playToTheEnd(form);

		int[] grades = new int[4];
		Vector<Integer> order = engine.getTrack(0).activeOrder();
		for (int bar = 0; bar < order.size(); bar++) {
			for (NoteEvent note : engine.getTrack(0).getItem(order.get(bar)).getGroup(bar)) {
				// held keys are right; keys never pressed are never graded high
				if (note.type == 0) continue; // not reached by the grading (the first beat may not be)
				if (note.targetPitch == 41 || note.targetPitch == 43) assertEquals(3, note.type);
				if (note.targetPitch == 44 || note.targetPitch == 46) assertTrue(note.type < 3);
				grades[note.type]++;
			}
		}
		assertTrue(grades[1] >= 1 && grades[3] >= 8);
		Dialog result = resultDialog();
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
		for (int i = 0; i < 1000 && (UsbMidi.getReceivers() == null || UsbMidi.getReceivers().stream().noneMatch(r -> r instanceof MidiRecorder)); i++) Thread.sleep(20);
		Thread.sleep(300); // the take starts a sixth of the lead-in later
		keys.add(new byte[] { 9, (byte) 0x90, 60, 90 });
		Thread.sleep(200);
		keys.add(new byte[] { 8, (byte) 0x80, 60, 0 });
		playToTheEnd(form);
		form.player.stopSources(false);

		File take = new File(form.player.currentFile);
		assertTrue(take.getName(), take.getName().endsWith(".midi"));
		assertEquals(form.player.songPath, RecordInfo.load(take.getPath() + "i", null).getTitle());
		MidiSequence read = MidiFileReader.read(new FileInputStream(take));
		assertEquals(960, read.getResolution());
		MidiTrack played = read.getTrack(1);
		// after the seed at tick 0: the key on channel 1, its release 200 ms (384 ticks, give or take the
		// keyboard thread's polling) and 40 ticks later, the end
		assertEquals(4, played.getEventCount());
		byte[] on = played.getEvent(1).getMessage().getData(), off = played.getEvent(2).getMessage().getData();
		assertArrayEquals(new byte[] { (byte) 0x91, 60, 90 }, on);
		assertArrayEquals(new byte[] { (byte) 0x81, 60, 0 }, off);
		long held = played.getEvent(2).getTick() - played.getEvent(1).getTick();
		assertTrue("" + held, held >= 400 && held < 700);
	}

	@Test
	public void demoPlaysOnTheKeyboardByTick() throws Exception {
		UsbMidi.usbConnection = KEYBOARD;
		ActivityPlayForm form = openDemo();
		AudioManager audio = (AudioManager) form.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
		PlaybackEngine engine = form.player.player;
		engine.setFrameRate(240);
		sounded.clear();
		form.player.playDemo(0);
		playToTheEnd(form);

		// the score's MIDI: its notes in time order, and its tempo (meta 0x51, microseconds a beat)
		MidiSequence midi = MidiFileReader.read(new ByteArrayInputStream(engine.getTrackBytes(false)));
		Vector<TrackEvent> notes = new Vector<>();
		double msPerTick = 0;
		for (int t = 0; t < midi.getTrackCount(); t++) {
			for (int e = 0; e < midi.getTrack(t).getEventCount(); e++) {
				TrackEvent event = midi.getTrack(t).getEvent(e);
				byte[] data = event.getMessage().getData();
				if (event.getMessage().getStatus() == 0x51 && msPerTick == 0)
					msPerTick = (((data[0] & 0xff) << 16) | ((data[1] & 0xff) << 8) | (data[2] & 0xff)) / 1000.0 / midi.getResolution();
				if (data.length == 3 && (data[0] & 0xf0) == 0x90 && data[2] > 0) notes.add(event);
			}
		}
		notes.sort((x, y) -> Long.compare(x.getTick(), y.getTick()));
		Vector<String[]> ons = new Vector<>();
		for (String s : sounded) if (s.startsWith("90 ")) ons.add(s.split(" "));
		assertEquals(notes.size(), ons.size());
		int percent = form.player.getVolumePercent();
		for (int i = 0; i < notes.size(); i++) {
			byte[] data = notes.get(i).getMessage().getData();
			assertEquals("" + i, data[1] + " " + Math.min(127, data[2] * percent / 70), ons.get(i)[1] + " " + ons.get(i)[2]);
		}
		long apart = Long.parseLong(ons.get(1)[3]) - Long.parseLong(ons.get(0)[3]);
		double due = (notes.get(1).getTick() - notes.get(0).getTick()) * msPerTick;
		assertEquals(due, apart, 60);
		// stopped at the end: all notes off
		assertTrue(sounded.lastElement(), sounded.lastElement().startsWith("b0 120 0 "));
	}
}
