package com.jalrevex.ring.scc.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.device.link.SharedState;
import gogo.gogomusic.player.ActivityPlayForm;

import com.jalrevex.ring.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ScoreServer;

/** The score list page of the main screen: a score tapped in it opens in the player. */
@RunWith(RobolectricTestRunner.class)
public class ScoreListTest {
	@After
	public void tearDown() {
		ScoreServer.stop();
	}

	@Test
	public void scoreTappedInTheListOpensInThePlayerAndTheStarStaysAPageLink() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		byte[] score = {'S', 'S', 4, 5, 6};
		server.addScore(12, 3, "Bourree", score);
		AppMainActivity.serialNumber = "0100-2026-0001-0000-0000-0000-0001";
		AppMainActivity shell = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		WebView webView = shell.findViewById(R.id.webView);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(webView, "https://piano.example:8443/smartscale/scales?id=3"));
		String page = AppMainActivityTest.loadedPage(webView);
		// the item's link, then its star's
		List<String> links = new ArrayList<String>();
		Matcher m = Pattern.compile("location\\.href='([^']*)'").matcher(page);
		while (m.find()) links.add(m.group(1));
		assertEquals(2, links.size());

		SharedState.stream = null;
		assertTrue(client.shouldOverrideUrlLoading(webView, links.get(0)));
		Intent next = null;
		for (int i = 0; i < 250 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(shell).getNextStartedActivity();
		}
		assertEquals(ActivityPlayForm.class.getName(), next.getComponent().getClassName());
		assertEquals(12, SharedState.size);
		byte[] read = new byte[score.length];
		SharedState.stream.readFully(read);
		assertArrayEquals(score, read);

		assertTrue(client.shouldOverrideUrlLoading(webView, links.get(1)));
		assertEquals(links.get(1), webView.getUrl());
		assertTrue(links.get(1).contains("AndroidAddFavServlet?id=12&sn=" + AppMainActivity.serialNumber));
	}
}
