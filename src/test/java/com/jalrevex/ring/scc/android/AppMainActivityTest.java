package com.jalrevex.ring.scc.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.device.link.DeviceConnector;
import app.device.link.SharedState;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pets.android.AquariumActivity;
import gogo.gogomusic.player.ActivityPlayForm;

import com.jalrevex.ring.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Files;

import standin.RingDevice;
import standin.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class AppMainActivityTest {
	private RingDevice device;
	private AppMainActivity shell;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		device = RingDevice.start();
		// The static serial is set before the activity is built, so the shell starts with one; the
		// first-start test clears it and deletes the stored file to reach the terms dialog.
		AppMainActivity.serialNumber = "0100-2020-0000-0000-0000-0000-0001";
		shell = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		webView = shell.findViewById(R.id.webView);
	}

	@After
	public void tearDown() {
		ScoreServer.stop();
	}

	private void touch(int id) {
		// Sends a lone ACTION_UP straight to the view, so layout, visibility and views on top play
		// no part, unlike the tap helper of PhoneScreensTest.
		shell.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** The page the shell builds and shows in its WebView, once it is there. */
	static String loadedPage(WebView webView) throws InterruptedException {
		String page = null;
		// Waits up to 250 rounds of 100 ms, about 25 s, for the WebView to receive
		// loadDataWithBaseURL, and returns the data of the latest such call, or null on timeout.
		for (int i = 0; i < 250 && page == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			if (shadowOf(webView).getLastLoadDataWithBaseURL() != null) page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		}
		return page;
	}

	private boolean click(String url) {
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Robolectric's WebView loads nothing, so calling the client directly stands in for the
		// user following a link; true means the shell handled the URL itself.
		return client.shouldOverrideUrlLoading(webView, url);
	}

	/** The next screen an activity starts, from a thread of its own at times. */
	static Intent waitForStart(Activity from) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 250 && next == null; i++) {
			// Polls without idling the looper; each call consumes the intent it returns, so a
			// later call sees the next one, and null comes back after about 25 s.
			Thread.sleep(100);
			next = shadowOf(from).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void tabsLoadTheirPagesAndThePetsTabOpensTheAquarium() throws Exception {
		touch(R.id.sccbtndevice);
		assertEquals("https://www.scaleserver.example:8443/mall/home.html", webView.getUrl());
		assertEquals("智能乐器平台", ((TextView) shell.findViewById(R.id.txtTitle)).getText().toString());
		touch(R.id.sccbtnapp);
		assertEquals(AquariumActivity.class.getName(), waitForStart(shell).getComponent().getClassName());
	}

	@Test
	public void backWalksTheTabsHistoryThenAsksBeforeQuitting() {
		touch(R.id.sccbtnslm);
		String home = webView.getUrl();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Robolectric fires no page callbacks, so the test reports two finished pages to build the
		// history that back then walks.
		client.onPageFinished(webView, home);
		client.onPageFinished(webView, "http://" + device.host + ":8383/index2.html");
		// True means the shell handled back itself; the idle that follows runs any posted work
		// before the URL is read.
		assertTrue(shell.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(home, webView.getUrl());
		// Home is reported once more, and the following back press is expected to open the dialog
		// instead of navigating.
		client.onPageFinished(webView, home);
		shell.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("退出", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void reconnectLinkFindsTheDeviceOnTheRingWifiAndOpensIt() throws Exception {
		WifiManager wifi = (WifiManager) shell.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("ring");
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		String[] ip = device.host.split("\\.");
		for (int i = 3; i >= 0; i--) dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(ip[i]);
		shadowOf(wifi).setDhcpInfo(dhcp);
		// With no saved host, the later check that the device's host was saved can only pass if
		// the search stored it.
		DeviceConnector.saveLocalHost(null);

		assertTrue(click("file:///android_asset/ring/ui/reconnect.cmd"));
		assertEquals("file:///android_asset/ring/search_device.html", webView.getUrl());
		// Allows up to 300 rounds of 100 ms, about 30 s, for the search page to give way to an
		// http URL.
		for (int i = 0; i < 300 && !webView.getUrl().startsWith("http:"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("http://" + device.host + ":8383/index.html", webView.getUrl());
		assertEquals(device.host, DeviceConnector.loadLocalHost());
	}

	@Test
	public void scoreLinkOpensThePlayerWithTheScoreItLoads() throws Exception {
		byte[] score = {'S', 'S', 0, 1, 2, 3};
		device.scores.put("song.ss", score);
		// Cleared so the later wait sees the stream this link produces, not one left over from
		// another test.
		SharedState.stream = null;
		assertTrue(click("http://" + device.host + ":8383/scores?name=song.ss"));
		assertEquals(ActivityPlayForm.class.getName(), waitForStart(shell).getComponent().getClassName());
		assertTrue(SharedState.enabled);
		// The stream may still be null when the player is started, so it is polled for separately,
		// for up to about 25 s.
		for (int i = 0; i < 250 && SharedState.stream == null; i++) Thread.sleep(100);
		DataInputStream in = SharedState.stream;
		byte[] read = new byte[score.length];
		in.readFully(read);
		assertArrayEquals(score, read);
	}

	@Test
	public void serverScoreLinkOpensThePlayerWithTheScoreOfThatId() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		byte[] score = {'S', 'S', 9, 8, 7};
		server.addScore(7, 1, "Minuet", score);
		SharedState.stream = null;
		assertTrue(click("https://piano.example:8443/smartscale/iphoness?id=7"));
		assertEquals(ActivityPlayForm.class.getName(), waitForStart(shell).getComponent().getClassName());
		// size carries the score id: it is 7 here, while the score itself is 5 bytes.
		assertEquals(7, SharedState.size);
		byte[] read = new byte[score.length];
		SharedState.stream.readFully(read);
		assertArrayEquals(score, read);
	}

	@Test
	public void serverScoreLinkOnATabWithNoHistoryYetClosesItsWaitDialog() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		server.addScore(7, 1, "Minuet", new byte[] {'S', 'S', 9});
		// Switching to the device tab first leaves that tab with no history when the link is
		// followed.
		touch(R.id.sccbtndevice);
		assertTrue(click("https://piano.example:8443/smartscale/iphoness?id=7"));
		// Taken right after the click and before the player starts, so the dialog held is the one
		// current just after the link.
		Dialog wait = ShadowDialog.getLatestDialog();
		assertEquals(ActivityPlayForm.class.getName(), waitForStart(shell).getComponent().getClassName());
		for (int i = 0; i < 250 && wait.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(wait.isShowing());
	}

	@Test
	public void scoreListLinkShowsTheServersListOfThatPage() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		server.addScore(7, 1, "Minuet", new byte[] {1});
		server.addScore(8, 2, "Gavotte", new byte[] {2});
		// Page 1 is asked for, so only Minuet, added with page 1, should appear, with a link to
		// its id 7.
		assertTrue(click("https://piano.example:8443/smartscale/scales?id=1"));
		String page = loadedPage(webView);
		assertTrue(page.contains("Minuet"));
		assertTrue(page.contains("iphoness?id=7"));
		assertFalse(page.contains("Gavotte"));
	}

	@Test
	public void firstStartTakesASerialFromTheServerAndKeepsItOnceTermsAreAccepted() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		// The shell from setUp is finished, and both the sn file and the static serial are
		// cleared, so the new activity starts with no serial at all.
		shell.finish();
		new File(AppGlobals.getScaleDir(shell), "sn").delete();
		AppMainActivity.serialNumber = null;
		AppMainActivity first = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		Dialog terms = null;
		for (int i = 0; i < 250 && terms == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			terms = ShadowDialog.getLatestDialog();
		}
		// Accepting the terms must lead to exactly one serial being issued, which is then kept in
		// the static and written to the sn file.
		terms.findViewById(R.id.btnUserPriYes).performClick();
		assertEquals(1, server.serials.size());
		assertEquals(server.serials.get(0), AppMainActivity.serialNumber);
		File sn = new File(AppGlobals.getScaleDir(first), "sn");
		assertEquals(server.serials.get(0), new String(Files.readAllBytes(sn.toPath()), "UTF-8").trim());
	}

	@Test
	public void newerAppOnTheServerIsOfferedAndDownloadedOnOk() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		server.appVersion = new int[] {2, 0, 0, 1};
		server.appFile = "scc_2001.apk";
		server.appNotes = "faster search";
		// A second shell is built after the server is set up, so it starts with that version
		// already advertised.
		Robolectric.buildActivity(AppMainActivity.class).setup();
		AlertDialog offer = null;
		for (int i = 0; i < 250 && offer == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		}
		assertTrue(shadowOf(offer).getMessage().toString().contains("faster search"));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DownloadManager dm = (DownloadManager) shell.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals("https://www.scale-server.example:8443/ring/scc_2001.apk",
				shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
	}

	@Test
	public void vipIsRefusedToTheDemoSerialAndAVipOrderStaysUnpaid() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		AppMainActivity.serialNumber = "0100-2020-0519-6052-6043-6766-5371";
		touch(R.id.sccbtnvip);
		assertEquals(shell.getString(R.string.string_scc_noprivip), ShadowToast.getTextOfLatestToast());

		File sn = new File(AppGlobals.getScaleDir(shell), "sn");
		// A different serial is written to the sn file before the order link is followed, while
		// the static still holds the refused one.
		Files.write(sn.toPath(), "0100-2026-0001-0000-0000-0000-0001".getBytes("UTF-8"));
		assertTrue(click("https://piano.example:8443/smartscale/appwxvip?id=3&type=1&price=300"));
		// Waits up to about 25 s for the server to record the order, then allows 300 ms and an
		// idle for any follow-up page load.
		for (int i = 0; i < 250 && server.orders.isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, server.orders.size());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// String.valueOf turns a null URL into the text null so the check cannot throw; the
		// activation servlet must not have been loaded for the unpaid order.
		assertFalse(String.valueOf(webView.getUrl()).contains("AndroidVIPActiveServlet"));
	}

	@Test
	public void searchDialogLooksTheTextUpOnTheServer() {
		touch(R.id.sccbtnscan);
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.txtSearch)).setText(" moon river ");
		search.findViewById(R.id.sectionButtonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The text is trimmed and form-encoded, so " moon river " becomes moon+river after the
		// serial.
		assertEquals("https://www.pianoapp.example:8443/smartscale/AndroidSearchScaleServlet?sn="
				+ AppMainActivity.serialNumber + "&text=moon+river", webView.getUrl());
	}

	@Test
	public void usbModeChosenInTheDialogIsKeptForTheNextStart() {
		touch(R.id.sccbtnbt);
		Dialog mode = ShadowDialog.getLatestDialog();
		((RadioButton) mode.findViewById(R.id.rbModeUSB)).setChecked(true);
		mode.findViewById(R.id.btnModeOK).performClick();
		// Choosing USB stores a single byte 0 in the file cm.
		assertArrayEquals(new byte[] {0}, FileUtils.readFile("cm"));
		// A fresh shell reads that choice back, so its mode dialog must open with USB already
		// checked.
		Robolectric.buildActivity(AppMainActivity.class).setup();
		touch(R.id.sccbtnbt);
		assertTrue(((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rbModeUSB)).isChecked());
	}

	@Test
	public void apkLinkOfAnAppNotInstalledDownloadsIt() {
		// The pack parameter names a package that is not installed under Robolectric, so the shell
		// queues a download.
		assertTrue(click("https://piano.example:8443/smartscale/AndroidAppHomeServlet?sn=1&pack=com.example.tuner&apk=tuner.apk"));
		DownloadManager dm = (DownloadManager) shell.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(dm).getRequestCount());
		DownloadManager.Request request = shadowOf(dm).getRequest(0);
		assertEquals("https://piano.example:8443/ring/app/tuner.apk", shadowOf(request).getUri().toString());
	}

	@Test
	public void powerWithNoPlugAnsweringGivesUpAndFreesThePortTheNextPressListensOn() throws Exception {
		WifiManager wifi = (WifiManager) shell.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1, low byte first
		shadowOf(wifi).setDhcpInfo(dhcp);
		touch(R.id.sccpower);
		// The power action asks for confirmation first; its positive button starts the attempt
		// that gets no answer from a plug.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DatagramSocket next = null;
		// Binding succeeds once no socket, the shell's included, still holds the port; up to 150
		// tries at 100 ms give it about 15 s.
		for (int i = 0; i < 150 && next == null; i++) {
			try {
				next = new DatagramSocket(48899);
			} catch (SocketException e) {
				Thread.sleep(100);
			}
		}
		assertTrue(next != null);
		next.close();
	}
}
