package gogo.gogomusic.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.pitch.LineLayout;
import gogo.gogomusic.pitch.PlaybackEngine;
import java.io.File;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Command 4: a bar range entered in the chapter dialog is kept in the score's flag file; command 5 plays it alone. */
@RunWith(RobolectricTestRunner.class)
public class BarRangeTest {
	@After
	public void tearDown() {
		BaseScoreView.inputLocked = false;
	}

	static ActivityPlayForm openScore(File song) throws InterruptedException {
		ActivityPlayForm form = ExternalScoringTest.openDemo();
		form.player.songPath = song.getPath(); // the demo's score, kept on storage as a full build keeps it
		return form;
	}

	@Test
	public void barRangeIsSavedAndPlayedAloneAfterReopening() throws Exception {
		AppGlobals.getScaleDir(org.robolectric.RuntimeEnvironment.getApplication());
		File song = new File(AppGlobals.getRootPath(), "cmds.ss");
		ActivityPlayForm form = openScore(song);
		form.player.playDemo(0);
		for (int i = 0; i < 500 && form.player.player.getRenderer().getCurrentIndex() < 1; i++) Thread.sleep(20);
		// bars 3 to 2, entered while the demo plays
		form.player.handleCommand(4);
		Dialog chapter = ShadowDialog.getLatestDialog();
		ViewGroup fields = (ViewGroup) ((ViewGroup) chapter.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) fields.getChildAt(0)).setText("3");
		((EditText) fields.getChildAt(1)).setText("2");
		fields.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(chapter.isShowing());
		assertEquals(8, new File(song.getParent(), "flag/cmds.ssfg").length());

		ActivityPlayForm again = openScore(song);
		PlaybackEngine engine = again.player.player;
		again.player.handleCommand(5);
		for (int i = 0; i < 500 && engine.isActive(); i++) Thread.sleep(20);
		assertFalse(engine.isActive());
		LineLayout track = engine.getTrack(0);
		TreeSet<Integer> played = new TreeSet<>(track.activeOrder());
		played.remove(track.getItems().size() - 1); // the mark between passes
		assertEquals("[1, 2]", played.toString());
		engine.pause(); // its passes would run on into the next test (the view's position is shared)
	}
}
