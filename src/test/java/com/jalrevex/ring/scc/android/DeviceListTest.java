/*
 * Checks that, on a Wi-Fi that is not a ring's, the rings the score server reports are listed in
 * the shell's page and that a listed link connects the shell to that device.
 */
package com.jalrevex.ring.scc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.webkit.WebView;

import app.device.link.DeviceConnector;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.filebrowser.ActivityMain;
import gogo.gogomusic.robot.RobotGuide;

import com.jalrevex.ring.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.RingDevice;
import standin.ScoreServer;

/** Several devices found: the main screen lists them and the one chosen opens. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
	@After
	public void tearDown() {
		// the guide's timer outlives the screen and would post its ticks into the next test
		RobotGuide.stopGuide();
		ScoreServer.stop();
	}

	@Test
	public void twoRingsOnlineAreListedOnTheMainScreenAndTheLinkOpensOne() throws Exception {
		RingDevice device = RingDevice.start();
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		server.rings.add(new ScoreServer.Ring("ring3", "127.0.0.5", false));
		server.rings.add(new ScoreServer.Ring("ring1", device.host, true));
		server.rings.add(new ScoreServer.Ring("ring2", "127.0.0.9", true));
		AppMainActivity.serialNumber = "0100-2026-0001-0000-0000-0000-0001";
		AppMainActivity shell = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		WebView webView = shell.findViewById(R.id.webView);
		WifiManager wifi = (WifiManager) shell.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(wifi).setConnectionInfo(info);

		// away from a ring Wi-Fi, the main menu's device check reads the ring list
		AppGlobals.getScaleDir(shell);
		Robolectric.buildActivity(ActivityMain.class).setup();
		String page = AppMainActivityTest.loadedPage(webView);
		assertTrue(page.contains("ring1"));
		assertTrue(page.contains("ring2"));
		assertFalse(page.contains("ring3"));
		List<String> links = new ArrayList<String>();
		// Each href is resolved against the folder the ring asset pages live in, giving the URL
		// the WebView would follow; an absolute href passes through unchanged.
		Matcher m = Pattern.compile("href = '([^']*)'").matcher(page);
		while (m.find()) links.add(URI.create("file:///android_asset/ring/").resolve(m.group(1)).toString());
		assertEquals(2, links.size());

		// With ring3 dropped, ring1's link comes first, and following it must open the device's
		// page and save its host.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, links.get(0)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://" + device.host + ":8383/index.html", webView.getUrl());
		assertEquals(device.host, DeviceConnector.loadLocalHost());
	}
}
