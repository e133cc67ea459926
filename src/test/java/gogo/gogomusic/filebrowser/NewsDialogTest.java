/*
 * Opens NewsDialog on a bare activity with no stored news record. It taps the next button once per
 * page, as counted by UpdateChecker.checkLevel. The last tap must close the dialog and record
 * version 2.2 as read, while 2.3 still counts as new.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.UpdateChecker;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main menu's update news: shown while new, paged through, then kept as read. */
@RunWith(RobolectricTestRunner.class)
public class NewsDialogTest {

	@Test
	public void readingTheLastPageMarksTheNewsRead() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File history = new File(AppGlobals.getRootPath() + "/history");
		history.mkdirs();
		// Without this record file, the news counts as unread for 2.2.
		new File(history, "updatenews.txt").delete();
		assertTrue(UpdateChecker.needsUpdate(history.getPath(), "2.2"));

		NewsDialog dialog = new NewsDialog(activity);
		dialog.show();
		ImageButton next = dialog.findViewById(R.id.updatenext);
		for (int page = 0; page < UpdateChecker.checkLevel; page++) {
			assertTrue(dialog.isShowing());
			// The button acts on ACTION_UP. The dialog must still be showing before each tap, so
			// only the final tap may close it.
			next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		}

		assertFalse(dialog.isShowing());
		assertFalse(UpdateChecker.needsUpdate(history.getPath(), "2.2"));
		assertTrue(UpdateChecker.needsUpdate(history.getPath(), "2.3"));
	}
}
