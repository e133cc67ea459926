/*
 * Starts ActivitySpectrum with a NEWFOLDER intent, while a ScoreServer advertises a newer app
 * version than the installed one. The test follows the update from the offer dialog, to the
 * download request, to the installer intent.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.robot.RobotGuide;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ScoreServer;

/** The app update that the song browser looks for on the app host (VersionChecker, sccver over HTTPS). */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

	@After
	public void tearDown() {
		// the guide's timer outlives the screen and would post its ticks into the next test
		RobotGuide.stopGuide();
		// oemBexsm is static and this test sets it, so it is cleared for the next test.
		AppConfig.oemBexsm = false;
		ScoreServer.stop();
	}

	@Test
	public void newerAppIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		server.appVersion = new int[] {1, 0, 0, 2};
		server.appFile = "scc_1002.apk";
		server.appNotes = "wider keyboard";
		byte[] apk = {'P', 'K', 1, 2};
		server.files.put("scc_1002.apk", apk);
		Application app = RuntimeEnvironment.getApplication();
		AppGlobals.getScaleDir(app);
		new File(AppGlobals.getRootPath(), "exam").mkdirs();
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		// the installed build, named a.b.c.d as the checker reads it
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.0.1";
		// The update offer is expected with this flag on. tearDown clears it again.
		AppConfig.oemBexsm = true;
		// Clears URLs that earlier tests stored in AppGlobals.
		AppGlobals.clearUrls();

		Intent open = new Intent("gogo.gogomusic.NEWFOLDER", Uri.parse("content://songs/exam"));
		Robolectric.buildActivity(ActivitySpectrum.class, open).setup();
		AlertDialog offer = null;
		// The version check runs off the main thread, so the test polls up to 25 s for the offer.
		for (int i = 0; i < 250 && offer == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(shadowOf(offer).getMessage().toString().contains("wider keyboard"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// the download manager's part: fetch the file, then tell that it is done
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		String uri = shadowOf(shadowOf(dm).getRequest(0)).getUri().toString();
		// The request points at the app host plus the server's appFile name.
		assertEquals("https://apphost.example:8080/ring/scc_1002.apk", uri);
		InputStream in = new URL(uri).openStream();
		assertArrayEquals(apk, in.readAllBytes());
		// This is the download id stored under "refernece". The broadcast that carries it is what
		// makes the app start the installer.
		long id = app.getSharedPreferences("downloadcomplete", Context.MODE_PRIVATE).getLong("refernece", -1);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
