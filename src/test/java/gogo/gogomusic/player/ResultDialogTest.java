package gogo.gogomusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrevex.ring.R;

import app.device.link.SharedState;
import app.usb.UsbMidi;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.robot.RobotGuide;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScoreServer;

/**
 * The result of a scoring run: shown in the result dialog, kept as a practice record and a best
 * run in the score's index, coins earned, fireworks from 90, uploaded to the score server
 * (ScoreUploadTask), which keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultDialogTest {

	@After
	public void tearDown() {
		// the guide's timer outlives the screen and would post its ticks into the next test
		RobotGuide.stopGuide();
		ScoreServer.stop();
	}

	@Test
	public void runResultIsShownAndKept() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		Context context = RuntimeEnvironment.getApplication();
		AppGlobals.getScaleDir(context);
		File root = new File(AppGlobals.getRootPath());
		new File(root, "history").mkdirs();
		File song = new File(root, "song.ss");
		song.createNewFile();
		SharedState.enabled = false;
		// the serial the main menu loads at its start
		SmartEncrypt.initEncrypt(context);
		ActivityPlayForm form = Robolectric.buildActivity(ActivityPlayForm.class).setup().get();
		for (int i = 0; i < 400 && (form.player.player == null || form.player.player.getRenderer() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		long coinsBefore = AppGlobals.getHandle(context).getValue(8);

		ScoreDialog result = new ScoreDialog(form, song.getPath(), 10, null, form.player);
		result.show();
		result.setCount(12, 40, 3, 2);
		result.setScore(95);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(((TextView) result.findViewById(R.id.scoreTextViewPercentScore)).getText().toString().contains("95"));
		assertEquals("40", ((TextView) result.findViewById(R.id.scoreTextViewRight)).getText().toString());
		assertTrue(((ViewGroup) result.findViewById(R.id.cLayout)).getChildCount() > 0);
		ScoreIndexFile index = new ScoreIndexFile(song.getPath(), context);
		assertEquals(1, index.getEntries().size());
		assertEquals(95, index.getLastPlayed().startBar);
		assertEquals(12, index.getLastPlayed().endBar);
		assertEquals(coinsBefore + 12, AppGlobals.getHandle(context).getValue(8));
		for (int i = 0; i < 250 && server.results.isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, server.results.size());
		ScoreServer.Result kept = server.results.get(0);
		assertEquals(95, kept.score);
		assertEquals(12, kept.coins);
		assertEquals(40, kept.right);
		// the score the player holds, as its folder and its name
		assertTrue(form.player.songPath.endsWith("/" + kept.songType + "/" + kept.song + ".ss"));
	}

	@Test
	public void replayedRunFillsItsOwnResultDialog() throws Exception {
		UsbMidi.usbConnection = UsbPracticeTest.KEYBOARD; // its checker counts the run at once
		try {
			ActivityPlayForm form = UsbPracticeTest.openDemo();
			form.player.songPath = new File(AppGlobals.getRootPath(), "replayed.ss").getPath(); // kept on storage as a full build keeps it
			form.player.player.setFrameRate(240);
			form.player.startScore(0, true);
			UsbPracticeTest.playToTheEnd(form);
			// the result is in, the dialog's buttons let the user go on
			ScoreDialog first = UsbPracticeTest.resultDialog();
			assertTrue(first.replayButton.isEnabled());
			// the replay button, touched and let go
			first.replayButton.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
			shadowOf(Looper.getMainLooper()).idle();
			UsbPracticeTest.playToTheEnd(form);
			ScoreDialog second = UsbPracticeTest.resultDialog();
			assertNotSame(first, second);
			assertTrue(second.isShowing());
			assertTrue(second.replayButton.isEnabled());
			assertTrue(((TextView) second.findViewById(R.id.scoreTextViewPercentScore)).getText().toString().contains("分"));
			assertEquals(2, new ScoreIndexFile(form.player.songPath, form).getEntries().size());
		} finally {
			UsbPracticeTest.stopUsbReader();
			UsbMidi.usbConnection = null;
			BaseScoreView.inputLocked = false;
		}
	}
}
