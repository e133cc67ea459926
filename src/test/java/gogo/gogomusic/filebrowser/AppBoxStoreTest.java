/*
 * Fills a ScoreServer with two apps, installs the tuner through OldMenuScreensTest.installTuner
 * and opens ActivityAppBox. showList touches the switch or update button and waits for the store
 * dialog's wait bar to hide, which marks the list and its icons as read. Of the two apps, only the
 * tuner is listed as updatable. The test then asks for the tuner's update from the grid's
 * long-press menu and confirms it. It waits until an ACTION_VIEW intent points at the downloaded
 * file, and compares that file with the bytes the server held.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.ScoreServer;

/** The app box's store list (AppUpdateDialog): all apps, the updatable ones, one app's update. */
@RunWith(RobolectricTestRunner.class)
public class AppBoxStoreTest {
	/**
	 * Shared with showList, which reads the box's current dialog field.
	 */
	private ActivityAppBox box;

	@After
	public void tearDown() {
		ScoreServer.stop();
	}

	private ListView showList(int button) throws Exception {
		box.findViewById(button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// the wait bar goes once the list and its icons are read
		View wait = box.dialog.findViewById(R.id.checkupdateProgressBarWait);
		// Polls up to 250 times at 100 ms, idling the main looper so the list's posted updates can
		// hide the bar.
		for (int i = 0; i < 250 && wait.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return box.dialog.findViewById(R.id.checkupdate_list);
	}

	@Test
	public void storeListsItsAppsTheUpdatableOneAndDownloadsItsUpdate() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		// At 3000 bytes, the progress text reads 2KB, that is 3000 / 1024 rounded down.
		byte[] tuner = new byte[3000];
		tuner[0] = 'P';
		server.apps.add(new ScoreServer.App("Tuner", "gogo.gogomusic.app.tuner", "1.3", "tuner.apk", "finer tuning"));
		server.files.put("app/tuner.apk", tuner);
		server.apps.add(new ScoreServer.App("Metronome", "gogo.gogomusic.app.metro", "1.0", "metro.apk", "first"));
		server.files.put("app/metro.apk", new byte[10]);
		Context context = RuntimeEnvironment.getApplication();
		AppGlobals.getScaleDir(context);
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		// fileItems is cleared so the box reads its items afresh.
		AppGlobals.fileItems = null;
		OldMenuScreensTest.installTuner();
		box = Robolectric.buildActivity(ActivityAppBox.class).setup().get();

		ListView all = showList(R.id.appbox_button_switch);
		assertEquals(2, all.getAdapter().getCount());
		// The dialog is cancelled before the next showList, since both lists use box.dialog.
		box.dialog.cancel();
		ListView updatable = showList(R.id.appbox_button_update);
		assertEquals(1, updatable.getAdapter().getCount());
		assertEquals("gogo.gogomusic.app.tuner", ((FileEntry) updatable.getAdapter().getItem(0)).packageName);
		box.dialog.cancel();

		GridView grid = box.findViewById(R.id.appbox_grid);
		// A long press on the first grid item opens the context menu that holds the update check.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.contextmenuButtonCheckUpdate).performClick();
		AlertDialog confirm = null;
		// The confirmation comes after a background check, so the test polls for the alert.
		for (int i = 0; i < 250 && confirm == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadProgressDialog progress = (DownloadProgressDialog) ShadowDialog.getLatestDialog();
		Intent install = null;
		for (int i = 0; i < 250 && install == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			install = shadowOf(box).getNextStartedActivity();
		}
		// The progress text starts with the file's size, as worked out above.
		assertTrue(progress.progressText.getText().toString().startsWith("应用共2KB"));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer intent's data path leads to the downloaded file, which must match the
		// server's bytes exactly.
		assertArrayEquals(tuner, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
