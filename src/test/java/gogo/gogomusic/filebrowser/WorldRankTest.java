/*
 * Checks the world rank shown on the medal screen. The test adds to the local handle's total coins
 * and seeds the score server with one total 50 above it and one 50 below. It then opens the medal
 * screen and polls until the rank text appears. With one total ahead the screen must show second
 * place. The server must then hold three totals, which means the screen also sent its own.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;


import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScoreServer;

/** The score server's world rank on the medal screen (its top list: MedalRankTest). */
@RunWith(RobolectricTestRunner.class)
public class WorldRankTest {
	private ScoreServer server;

	@After
	public void tearDown() {
		// The server is stopped after each test, so the next test starts it afresh.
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
		// Adds 100 to the handle's value 8 before reading the total, which makes the local total
		// coins the baseline the seeded totals are set against.
		AppGlobals.getHandle(context).addValue(8, 100);
		long coins = AppGlobals.getHandle(context).getTotalCoins();
		// Only the first of the nine longs is tied to the local total: coins + 50 ranks ahead and
		// coins - 50 ranks behind.
		server.totals.add(new long[] {coins + 50, 9, 9, 9, 9, 9, 9, 9, 9});
		server.totals.add(new long[] {coins - 50, 0, 0, 0, 0, 0, 0, 0, 0});

		ActivityMedal medal = Robolectric.buildActivity(ActivityMedal.class).setup().get();
		TextView total = medal.findViewById(R.id.medalTextViewMyTotalRank);
		// Polls up to 250 times, 100 ms apart with a main-looper idle each time, about 25 s, until
		// the rank text contains 第. The assert after the loop reports the text it found.
		for (int i = 0; i < 250 && !total.getText().toString().contains("第"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// one total ahead: the server answers 1, the screen counts from one
		assertTrue(total.getText().toString(), total.getText().toString().endsWith("第2名"));
		// There were two seeded totals before the screen opened, so a third means the screen sent
		// its own.
		assertEquals(3, server.totals.size());
	}
}
