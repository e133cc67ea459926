package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.robot.RobotGuide;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.ForumServer;
import standin.ScoreServer;

/** Main menu start: the device check on the forum stand-in and what it leads on to. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuDeviceCheckTest {
	private Context context;
	private ForumServer forum;

	@Before
	public void forum() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// no app list from an earlier start
		AppGlobals.reset();
		AppGlobals.getScaleDir(context);
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		forum = ForumServer.start();
	}

	@After
	public void stopServers() {
		// the guide's timer outlives the screen and would post its ticks into the next test
		RobotGuide.stopGuide();
		ForumServer.stop();
		ScoreServer.stop();
	}

	private static void waitForDialog(String title) throws Exception {
		for (int i = 0; i < 600 && !title.equals(titleOf(ShadowDialog.getLatestDialog())); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(title, titleOf(ShadowDialog.getLatestDialog()));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	private static String titleOf(Dialog dialog) {
		return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getTitle()) : null;
	}

	@Test
	public void deviceCheckReachesTheResourceUpdate() throws Exception {
		ScoreServer scores = ScoreServer.start();
		scores.trustClients();
		scores.resources.put("sound/new.mp3", new byte[] {1, 2, 3});

		Robolectric.buildActivity(ActivityMain.class).setup();
		waitForDialog("资源更新");
		// the device check told the forum the user's coins
		String user = AppGlobals.getSession(context).getUserName();
		assertEquals(AppGlobals.getHandle(context).getScore(), forum.scores.get(user)[0]);
	}

	@Test
	public void deviceCheckOffersANewerPlugin() throws Exception {
		PackageInfo plugin = OldMenuScreensTest.installTuner();
		forum.apps.add(new String[] {"Tuner", plugin.packageName, "1.3", "http://www.appstore.example/tuner.apk",
				"http://www.appstore.example/tuner.png", "app", "faster"});

		Robolectric.buildActivity(ActivityMain.class).setup();
		// the plugin's update dialog asks to update it at once
		waitForDialog("更新提示");
		assertEquals("1.3", AppGlobals.fileItems.get(0).versionName);
	}
}
