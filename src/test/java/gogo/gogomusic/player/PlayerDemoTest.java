package gogo.gogomusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.PlayScene;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The demo build opens the bundled score in the player, scrolling view first. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDemoTest {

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
}
