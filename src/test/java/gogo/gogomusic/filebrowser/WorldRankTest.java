package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import app.scale.net.NetUtils;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.RequestClient;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScoreServer;

/** The score server's ranks: the world rank of the medal screen and the top list of the rank dialog. */
@RunWith(RobolectricTestRunner.class)
public class WorldRankTest {
	private ScoreServer server;

	@After
	public void tearDown() {
		ScoreServer.stop();
	}

	private void startServer() throws Exception {
		server = ScoreServer.start();
		server.trustClients();
	}

	@Test
	public void medalScreenShowsTheWorldRankAmongTheTotalsTheServerKeeps() throws Exception {
		startServer();
		Context context = RuntimeEnvironment.getApplication();
		AppGlobals.getScaleDir(context);
		AppGlobals.getHandle(context).addValue(8, 100);
		long coins = AppGlobals.getHandle(context).getTotalCoins();
		server.totals.add(new long[] {coins + 50, 9, 9, 9, 9, 9, 9, 9, 9});
		server.totals.add(new long[] {coins - 50, 0, 0, 0, 0, 0, 0, 0, 0});

		ActivityMedal medal = Robolectric.buildActivity(ActivityMedal.class).setup().get();
		TextView total = medal.findViewById(R.id.medalTextViewMyTotalRank);
		for (int i = 0; i < 250 && !total.getText().toString().contains("第"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// one total ahead: the server answers 1, the screen counts from one
		assertTrue(total.getText().toString(), total.getText().toString().endsWith("第2名"));
		assertEquals(3, server.totals.size());
	}

	@Test
	public void topListMergesTheDaysRowsWithTheUsersOfMostCoins() throws Exception {
		startServer();
		for (int i = 1; i <= 12; i++) {
			ScoreServer.Result r = new ScoreServer.Result();
			r.user = "user" + i;
			r.coins = i * 10;
			server.results.add(r);
		}
		ScoreServer.Result again = new ScoreServer.Result();
		again.user = "user1";
		again.coins = 1000;
		server.results.add(again);
		// the day's rows, as the forum's list 2010 leaves them in the rank dialog's client
		RequestClient client = new RequestClient();
		client.rows = new ArrayList<String[]>();
		for (int i = 0; i < 10; i++) client.rows.add(new String[] {"" + i, "day" + i, "", "", "" + (115 - i * 10)});

		NetUtils.fetchTop20(client);
		assertEquals(100, client.getCode());
		assertEquals("user1", client.rows.get(0)[0]);
		assertEquals("1010", client.rows.get(0)[2]);
		assertEquals("user12", client.rows.get(1)[0]);
		assertEquals("day0", client.rows.get(2)[0]);
		assertEquals("115", client.rows.get(2)[2]);
		assertEquals(10, client.rows.size());
	}
}
