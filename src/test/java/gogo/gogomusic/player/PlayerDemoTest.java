package gogo.gogomusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.pitch.PlayScene;
import gogo.gogomusic.robot.RobotGuide;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The demo build opens the bundled score in the player, scrolling view first. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDemoTest {

	/** The guide's timer outlives the screen and would post its ticks into the next test. */
	@After
	public void stopGuide() {
		RobotGuide.stopGuide();
	}

	/**
	 * Collects what ends a thread, but for a guide's timer: a screen left by an earlier test may
	 * start its guide late, and a guide it replaced, still ticking, ends on the guide cleared since.
	 */
	static Thread.UncaughtExceptionHandler collectInto(Vector<Throwable> thrown) {
		return (t, e) -> {
			for (StackTraceElement frame : e.getStackTrace())
				if (frame.getClassName().startsWith(RobotGuide.class.getPackage().getName())) return;
			thrown.add(e);
		};
	}

	@Test
	public void demoScoreLoadsInTheScrollingView() throws Exception {
		// the shell points the program at its own folder before the player opens
		AppGlobals.getScaleDir(RuntimeEnvironment.getApplication());
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		ActivityPlayForm form = Robolectric.buildActivity(ActivityPlayForm.class).setup().get();
		for (int i = 0; i < 400 && (form.player.player == null || form.player.player.getRenderer() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(form.isFinishing());
		assertNotNull(form.player.player);
		assertEquals("Demo", form.titleView.getText().toString());
		assertTrue(form.portraitMode);
		assertTrue(form.player.player.getRenderer() instanceof PlayScene);
		assertFalse(form.loadError);
	}

	@Test
	public void playAdvancesAgainAfterAStop() throws Exception {
		ActivityPlayForm form = ExternalScoringTest.openDemo();
		BaseScoreView view = form.player.player.getRenderer();
		Vector<Throwable> thrown = new Vector<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(collectInto(thrown));
		try {
			form.player.playDemo(0);
			for (int i = 0; i < 500 && view.getCurrentIndex() < 1; i++) Thread.sleep(20);
			form.player.stop(true);
			shadowOf(Looper.getMainLooper()).idle();
			// a page (a beat at least) goes by after the stop, or the engine's timer dies on it
			float stoppedAt = view.getLineSpacing();
			int page = form.player.player.getTrack(0).getItem(0).getImageA().getWidth();
			for (int i = 0; i < 500 && thrown.isEmpty() && view.getLineSpacing() > stoppedAt - page; i++) Thread.sleep(20);
			form.player.playDemo(0);
			float startedAt = view.getLineSpacing();
			for (int i = 0; i < 250 && view.getLineSpacing() >= startedAt; i++) Thread.sleep(20);
			assertTrue(view.getLineSpacing() < startedAt);
			form.player.player.pause();
			assertEquals("[]", thrown.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
			BaseScoreView.inputLocked = false;
		}
	}

	@Test
	public void draggingTheProgressBarKeepsTheSavedSpeed() throws Exception {
		ActivityPlayForm form = ExternalScoringTest.openDemo();
		// a score kept in storage, where its index file can be written
		form.player.songPath = new File(AppGlobals.getRootPath(), "song.ss").getPath();
		ScoreIndexFile index = new ScoreIndexFile(form.player.songPath, form);
		index.extra = 120;
		index.save();
		form.seekBarListener.onStartTrackingTouch(form.playSeekBar);
		form.playSeekBar.setProgress(50);
		form.seekBarListener.onStopTrackingTouch(form.playSeekBar);
		assertEquals(120, new ScoreIndexFile(form.player.songPath, form).extra);
	}
}
