package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import gogo.gogomusic.common.AppGlobals;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ForumServer;
import standin.ScoreServer;

/** Main menu start: the device check on the forum stand-in leads on to the resource update. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuDeviceCheckTest {

	@After
	public void stopServers() {
		ForumServer.stop();
		ScoreServer.stop();
	}

	@Test
	public void deviceCheckReachesTheResourceUpdate() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		AppGlobals.getScaleDir(context);
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		ForumServer forum = ForumServer.start();
		ScoreServer scores = ScoreServer.start();
		scores.trustClients();
		scores.resources.put("sound/new.mp3", new byte[] {1, 2, 3});

		Robolectric.buildActivity(ActivityMain.class).setup();
		AlertDialog prompt = null;
		for (int i = 0; i < 600 && prompt == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			if (latest != null && "资源更新".equals(shadowOf(latest).getTitle().toString())) prompt = latest;
		}
		assertTrue(prompt != null && prompt.isShowing());
		// the device check told the forum the user's coins
		String user = AppGlobals.getSession(context).getUserName();
		assertEquals(AppGlobals.getHandle(context).getScore(), forum.scores.get(user)[0]);
	}
}
