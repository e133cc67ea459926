package gogo.gogomusic.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;
import app.device.link.DeviceConnector;
import com.jalrevex.ring.R;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;
import java.io.File;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import standin.ExternalScorer;
import standin.KeyHost;
import lib.app.ring.school.state.SourceConfig;

/** Practice runs graded by the device: the external scorer (8301) and the key host (8383). */
@RunWith(RobolectricTestRunner.class)
public class ExternalScoringTest {
	static final String HOST = "127.0.0.84"; // this machine, away from the other tests' 127.0.0.1

	@After
	public void tearDown() {
		AppConfig.syncMode = false;
		AppConfig.externalMode = false;
		BaseScoreView.inputLocked = false;
	}

	static ActivityPlayForm openDemo() throws InterruptedException {
		AppGlobals.getScaleDir(RuntimeEnvironment.getApplication());
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		gogo.gogomusic.common.AppConfig.getInstance(RuntimeEnvironment.getApplication()).isRobotGuide = false;
		ActivityPlayForm form = Robolectric.buildActivity(ActivityPlayForm.class).setup().get();
		for (int i = 0; i < 300 && (form.player.player == null || form.player.player.getRenderer() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		form.player.player.setFrameRate(240);
		// the accompaniment plays through the media player
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		return form;
	}

	static void playToTheEnd(ActivityPlayForm form) throws InterruptedException {
		for (int i = 0; i < 2000 && !form.player.player.isActive(); i++) Thread.sleep(50);
		// the score has run out: the screen's surface reports the end (Robolectric draws no frames)
		form.player.onPlayFinished();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForBar(PlaybackEngine engine, int bar) throws InterruptedException {
		for (int i = 0; i < 1500 && engine.getRenderer().getCurrentIndex() < bar; i++) Thread.sleep(20);
	}

	/** The grades of the first bars' notes: 0 none, 1 wrong, 2 good, 3 perfect. */
	static String grades(PlaybackEngine engine, int bars) {
		StringBuilder grades = new StringBuilder();
		for (int b = 0; b < bars; b++) {
			for (NoteEvent note : engine.getTrack(0).getItem(engine.getTrack(0).activeOrder().get(b)).getGroup(b))
				grades.append(grades.length() == 0 ? "" : " ").append(note.type);
		}
		return grades.toString();
	}

	@Test
	public void externalScorerGradesTheRun() throws Exception {
		ExternalScorer scorer = new ExternalScorer(HOST);
		try {
			AppConfig.syncMode = true;
			AppConfig.instrumentKey = HOST; // the scorer's address setting
			ActivityPlayForm form = openDemo();
			PlaybackEngine engine = form.player.player;
			scorer.play(0, new int[] { 3, 3, 2, 1 });
			form.player.startScore(0, true);
			// the scorer follows the piece bar by bar
			waitForBar(engine, 1);
			scorer.play(1, new int[] { 1, 1, 3 }, new int[] { 2 });
			waitForBar(engine, 2);
			scorer.play(2); // the results of bar 1 are fetched once the scorer moves on
			waitForBar(engine, 3);
			scorer.finish();
			playToTheEnd(form);
			assertEquals("3 3 2 1 1 1 3 0", grades(engine, 2));
			Dialog result = ShadowDialog.getLatestDialog();
			assertEquals("4", ((TextView) result.findViewById(R.id.scoreTextViewRight)).getText().toString());
			assertEquals("3", ((TextView) result.findViewById(R.id.scoreTextViewError)).getText().toString());
			// perfect weighs twice good: (1 + 2 * 3) * 100 / (7 + 3)
			assertTrue(((TextView) result.findViewById(R.id.scoreTextViewPercentScore)).getText().toString().contains(" 70 "));
		} finally {
			scorer.close();
		}
	}

	@Test
	public void keysFromTheKeyHostAreScored() throws Exception {
		KeyHost host = new KeyHost(HOST);
		try {
			AppConfig.externalMode = true;
			DeviceConnector.saveLocalHost(HOST); // the device's address, as the shell keeps it
			ActivityPlayForm form = openDemo();
			form.player.sourceConfig = new SourceConfig(); // the link's accompaniment source (nothing sets it yet)
			form.player.startScore(0, true);
			for (int i = 0; i < 500 && host.started == null; i++) Thread.sleep(20);
			assertEquals("MIDI_START IN", host.started);
			for (int note : new int[] { 60, 62, 64 }) host.key(note, 90); // keys 39, 41 and 43 held down
			playToTheEnd(form);
			for (int i = 0; i < 500 && !host.ended; i++) Thread.sleep(20);
			assertTrue(host.ended);
			String[] graded = grades(form.player.player, 4).split(" ");
			// bar 1 opens with key 46, never pressed; bars 2 and 3 are keys 39, 41 and 43 (with 27 under 39)
			assertNotEquals("3", graded[4]);
			assertEquals("[3, 3, 3, 3, 3, 3]", Arrays.toString(Arrays.copyOfRange(graded, 8, 14)));
		} finally {
			host.close();
		}
	}
}
