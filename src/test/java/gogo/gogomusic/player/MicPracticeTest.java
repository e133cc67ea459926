package gogo.gogomusic.player;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;
import app.usb.UsbMidi;
import com.jalrevex.ring.R;
import gogo.gogomusic.pitch.BaseScoreView;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Practice runs heard by the microphone. */
@RunWith(RobolectricTestRunner.class)
public class MicPracticeTest {
	@After
	public void tearDown() {
		BaseScoreView.inputLocked = false;
	}

	@Test
	public void micRunEndsInTheResultDialog() throws Exception {
		UsbMidi.usbConnection = null;
		ActivityPlayForm form = ExternalScoringTest.openDemo();
		form.player.settings.inputMode = 1; // scored by the microphone
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Vector<Throwable> thrown = new Vector<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		try {
			form.player.startScore(0, true);
			UsbPracticeTest.playToTheEnd(form);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", thrown.toString());
		Dialog result = ShadowDialog.getLatestDialog();
		assertTrue(result instanceof ScoreDialog);
		// SmartFFT's licence gate holds without a licensed key pair: no pitch is heard, the notes are missed
		int right = Integer.parseInt(((TextView) result.findViewById(R.id.scoreTextViewRight)).getText().toString());
		assertTrue(right < Integer.parseInt(((TextView) result.findViewById(R.id.scoreTextViewError)).getText().toString()));
	}
}
