/*
 * Checks the path a recorded take takes from the history screen to the forum server and back as a
 * teacher comment. Setup binds a test account on the server and in the session. The test first
 * writes a take and its info file for today. It then opens the history screen, picks today on the
 * calendar and taps the row's status button to upload. After that it posts a comment on the server
 * and leaves to the calendar and resumes, so the screen finds and acknowledges the comment.
 * Finally it opens the comment, which marks it read. Teardown clears the session and stops the
 * server.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.PlayerConfig;
import gogo.gogomusic.common.Protocol;
import gogo.gogomusic.common.SettingDevice;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ForumServer;

/** Recordings screen against the forum stand-in: upload a take, get its teacher comment, read it. */
@RunWith(RobolectricTestRunner.class)
public class TeacherCommentTest {
	private Context context;
	private ForumServer forum;

	@Before
	public void boundForumAccount() throws Exception {
		// AppGlobals.getScaleDir runs before the root path is used, and the history folder is
		// created so the screen has a place to look for takes.
		context = RuntimeEnvironment.getApplication();
		AppGlobals.getScaleDir(context);
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		forum = ForumServer.start();
		// The same user is marked bound on the server and set in the session, with the password
		// hashed through Protocol.md5.
		forum.bound.add("lily");
		AppGlobals.getSession(context).setSession("lily", Protocol.md5("pw"));
	}

	@After
	public void unbind() {
		// The cleared session is saved through PlayerConfig, so the account set up here does not
		// carry over.
		AppGlobals.getSession(context).setSession(null, null);
		PlayerConfig.saveAccount(AppGlobals.getSession(context), context);
		ForumServer.stop();
	}

	/**
	 * Polls up to 600 times with a 50 ms pause and a main-looper idle each time, about 30 s in
	 * all. The state is tested before each pause, so a state that is already true returns without
	 * idling; the final assert fails the test on timeout.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> state) throws Exception {
		for (int i = 0; i < 600 && !state.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(state.call());
	}

	/** Opens today in the calendar and returns the day's list. */
	private static ListView openToday(final ActivityHistory history) throws Exception {
		final GridView calendar = history.findViewById(R.id.historyGridView);
		// A one-element array is used because the lambda cannot assign a local. The loop does not
		// break, so the last cell with a play count of 1 wins.
		final int[] cell = {-1};
		waitFor(() -> {
			for (int c = 0; c < calendar.getAdapter().getCount(); c++) {
				if (((CalendarDay) calendar.getAdapter().getItem(c)).playCount == 1) cell[0] = c;
			}
			return cell[0] >= 0;
		});
		// The click needs no view; position and id are both the found cell's index.
		calendar.performItemClick(null, cell[0], cell[0]);
		shadowOf(Looper.getMainLooper()).idle();
		return history.findViewById(R.id.historyListView);
	}

	/** The user taps the first row's status button (upload, or the teacher's comment). */
	private static void tapStatus(ListView rows) {
		View row = rows.getAdapter().getView(0, null, rows);
		// A single ACTION_UP at (0, 0) is dispatched as the tap, with no ACTION_DOWN before it.
		row.findViewById(R.id.historylist2ButtonSte)
				.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uploadedTakeGetsATeacherCommentThatIsNewUntilRead() throws Exception {
		android.text.format.Time today = new android.text.format.Time();
		today.setToNow();
		// Time.month counts from 0, so 1 is added to get the calendar month.
		String day = SettingDevice.formatDate(today.year, today.month + 1, today.monthDay);
		File dir = new File(AppGlobals.getRootPath() + "/history/"
				+ AppGlobals.getSession(context).getUserId() + "record/" + day);
		dir.mkdirs();
		File take = new File(dir, "demo_10-00-00.pcm");
		// a take as the recorder writes it: blocks of PCM, each after its length, then -1
		java.io.DataOutputStream pcm = new java.io.DataOutputStream(new java.io.FileOutputStream(take));
		pcm.writeInt(4000);
		pcm.write(new byte[4000]);
		pcm.writeInt(-1);
		pcm.close();
		RecordInfo info = new RecordInfo();
		info.setBasics("/sd/demo.ss", "(总时长 1分钟)", day + " 10:00:00", 1);
		// The info file sits beside the take, named as the take's path plus "i".
		RecordInfo.save(info, take.getPath() + "i", null, 88);

		ActivityController<ActivityHistory> screen = Robolectric.buildActivity(ActivityHistory.class).setup();
		final ActivityHistory history = screen.get();
		final ListView rows = openToday(history);
		tapStatus(rows);
		// Uploading is asynchronous; the row's info reports a comment once the upload is done.
		waitFor(() -> ((HistoryItem) rows.getAdapter().getItem(0)).info.hasComment());
		ForumServer.Recording upload = forum.recordings.get(0);
		assertEquals("WAV", upload.type);
		assertEquals(take.getPath(), upload.path);
		assertEquals("RIFF", new String(upload.data, 0, 4, "US-ASCII"));
		// The length prefix and the -1 marker are dropped, so the upload is a 44-byte header plus
		// the 4000 PCM bytes, 4044 bytes.
		assertEquals(44 + 4000, upload.data.length);

		// a teacher comments on the forum; back on the calendar, the screen's query finds the
		// comment when it is shown again, and acknowledges it
		forum.comment(upload, "王老师", 95, "节奏很稳");
		// Back returns from the day's list to the calendar. The pause and resume then make the
		// screen query the server again.
		history.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.pause().resume();
		final View newComments = history.findViewById(R.id.historybtnblackNum);
		// Both conditions are awaited together: the new-comments badge shows and the server has
		// recorded the acknowledgement.
		waitFor(() -> newComments.getVisibility() == View.VISIBLE && forum.comments.get(0).acknowledged);

		ListView reloaded = openToday(history);
		tapStatus(reloaded);
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.contains("王老师") && shown.contains("95") && shown.contains("节奏很稳"));
		// After the comment is read, the badge is hidden, the play history is empty and the take's
		// info reads as finished.
		assertEquals(View.GONE, newComments.getVisibility());
		assertEquals(0, new PlayHistory(context).getCount());
		assertTrue(RecordInfo.load(take.getPath() + "i", null).isFinished());
	}
}
