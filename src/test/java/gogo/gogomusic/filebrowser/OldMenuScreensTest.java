/*
 * Starts the old menu's activities directly and follows each one to the activity it starts next.
 * The app box launches an installed plug-in. The main menu hands a category to the song browser,
 * and the browser hands a score to the player. The history calendar lists a recording made today.
 * Shared state passes through AppGlobals' url entries and the program folder that setup prepares,
 * and teardown stops the robot guide's timer.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageButton;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.robot.RobotGuide;

import java.io.File;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old menu's screens, started by intent as the host starts them. */
@RunWith(RobolectricTestRunner.class)
public class OldMenuScreensTest {
	private Context context;

	@Before
	public void programFolder() {
		context = RuntimeEnvironment.getApplication();
		// Called before getRootPath, the same order the other setups here use.
		AppGlobals.getScaleDir(context);
		new File(AppGlobals.getRootPath(), "history").mkdirs();
	}

	/** The guide's timer outlives the screen and would post its ticks into the next test. */
	@After
	public void stopGuide() {
		RobotGuide.stopGuide();
	}

	/** Installs the tuner plug-in, version 1.2. */
	static PackageInfo installTuner() {
		PackageInfo plugin = new PackageInfo();
		plugin.packageName = "gogo.gogomusic.app.tuner";
		// Version 1.2 sits below the 1.3 that MainMenuDeviceCheckTest offers, which makes that
		// offer an update.
		plugin.versionName = "1.2";
		plugin.applicationInfo = new ApplicationInfo();
		plugin.applicationInfo.packageName = plugin.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
		return plugin;
	}

	@Test
	public void appBoxListsInstalledPluginsAndStartsOne() {
		PackageInfo plugin = installTuner();
		android.content.ComponentName tuner = new android.content.ComponentName(plugin.packageName, "Tuner");
		// The tuner gets an activity with a MAIN/LAUNCHER filter, so it resolves as a launchable
		// app and the app box lists it as its only item.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(tuner);
		android.content.IntentFilter main = new android.content.IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(tuner, main);

		ActivityAppBox box = Robolectric.buildActivity(ActivityAppBox.class).setup().get();
		GridView grid = box.findViewById(R.id.appbox_grid);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		assertEquals(tuner, shadowOf(box).getNextStartedActivity().getComponent());
	}

	@Test
	public void mainMenuCategoryOpensTheSongBrowser() throws Exception {
		ActivityMain menu = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// the menu binds its buttons once its start-up timer has run (1 s)
		android.view.View firstButton = menu.findViewById(AppGlobals.getButtonIds()[0]);
		// Polls up to 200 times, 100 ms apart, until the first button has a touch listener;
		// touches sent before then would do nothing.
		for (int i = 0; i < 200 && shadowOf(firstButton).getOnTouchListener() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ImageButton first = menu.findViewById(AppGlobals.getButtonIds()[0]);
		// The buttons react through touch listeners, so a tap is sent as DOWN then UP.
		first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		first.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivitySpectrum.class.getName(), next.getComponent().getClassName());
		// The menu passes the chosen category to the browser through the "param" url entry, here
		// the first title.
		assertEquals(AppGlobals.getTitles()[0], AppGlobals.getUrl("param"));
	}

	@Test
	public void songBrowserOpensAScoreInThePlayer() throws Exception {
		String category = AppGlobals.getTitles()[0];
		File book = new File(AppGlobals.getRootPath() + "/" + category + "/book");
		book.mkdirs();
		// Copies the bundled demo score into the first category's book folder, so the browser
		// finds a score to open.
		java.io.InputStream in = context.getAssets().open("demo/chenier740no1.ss");
		java.nio.file.Files.copy(in, new File(book, "demo.ss").toPath());
		in.close();
		// Drops url entries left by other tests before "param" names the category.
		AppGlobals.clearUrls();
		AppGlobals.putUrl("param", category);

		ActivitySpectrum browser = Robolectric.buildActivity(ActivitySpectrum.class).setup().get();
		GridView grid = browser.findViewById(R.id.nextGridViewMain);
		android.widget.ListView list = browser.findViewById(R.id.nextListViewMain);
		Intent next = null;
		// Up to 300 passes, 100 ms apart. Each pass idles the looper, takes whichever of grid or
		// list is showing, and clicks its first item when it has one. This walks from the folder
		// down to the score until an activity start is recorded.
		for (int i = 0; i < 300 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			android.widget.AdapterView<?> view = grid.getVisibility() == android.view.View.VISIBLE ? grid : list;
			if (view.getAdapter() != null && view.getAdapter().getCount() > 0) {
				view.performItemClick(null, 0, 0);
				shadowOf(Looper.getMainLooper()).idle();
			}
			next = shadowOf(browser).getNextStartedActivity();
		}
		assertEquals("gogo.gogomusic.player.ActivityPlayForm", next.getComponent().getClassName());
		// The player receives the score's path through the "musicpath" url entry.
		assertEquals(new File(book, "demo.ss").getPath(), AppGlobals.getUrl("musicpath"));
	}

	@Test
	public void historyCalendarShowsTodaysRecordingAndItsRow() throws Exception {
		// today as the screen's calendar sees it
		android.text.format.Time today = new android.text.format.Time();
		today.setToNow();
		// Time counts months from 0, hence month + 1 for the date string.
		String day = gogo.gogomusic.common.SettingDevice.formatDate(today.year, today.month + 1, today.monthDay);
		File dir = new File(AppGlobals.getRootPath() + "/history/"
				+ AppGlobals.getSession(context).getUserId() + "record/" + day);
		dir.mkdirs();
		File take = new File(dir, "demo_10-00-00.pcm");
		// A 4000-byte recording whose info file sits beside it, named with a trailing "i" and
		// holding a score of 88.
		java.nio.file.Files.write(take.toPath(), new byte[4000]);
		RecordInfo info = new RecordInfo();
		info.setBasics("/sd/demo.ss", "(总时长 1分钟)", day + " 10:00:00", 1);
		RecordInfo.save(info, take.getPath() + "i", null, 88);

		ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
		GridView calendar = history.findViewById(R.id.historyGridView);
		int cell = -1;
		// Polls up to 250 passes, 100 ms apart, for the calendar cell with one recording, since
		// the calendar fills in after start.
		for (int i = 0; i < 250 && cell < 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			for (int c = 0; c < calendar.getAdapter().getCount(); c++) {
				if (((CalendarDay) calendar.getAdapter().getItem(c)).playCount == 1) cell = c;
			}
		}
		assertTrue(cell >= 0);
		calendar.performItemClick(null, cell, cell);
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ListView rows = history.findViewById(R.id.historyListView);
		assertEquals(1, rows.getAdapter().getCount());
		HistoryItem row = (HistoryItem) rows.getAdapter().getItem(0);
		assertEquals("demo", row.title);
		// The 88 saved with the info comes back as the score text "88分".
		assertEquals("88分", row.info.getScoreText());
	}
}
