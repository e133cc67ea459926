package gogo.gogomusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.device.link.SharedState;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.SmartEncrypt;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScoreServer;

/** A run's result, uploaded from the result dialog (ScoreUploadTask), is kept by the score server. */
@RunWith(RobolectricTestRunner.class)
public class ScoreUploadTest {

	@After
	public void tearDown() {
		ScoreServer.stop();
	}

	@Test
	public void resultOfARunIsUploadedAndKept() throws Exception {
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

		ScoreDialog result = new ScoreDialog(form, song.getPath(), 10, null, form.player);
		result.show();
		result.setCount(12, 40, 3, 2);
		result.setScore(88);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 250 && server.results.isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, server.results.size());
		ScoreServer.Result kept = server.results.get(0);
		assertEquals(88, kept.score);
		assertEquals(12, kept.coins);
		assertEquals(40, kept.right);
		// the score the player holds, as its folder and its name
		assertTrue(form.player.songPath.endsWith("/" + kept.songType + "/" + kept.song + ".ss"));
	}
}
