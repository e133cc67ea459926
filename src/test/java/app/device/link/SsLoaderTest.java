package app.device.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

import standin.ScoreServer;

public class SsLoaderTest {

	@After
	public void tearDown() {
		ScoreServer.stop();
	}

	@Test
	public void practiceLogLoadsTheScoreItWasPlayedOn() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		byte[] score = {'S', 'S', 4, 2};
		server.addScore(12, 1, "Etude", score);
		server.logs.put("L77", 12);
		// Cleared first so the stream checked below can only have come from this load.
		SharedState.stream = null;
		SsLoader.loadSsAndCache("https://piano.example:8443/smartscale/smartscale_ios_logsid?logid=L77", "sn1");
		assertEquals(12, SharedState.size);
		byte[] read = new byte[score.length];
		SharedState.stream.readFully(read);
		assertArrayEquals(score, read);
		assertFalse(SsLoader.vip);
	}
}
