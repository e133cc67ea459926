package app.violin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.midi.driver.MidiMessage;
import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.LineLayout;
import gogo.gogomusic.pitch.NoteEvent;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.player.ActivityPlayForm;
import java.io.File;
import java.util.Vector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Violin grading: a note heard on pitch and steadily is perfect; a note never heard on pitch is wrong. */
@RunWith(RobolectricTestRunner.class)
public class ViolinGradingTest {

	@After
	public void tearDown() {
		gogo.gogomusic.pitch.AppConfig.violinEnabled = false;
	}

	/** The pitch heard through the whole of the note, frame by frame as the engine hands them on. */
	private static void play(ViolinChecker checker, PlaybackEngine engine, NoteEvent note, int heard) {
		checker.reset();
		MidiMessage pitch = new MidiMessage();
		pitch.setStatus(144);
		pitch.setData1(heard + 21);
		pitch.setData2(100);
		checker.send(pitch, 0);
		for (float time = note.getStart() - 48; time < note.getStart() + note.length + 8; time++)
			checker.onFrame(time, 0, engine);
	}

	@Test
	public void notesAreGradedByOffsetAndStability() throws Exception {
		AppGlobals.getScaleDir(RuntimeEnvironment.getApplication());
		AppConfig.getInstance(RuntimeEnvironment.getApplication()).isRobotGuide = false;
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		ActivityPlayForm form = Robolectric.buildActivity(ActivityPlayForm.class).setup().get();
		for (int i = 0; i < 300 && (form.player.player == null || form.player.player.getRenderer() == null); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		PlaybackEngine engine = form.player.player;
		gogo.gogomusic.pitch.AppConfig.violinEnabled = true;
		ViolinChecker checker = new ViolinChecker(form.player);
		checker.setEnabled(true);
		checker.onFrame(-1000, 0, engine); // the first bar's notes are built
		Vector<NoteEvent> notes = new Vector<>();
		for (LineLayout track : engine.getTracks())
			notes.addAll(track.getItem(track.activeOrder().get(0)).getGroup(0));
		NoteEvent note = notes.stream().filter(n -> n.targetPitch >= 0).findFirst().get();

		play(checker, engine, note, note.targetPitch);
		assertEquals(3, note.type);

		for (NoteEvent n : notes) n.reset();
		play(checker, engine, note, 80); // far above every note of the demo
		assertEquals(1, note.type & 0xf);
	}
}
