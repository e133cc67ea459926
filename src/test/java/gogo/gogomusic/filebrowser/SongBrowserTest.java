/*
 * Drives ActivitySpectrum over a book folder of score headers written by the test: level and
 * keyword search, list mode, collecting, links, favorites and the NEWFOLDER action. Setup writes
 * the headers. open builds the browser and looks up its grid, list and waiting views, which the
 * other helpers then share. waitFor advances the main looper until a condition holds. heldAtSong7
 * puts a named pipe in place of one song, so the browser's background reading stalls on it.
 * Meanwhile the test checks that the list view and its adapter agree, then releases the reader.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.robot.RobotGuide;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The song browser's searches, its list mode and its start by the NEWFOLDER action. */
@RunWith(RobolectricTestRunner.class)
public class SongBrowserTest {
	private String category;
	private File book;
	/**
	 * Set by open, together with the three views below it.
	 */
	private ActivitySpectrum browser;
	private GridView grid;
	private ListView list;
	private View waiting;

	@Before
	public void songFolder() throws Exception {
		AppGlobals.getScaleDir(RuntimeEnvironment.getApplication());
		// The second category's book gets song2, song5 and tune9 at levels 2, 5 and 9.
		category = AppGlobals.getTitles()[1];
		book = new File(AppGlobals.getRootPath() + "/" + category + "/book");
		book.mkdirs();
		song(new FileOutputStream(new File(book, "song2.ss")), "song2", 2);
		song(new FileOutputStream(new File(book, "song5.ss")), "song5", 5);
		song(new FileOutputStream(new File(book, "tune9.ss")), "tune9", 9);
		// Clears url entries from other tests, so only the ones each test sets apply.
		AppGlobals.clearUrls();
	}

	/** A score file's header as the browser reads it: magic, version, six texts, level. */
	private static void song(OutputStream file, String name, int level) throws Exception {
		// The close below flushes the buffered header and closes the given stream; for a pipe,
		// that is what lets the reader finish.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(file));
		out.writeBytes("SMARTSCORE");
		out.writeInt(16843264);
		for (int i = 0; i < 6; i++) out.writeUTF(name);
		// The level comes last in the header, and the level search reads it.
		out.writeInt(level);
		out.close();
	}

	private void open(Intent intent) throws Exception {
		// A null intent starts the browser as the menu does, taking the category from "param"; the
		// NEWFOLDER test passes its own intent.
		browser = Robolectric.buildActivity(ActivitySpectrum.class, intent).setup().get();
		grid = browser.findViewById(R.id.nextGridViewMain);
		list = browser.findViewById(R.id.nextListViewMain);
		waiting = browser.findViewById(R.id.nextProgressBarWaiting);
	}

	/** Opens the category's one folder, "book", with its three songs. */
	private void openBook() throws Exception {
		AppGlobals.putUrl("param", category);
		open(null);
		// The first adapter lists the category's folders, here only book. Clicking it switches the
		// grid to a FolderGridAdapter with the three songs.
		waitFor(() -> grid.getAdapter() instanceof IconListAdapter && grid.getAdapter().getCount() == 1);
		grid.performItemClick(null, 0, 0);
		waitFor(() -> grid.getAdapter() instanceof FolderGridAdapter && grid.getAdapter().getCount() == 3);
	}

	/** The book in list mode. */
	private void openBookInList() throws Exception {
		openBook();
		tap(R.id.nextButtonSwitchList);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() instanceof RankAdapter
				&& list.getAdapter().getCount() == 3);
	}

	private void waitFor(BooleanSupplier done) throws Exception {
		// Up to 3000 passes: each sleeps 10 ms of real time, then moves the main looper's clock on
		// by 20 ms, so posted and delayed work runs. At most about 30 s of real waiting pass
		// before the final assert fails.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	private void tap(int button) {
		View view = browser.findViewById(button);
		// The browser's buttons respond to touch events, so a tap is sent as DOWN then UP rather
		// than as a click.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The level search from the up bar's level to the down bar's. */
	private void searchLevels(int min, int max) {
		tap(R.id.nextButtonRankSearch);
		Dialog levels = ShadowDialog.getLatestDialog();
		((SeekBar) levels.findViewById(R.id.levelselectSeekBarUp)).setProgress(min);
		((SeekBar) levels.findViewById(R.id.levelselectSeekBarDown)).setProgress(max);
		levels.findViewById(R.id.levelselectButtonOk).performClick();
	}

	/** The writing end of a named pipe, once the browser has opened it to read a song's header. */
	private static OutputStream writingEnd(File pipe) throws Exception {
		// Opening a FIFO for writing blocks until a reader opens it, so the open runs on a daemon
		// thread. get returns once the browser starts reading and throws if that takes more than
		// 30 s.
		FutureTask<OutputStream> opened = new FutureTask<OutputStream>(() -> new FileOutputStream(pipe));
		Thread opener = new Thread(opened);
		opener.setDaemon(true);
		opener.start();
		return opened.get(30, TimeUnit.SECONDS);
	}

	/**
	 * Runs the action while song7's header comes through a pipe, so the songs' reading that it
	 * starts is held there, and checks that meanwhile the list view's rows are still its adapter's.
	 */
	private void heldAtSong7(Runnable action) throws Exception {
		File pipe = new File(book, "song7.ss");
		// This needs the mkfifo command on the machine running the tests. The pipe takes the name
		// song7.ss, so the browser's reading of the book stops there.
		new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
		action.run();
		OutputStream header = writingEnd(pipe);
		try {
			// While the reader waits, the row count the list view knows must equal its adapter's
			// count.
			assertEquals(list.getCount(), list.getAdapter().getCount());
		} finally {
			// Writing the level-7 header and closing the stream release the reader; only then is
			// the pipe removed.
			song(header, "song7", 7);
			pipe.delete();
		}
	}

	private static List<String> shown(AdapterView<?> view) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Keeps only the file name of each TrackItem's path, so the expectations do not depend
			// on the root path.
			names.add(new File(((TrackItem) view.getAdapter().getItem(i)).name).getName());
		}
		return names;
	}

	/** The guide's timer outlives the screen and would post its ticks into the next test. */
	@After
	public void stopGuide() {
		RobotGuide.stopGuide();
	}

	@Test
	public void levelSearchFindsTheSongsInsideTheRange() throws Exception {
		openBook();
		searchLevels(3, 9);
		// Right after OK the waiting indicator is visible, so the search runs apart from the tap,
		// and the test waits for the indicator to hide.
		assertEquals(View.VISIBLE, waiting.getVisibility());
		waitFor(() -> waiting.getVisibility() == View.GONE);
		assertEquals(Arrays.asList("song5.ss", "tune9.ss"), shown(grid));
	}

	@Test
	public void listModeShowsCollectedSongsAndKeywordResults() throws Exception {
		openBookInList();
		int tune = shown(list).indexOf("tune9.ss");
		// Long-clicking tune9 collects it, which is why the collect button later shows only tune9.
		list.getOnItemLongClickListener().onItemLongClick(list, null, tune, tune);

		heldAtSong7(() -> {
			tap(R.id.nextButtonFileSearch);
			Dialog keyword = ShadowDialog.getLatestDialog();
			((EditText) keyword.findViewById(R.id.searchEditText)).setText("song");
			keyword.findViewById(R.id.searchButtonOk).performClick();
		});
		waitFor(() -> waiting.getVisibility() == View.GONE);
		// The keyword "song" matches song2, song5 and the piped song7, but not tune9, and the
		// count label reads 3.
		assertEquals(Arrays.asList("song2.ss", "song5.ss", "song7.ss"), shown(list));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals("3", ((android.widget.TextView) browser.findViewById(R.id.nextTextViewNum)).getText().toString());

		tap(R.id.nextButtonCollect);
		assertEquals(View.VISIBLE, waiting.getVisibility());
		waitFor(() -> waiting.getVisibility() == View.GONE);
		assertEquals(Arrays.asList("tune9.ss"), shown(list));
		assertEquals(View.VISIBLE, list.getVisibility());
	}

	@Test
	public void folderReopenedInListModeKeepsItsRowsWhileItsSongsAreRead() throws Exception {
		openBookInList();
		searchLevels(3, 9);
		// The level search narrows the list to song5 and tune9 before the back key reopens the
		// whole book.
		waitFor(() -> waiting.getVisibility() == View.GONE && list.getAdapter().getCount() == 2);
		heldAtSong7(() -> browser.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// the whole book, beside any folder an earlier run left there
		waitFor(() -> shown(list).containsAll(Arrays.asList("song2.ss", "song5.ss", "song7.ss", "tune9.ss")));
	}

	@Test
	public void linkedFolderOpenedInListModeKeepsItsRowsWhileItsSongsAreRead() throws Exception {
		// the user's link to the book, in the user's own area
		File links = new File(AppGlobals.getRootPath() + "/history/"
				+ AppGlobals.getSession(RuntimeEnvironment.getApplication()).getSessionId() + "links");
		links.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(links));
		// The links file written for the session holds two ints, then the link's name "book" and
		// the book's path.
		out.writeInt(11);
		out.writeInt(1);
		out.writeUTF("book");
		out.writeUTF(book.getPath());
		out.close();
		// The eighth title's category lists the user's links. Clicking row 0 leads into the linked
		// book, as the final wait checks.
		AppGlobals.putUrl("param", AppGlobals.getTitles()[7]);
		open(null);
		tap(R.id.nextButtonSwitchList);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
		heldAtSong7(() -> list.performItemClick(null, 0, 0));
		// the whole book, beside any folder an earlier run left there
		waitFor(() -> shown(list).containsAll(Arrays.asList("song2.ss", "song5.ss", "song7.ss", "tune9.ss")));
	}

	@Test
	public void favoriteWhoseNameHoldsAnotherSongsNameMarksOnlyItself() throws Exception {
		File favorites = new File(book, AppGlobals.getSession(RuntimeEnvironment.getApplication()).getSessionId()
				+ "favorites.fss");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(favorites));
		// "song25.ss" begins with "song2", so matching on part of a name would also mark song2.ss;
		// only tune9 may get position 1.
		out.writeUTF("tune9.ss&song25.ss");
		out.close();
		try {
			openBook();
			for (int i = 0; i < 3; i++) {
				TrackItem song = (TrackItem) grid.getAdapter().getItem(i);
				assertEquals(song.name, song.name.endsWith("tune9.ss") ? 1 : 0, song.position);
			}
		} finally {
			// Deleted in finally because the file sits in the book folder that the other tests
			// read.
			favorites.delete();
		}
	}

	@Test
	public void newFolderActionOpensTheBrowserOnTheFolderItCarries() throws Exception {
		// The action carries the folder as a file URI of "/" followed by the category name.
		Intent intent = new Intent("gogo.gogomusic.NEWFOLDER", Uri.fromFile(new File("/" + category)));
		// Resolution through the package manager shows that this action reaches ActivitySpectrum.
		assertEquals(ActivitySpectrum.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		open(intent);
		waitFor(() -> grid.getAdapter() instanceof IconListAdapter && grid.getAdapter().getCount() == 1);
		assertFalse(browser.isFinishing());
		// The browser opens on that category's folder list, whose single entry is "book".
		assertEquals("book", ((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("name"));
	}
}
