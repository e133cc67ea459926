package com.jalrevex.ring.scc.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.device.link.SharedState;
import app.usb.UsbMidi;
import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.player.ActivityPlayForm;
import gogo.gogomusic.player.ScoreDialog;
import gogo.gogomusic.player.UsbPracticeTest;
import gogo.gogomusic.robot.RobotGuide;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import standin.ScoreServer;

/** The score list page of the main screen: a score tapped in it opens in the player. */
@RunWith(RobolectricTestRunner.class)
public class ScoreListTest {
	@After
	public void tearDown() throws InterruptedException {
		ScoreServer.stop();
		SharedState.enabled = false;
		UsbPracticeTest.stopUsbReader();
		UsbMidi.usbConnection = null;
		UsbPracticeTest.keys.clear();
		BaseScoreView.inputLocked = false;
		// the guide's timer outlives the screen and would post its ticks into the next test
		RobotGuide.stopGuide();
	}

	/** The shell, with the score server holding the score as id 12 on page 3. */
	private static AppMainActivity shellListing(String title, byte[] score) throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		// tapScore asks for page 3, and the id 12 comes back as SharedState.size.
		server.addScore(12, 3, title, score);
		AppMainActivity.serialNumber = "0100-2026-0001-0000-0000-0000-0001";
		return Robolectric.buildActivity(AppMainActivity.class).setup().get();
	}

	/** Taps the first score in the device tab's list of page 3 and gives the player's intent and the star's link. */
	private static Intent tapScore(AppMainActivity shell, List<String> links) throws Exception {
		WebView webView = shell.findViewById(R.id.webView);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://piano.example:8443/smartscale/scales?id=3"));
		String page = AppMainActivityTest.loadedPage(webView);
		// the item's link, then its star's
		Matcher m = Pattern.compile("location\\.href='([^']*)'").matcher(page);
		while (m.find()) links.add(m.group(1));
		// Exactly two location.href targets are expected, since the server lists one score on page
		// 3.
		assertEquals(2, links.size());

		// Cleared so that a stream left by an earlier test cannot stand in for this score's.
		SharedState.stream = null;
		assertTrue(client.shouldOverrideUrlLoading(webView, links.get(0)));
		Intent next = AppMainActivityTest.waitForStart(shell);
		assertEquals(ActivityPlayForm.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void scoreTappedInTheListOpensInThePlayerAndTheStarStaysAPageLink() throws Exception {
		byte[] score = {'S', 'S', 4, 5, 6};
		AppMainActivity shell = shellListing("Bourree", score);
		WebView webView = shell.findViewById(R.id.webView);
		List<String> links = new ArrayList<String>();
		tapScore(shell, links);
		assertEquals(12, SharedState.size);
		byte[] read = new byte[score.length];
		SharedState.stream.readFully(read);
		assertArrayEquals(score, read);

		// The star's link is not turned into a player start: it loads as a page that carries the
		// score id and the serial.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, links.get(1)));
		assertEquals(links.get(1), webView.getUrl());
		assertTrue(links.get(1).contains("AndroidAddFavServlet?id=12&sn=" + AppMainActivity.serialNumber));
	}

	@Test
	public void scoreTheServerCannotGiveEndsInTheReadErrorInsteadOfAFrozenPlayer() throws Exception {
		AppMainActivity shell = shellListing("Bourree", new byte[] {'S', 'S', 4});
		WebView webView = shell.findViewById(R.id.webView);
		SharedState.stream = null;
		// Id 13 does not exist on the server, which holds only 12, so the player's read must fail.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://piano.example:8443/smartscale/iphoness?id=13"));
		ActivityPlayForm form = Robolectric.buildActivity(ActivityPlayForm.class, AppMainActivityTest.waitForStart(shell)).setup().get();
		// Waits up to 100 rounds of 50 ms, about 5 s, for the error toast.
		for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(form.loadError);
		assertEquals(form.getString(R.string.string_play_read_ss_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scoreTappedInTheListIsPlayedAndScoredInThePlayer() throws Exception {
		java.io.InputStream demo = RuntimeEnvironment.getApplication().getAssets().open("demo/chenier740no1.ss");
		AppMainActivity shell = shellListing("Chenier", demo.readAllBytes());
		demo.close();
		Intent next = tapScore(shell, new ArrayList<String>());
		UsbMidi.usbConnection = UsbPracticeTest.KEYBOARD;
		ActivityPlayForm form = UsbPracticeTest.openPlayer(next);
		assertFalse(form.loadError);
		PlaybackEngine engine = form.player.player;
		engine.setFrameRate(240);
		// the score's sound plays through the media player
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

		// listened to: the score goes on bar by bar
		form.player.playDemo(0);
		// Waits up to 500 rounds of 20 ms, about 10 s, for the renderer to move past its first
		// index.
		for (int i = 0; i < 500 && engine.getRenderer().getCurrentIndex() < 1; i++) Thread.sleep(20);
		assertTrue(engine.getRenderer().getCurrentIndex() >= 1);
		form.player.stop(true);
		shadowOf(Looper.getMainLooper()).idle();

		// played on the USB keyboard: the keys held down are graded right
		for (int note : new int[] { 60, 62, 64 }) UsbPracticeTest.keys.add(new byte[] { 9, (byte) 0x90, (byte) note, 90 });
		// The keys queued just above are USB-MIDI event packets: code index 9 and status 0x90 for
		// note-on, then keys 60, 62 and 64 at velocity 90.
		form.player.startScore(0, true);
		UsbPracticeTest.playToTheEnd(form);
		ScoreDialog usbResult = UsbPracticeTest.resultDialog();
		assertTrue(Integer.parseInt(((TextView) usbResult.findViewById(R.id.scoreTextViewRight)).getText().toString()) > 0);

		// heard by the microphone: the run ends in its own result dialog
		usbResult.dismiss();
		// The USB reader is stopped and the connection cleared so the second run takes its input
		// from the microphone.
		UsbPracticeTest.stopUsbReader();
		UsbMidi.usbConnection = null;
		form.player.startScore(0, true);
		UsbPracticeTest.playToTheEnd(form);
		ScoreDialog micResult = UsbPracticeTest.resultDialog();
		// A new result dialog must appear, not the dismissed USB one.
		assertNotSame(usbResult, micResult);
		assertTrue(micResult.replayButton.isEnabled());
	}
}
