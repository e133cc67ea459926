/*
 * Drives AppMainActivity against a ScoreServer that runs in the same process. The tests touch the
 * shell's tab buttons or hand URLs to its WebViewClient, then fetch the page the WebView points at
 * straight from the server to check its text and links. The server is started and the serial is
 * set before the activity is built, so the shell's first requests already reach the server. Work
 * that runs on background threads (orders, sign-in binding, opening a score) is awaited by polling
 * up to 250 times at 100 ms, about 25 seconds. tearDown stops the server and resets
 * AppConfig.testMode, which one test changes.
 */
package com.jalrevex.ring.scc.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;

import app.device.link.SharedState;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.AppConfig;

import com.jalrevex.ring.R;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.ScoreServer;

/** The web shell's server pages, as its WebView would load them from the score server. */
@RunWith(RobolectricTestRunner.class)
public class ServerPagesTest {
	/**
	 * The serial that the tests expect to see on the user page and in the server's WeChat
	 * bindings.
	 */
	private static final String SN = "0100-2026-0001-0000-0000-0000-0001";
	private ScoreServer server;
	private AppMainActivity shell;
	private WebView webView;

	@Before
	public void setUp() throws Exception {
		// The order matters: AppMainActivity.serialNumber is static and is read when setup() runs
		// onCreate, so the server and the serial must both be ready before the activity is built.
		server = ScoreServer.start();
		server.trustClients();
		AppMainActivity.serialNumber = SN;
		shell = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		webView = shell.findViewById(R.id.webView);
	}

	@After
	public void tearDown() {
		// testMode is static and the fingering test leaves it true, so it is cleared here for the
		// next test.
		AppConfig.testMode = false;
		ScoreServer.stop();
	}

	private void touch(int id) {
		// The test shows the tab buttons react to a lone ACTION_UP at (0, 0). Idling the main
		// looper then runs whatever the touch posted, such as a WebView load, before the caller
		// reads getUrl().
		shell.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean click(String url) {
		// Returns true when the shell's WebViewClient handles the URL itself instead of letting
		// the WebView load it. The tests assert this for every link they follow.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	/** The page the WebView shows, read from its URL. */
	private static String read(String url) throws Exception {
		// The page is fetched with java.net.URL rather than taken from the WebView, because
		// Robolectric's WebView records the URL but renders nothing. The bytes are decoded as
		// UTF-8.
		InputStream in = new URL(url).openStream();
		String page = new String(in.readAllBytes(), "UTF-8");
		in.close();
		return page;
	}

	private static String link(String page, String part) {
		// Captures the whole quoted value of the first href or src attribute that contains part.
		// Pattern.quote makes the "?" and "." in "scales?id=1" match literally. For example,
		// href="/s/userdoc.html?x=1" with part "userdoc.html" yields "/s/userdoc.html?x=1".
		Matcher m = Pattern.compile("(?:href|src)=\"([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(page);
		// part is the failure message, so a missing link names itself.
		assertTrue(part, m.find());
		return m.group(1);
	}

	@Test
	public void userTabShowsTheUsersPageWhoseLinksOpenTheTermsAndDownloadAnApp() throws Exception {
		server.apps.add(new ScoreServer.App("Tuner", "com.example.tuner", "1.0", "tuner.apk", "new"));
		// The file is keyed under "app/" plus the name given in the App entry, which is where the
		// download link on the user page points.
		server.files.put("app/tuner.apk", new byte[] {'P', 'K', 3, 4});
		touch(R.id.sccbtnuser);
		String user = read(webView.getUrl());
		assertTrue(user.contains(SN));

		assertTrue(click(link(user, "userdoc.html")));
		assertTrue(read(webView.getUrl()).contains("Terms of use"));
		assertTrue(click(link(user, "userpri.html")));
		assertTrue(read(webView.getUrl()).contains("Privacy policy"));

		assertTrue(click(link(user, "tuner.apk")));
		DownloadManager dm = (DownloadManager) shell.getSystemService(Context.DOWNLOAD_SERVICE);
		// Robolectric's DownloadManager only records the request, so the test fetches the
		// request's URI itself to prove the link serves the APK bytes.
		InputStream apk = new URL(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString()).openStream();
		assertArrayEquals(new byte[] {'P', 'K', 3, 4}, apk.readAllBytes());
		// the download is done: the file is handed to the installer
		while (shadowOf(shell).getNextStartedActivity() != null) { }
		// The empty loop above drains the started-activity queue, so the next
		// getNextStartedActivity can only be the installer. The shell stored its download id under
		// "refernece" in the "downloadcomplete" preferences, and -1 comes back if it is missing.
		// Sending ACTION_DOWNLOAD_COMPLETE with that id is what triggers the install.
		long id = shell.getSharedPreferences("downloadcomplete", Context.MODE_PRIVATE).getLong("refernece", -1);
		shell.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("application/vnd.android.package-archive", shadowOf(shell).getNextStartedActivity().getType());
	}

	@Test
	public void deviceTabListsTheScorePagesWhoseListShowsItsIcons() throws Exception {
		// The second argument places Minuet on list 1 and Gavotte on list 2. The home page must
		// then link to scales?id=2, and list 1 must hold Minuet.
		server.addScore(7, 1, "Minuet", new byte[] {1});
		server.addScore(8, 2, "Gavotte", new byte[] {2});
		touch(R.id.sccbtndevice);
		String home = read(webView.getUrl());
		assertTrue(home.contains("scales?id=2"));

		assertTrue(click(link(home, "scales?id=1")));
		// The list is taken from what the WebView was last given, through
		// AppMainActivityTest.loadedPage, rather than fetched again by URL.
		String list = AppMainActivityTest.loadedPage(webView);
		assertTrue(list.contains("Minuet"));
		// ImageIO.read returns null for bytes it cannot decode, so assertNotNull proves each icon
		// link serves a real image.
		assertNotNull(ImageIO.read(new URL(link(list, "song.png"))));
		assertNotNull(ImageIO.read(new URL(link(list, "xing.png"))));
	}

	@Test
	public void searchListsTheScoresWhoseTitleHoldsTheText() throws Exception {
		// Two of the three titles hold "Moon". The result must list exactly those two and link to
		// score 9 through iphoness?id=9.
		server.addScore(7, 1, "Moon River", new byte[] {1});
		server.addScore(8, 1, "Minuet", new byte[] {2});
		server.addScore(9, 2, "Blue Moon", new byte[] {3});
		touch(R.id.sccbtnscan);
		Dialog search = ShadowDialog.getLatestDialog();
		((EditText) search.findViewById(R.id.txtSearch)).setText("Moon");
		search.findViewById(R.id.sectionButtonOk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String found = read(webView.getUrl());
		assertTrue(found.contains("Moon River"));
		assertTrue(found.contains("Blue Moon"));
		assertFalse(found.contains("Minuet"));
		assertTrue(found.contains("iphoness?id=9"));
	}

	@Test
	public void vipPageOffersWhatTheServerHoldsAndItsOrderStaysUnpaid() throws Exception {
		// The first element, 3, is the id that the VIP page's appwxvip?id=3 link carries.
		server.vipOffers.add(new int[] {3, 2, 9800});
		Files.write(new File(AppGlobals.getScaleDir(shell), "sn").toPath(), SN.getBytes("UTF-8"));
		touch(R.id.sccbtnvip);
		String vip = read(webView.getUrl());
		assertTrue(click(link(vip, "appwxvip?id=3")));
		// The order reaches the server from a background thread, so the test waits up to 25 s for
		// exactly one order to be recorded.
		for (int i = 0; i < 250 && server.orders.isEmpty(); i++) Thread.sleep(100);
		assertEquals(1, server.orders.size());
		shadowOf(Looper.getMainLooper()).idle();
		// The WebView must not move on to AndroidVIPActiveServlet, which is how the test sees that
		// the order is left unpaid.
		assertFalse(webView.getUrl().contains("AndroidVIPActiveServlet"));
	}

	@Test
	public void weChatSignInBindsTheCodeToTheSerialAndTheUserPageShowsIt() throws Exception {
		// Handing this URL to the client opens a WeChatLoginDialog instead of loading a page.
		assertTrue(click("https://piano.example:8443/smartscale/appwxlogin"));
		shadowOf(Looper.getMainLooper()).idle();
		WeChatLoginDialog login = (WeChatLoginDialog) ShadowDialog.getLatestDialog();
		// what the WeChat SDK calls once the QR code is scanned and allowed
		login.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, "C0DE1");
		// The code is bound to the serial off the main thread and the dialog is closed through the
		// main looper, so each round both sleeps and idles the looper, for up to 25 s.
		for (int i = 0; i < 250 && login.isShowing(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(login.isShowing());
		// The server maps the code passed to onAuthFinish to the shell's serial.
		assertEquals(SN, server.bindings.get("C0DE1"));
		touch(R.id.sccbtnuser);
		assertTrue(read(webView.getUrl()).contains("WeChat: bound"));
	}

	@Test
	public void scoreWithFingeringMarkedOnTheServerOpensInFingeringMode() throws Exception {
		server.addScore(7, 1, "Minuet", new byte[] {'S', 'S'});
		server.scores.get(7).fingers = true;
		// Both flags are reset first, so the wait below sees only what this click causes: the
		// stream being set marks the score as opened, and testMode must then have been switched on
		// by the fingers flag.
		AppConfig.testMode = false;
		SharedState.stream = null;
		assertTrue(click("https://piano.example:8443/smartscale/iphoness?id=7"));
		for (int i = 0; i < 250 && SharedState.stream == null; i++) Thread.sleep(100);
		assertTrue(AppConfig.testMode);
	}
}
