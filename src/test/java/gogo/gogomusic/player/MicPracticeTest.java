/*
 * Runs the demo score with microphone scoring to its end, then checks that no thread died along
 * the way and that the result dialog holds the finished run.
 */
package gogo.gogomusic.player;

import static org.junit.Assert.*;

import android.widget.TextView;
import app.usb.UsbMidi;
import com.jalrevex.ring.R;
import gogo.gogomusic.pitch.BaseScoreView;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Practice runs heard by the microphone. */
@RunWith(RobolectricTestRunner.class)
public class MicPracticeTest {
	@After
	public void tearDown() {
		// A run locks score input, and Robolectric draws no final frame to unlock it, so the next
		// test would start locked.
		BaseScoreView.inputLocked = false;
	}

	@Test
	public void micRunEndsInTheResultDialog() throws Exception {
		// Cleared so that no keyboard left by another test scores the run.
		UsbMidi.usbConnection = null;
		ActivityPlayForm form = ExternalScoringTest.openDemo();
		form.player.settings.inputMode = 1; // scored by the microphone
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Vector<Throwable> thrown = new Vector<>();
		// Failures on the player's threads are collected here instead of being lost, and the old
		// handler is put back in finally.
		Thread.setDefaultUncaughtExceptionHandler(PlayerDemoTest.collectInto(thrown));
		try {
			form.player.startScore(0, true);
			UsbPracticeTest.playToTheEnd(form);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", thrown.toString());
		// the run's result is in the dialog; SmartFFT's licence gate holds, so no pitch was heard
		ScoreDialog result = UsbPracticeTest.resultDialog();
		assertTrue(result.replayButton.isEnabled());
		assertTrue(Integer.parseInt(((TextView) result.findViewById(R.id.scoreTextViewError)).getText().toString()) > 0);
	}
}
