/*
 * Ranks a user, mia, on the medals screen against a ForumServer holding ten users, p1 to p10, and
 * merges the forum's top list with a ScoreServer's results. Setup fills both servers, then saves
 * mia and makes her the active account before adding to her handle. Teardown removes mia, restores
 * the "admin" user name, resets the globals and stops both servers. Each test opens the top-list
 * dialog by a touch and reads its rows as string arrays, with the name at index 1 and the coins at
 * index 3.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.PlayerConfig;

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

/** Medals screen against the forum stand-in: the user's ranks, and the top list merged with the score server's. */
@RunWith(RobolectricTestRunner.class)
public class MedalRankTest {
	private Context context;
	private ForumServer forum;

	@Before
	public void userAmongTenOthers() throws Exception {
		context = RuntimeEnvironment.getApplication();
		AppGlobals.getScaleDir(context);
		new File(AppGlobals.getRootPath(), "history").mkdirs();
		forum = ForumServer.start();
		// ten other users: p1..p10 with 100..1000 coins and 10..100 in the third medal
		for (int i = 1; i <= 10; i++) {
			long[] scores = new long[9];
			scores[0] = i * 100;
			scores[3] = i * 10;
			forum.scores.put("p" + i, scores);
		}
		PlayerConfig mia = new PlayerConfig();
		mia.setUserName("mia");
		PlayerConfig.saveAccount(mia, context);
		// Saved first and then activated, so the screen reads and reports mia.
		PlayerConfig.activate(mia, context);
		AppGlobals.getHandle(context).add(8, 550);
		AppGlobals.getHandle(context).add(2, 35);
		// the score server's users of most coins: n1 leads over two runs, the others hold few
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		for (int i = 1; i <= 10; i++) {
			ScoreServer.Result r = new ScoreServer.Result();
			r.user = "n" + i;
			// n1's two results, 1150 and 1000, add up to the 2150 the top list shows; n2 to n10
			// hold 2 to 10 coins each, below every forum user's coins.
			r.coins = i == 1 ? 1150 : i;
			server.results.add(r);
		}
		ScoreServer.Result again = new ScoreServer.Result();
		again.user = "n1";
		again.coins = 1000;
		server.results.add(again);
	}

	@After
	public void backToAdmin() {
		PlayerConfig.removeAccount("mia", context);
		PlayerConfig.saveUserName("admin");
		AppGlobals.reset();
		ForumServer.stop();
		ScoreServer.stop();
	}

	@Test
	public void ranksAndTopListAreShown() throws Exception {
		ActivityMedal medal = Robolectric.buildActivity(ActivityMedal.class).setup().get();
		// five users hold more coins and seven more of the third medal (ranks count from 0)
		final TextView total = medal.findViewById(R.id.medalTextViewMyTotalRank);
		final TextView third = medal.findViewById(R.id.medalimginfo3);
		// Mia's 550 coins are beaten by p6 to p10 (600 to 1000), which makes five users, and the
		// screen shows that as 第6名.
		TeacherCommentTest.waitFor(() -> total.getText().toString().contains("第6名"));
		assertEquals("第 8 名", third.getText().toString());
		// The screen also sent mia's coins to the forum.
		assertEquals(550, forum.scores.get("mia")[0]);

		android.view.View top = medal.findViewById(R.id.medalbtnblacktoprank);
		// The button acts on the touch's ACTION_UP, so this single event opens the top-list
		// dialog.
		top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Dialog ranks = ShadowDialog.getLatestDialog();
		final ListView list = ranks.findViewById(R.id.medaltoprankListView);
		TeacherCommentTest.waitFor(() -> list.getAdapter().getCount() == 10 && list.getAdapter().getItem(0) != null);
		// Ordered by coins: n1 2150, p10 1000, p9 to p6, mia 550 at row 6, then p5, p4 and p3 at
		// row 9. p2, p1 and n2 to n10 fall outside the ten rows.
		assertEquals("n1", ((String[]) list.getAdapter().getItem(0))[1]);
		assertEquals("2150", ((String[]) list.getAdapter().getItem(0))[3]);
		assertEquals("p10", ((String[]) list.getAdapter().getItem(1))[1]);
		assertEquals("1000", ((String[]) list.getAdapter().getItem(1))[3]);
		assertEquals("mia", ((String[]) list.getAdapter().getItem(6))[1]);
		assertEquals("p3", ((String[]) list.getAdapter().getItem(9))[1]);
	}

	@Test
	public void topListGoesOnWithTheScoreServersRowsOnceTheForumsRunOut() throws Exception {
		// Only p9 and p10 stay on the forum, so after n1 come three forum rows, and the score
		// server's users fill the rest.
		for (int i = 1; i <= 8; i++) forum.scores.remove("p" + i);
		ActivityMedal medal = Robolectric.buildActivity(ActivityMedal.class).setup().get();
		// Waits until the screen has posted mia's coins, so the forum has mia when the top list
		// asks for it.
		TeacherCommentTest.waitFor(() -> forum.scores.containsKey("mia"));
		medal.findViewById(R.id.medalbtnblacktoprank).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		final ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.medaltoprankListView);
		TeacherCommentTest.waitFor(() -> list.getAdapter().getCount() == 10 && list.getAdapter().getItem(0) != null);
		// n1, then the forum's p10, p9 and mia, then the score server's n10 down to n5
		assertEquals("mia", ((String[]) list.getAdapter().getItem(3))[1]);
		assertEquals("n10", ((String[]) list.getAdapter().getItem(4))[1]);
		assertEquals("n5", ((String[]) list.getAdapter().getItem(9))[1]);
	}
}
