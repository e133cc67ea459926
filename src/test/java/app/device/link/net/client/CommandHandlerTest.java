/*
 * Runs CommandHandler on asset .cmd URLs with a DeviceConnector stub. The stub's Wi-Fi answers are
 * fixed per test, and its page calls record the last page in shown. The reconnect command is
 * expected to show search_device.html at once. After background work posted to the main looper, it
 * should show either the device's index page on port 8383, with the host saved, or error.html when
 * the phone is off the ring network. The goto command opens the index page of the address written
 * in its name.
 */
package app.device.link.net.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.device.link.DeviceConnector;
import app.device.link.model.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import standin.RingDevice;

@RunWith(RobolectricTestRunner.class)
public class CommandHandlerTest {
	private String shown;

	/** The shell's Wi-Fi side as the phone sees it: the network it is on and its gateway. */
	private DeviceConnector onWifi(final String ssid, final String gateway) {
		return new DeviceConnector() {
			public boolean connectWifi(String ssid) { return false; }
			public void showPage(String filePath) { shown = filePath; }
			public void openPage(String uri) { shown = uri; }
			public String currentSsid() { return ssid; }
			public String scanRingSsid() { return "\"ring\"".equals(ssid) ? ssid : null; }
			public String findGatewayHost() { return gateway; }
			public void onUpdateUrl(String updateUrl) { }
			public void onDevicesFound(Vector<DeviceInfo> devices) { }
		};
	}

	@Test
	public void reconnectFindsTheDeviceAtTheGatewayAndGotoOpensAListedOne() throws Exception {
		RingDevice device = RingDevice.start();
		CommandHandler handler = new CommandHandler(onWifi("\"ring\"", device.host));
		handler.handle("file:///android_asset/ring/ui/reconnect.cmd");
		assertEquals("search_device.html", shown);
		// Idle the main looper every 50 ms, for up to about 12.5 seconds, until the search page is
		// replaced by the result of the background search.
		for (int i = 0; i < 250 && "search_device.html".equals(shown); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("http://" + device.host + ":8383/index.html", shown);
		assertEquals(device.host, DeviceConnector.loadLocalHost());
		assertEquals(200, ((HttpURLConnection) new URL(shown).openConnection()).getResponseCode());

		handler.handle("file:///android_asset/ring/goto127.0.0.9.cmd");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.9:8383/index.html", shown);
	}

	@Test
	public void reconnectAwayFromTheRingWifiEndsOnTheErrorPage() throws Exception {
		// With the home SSID and no gateway host, the search has no ring network to find.
		new CommandHandler(onWifi("\"home\"", null)).handle("file:///android_asset/ring/ui/reconnect.cmd");
		for (int i = 0; i < 250 && "search_device.html".equals(shown); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("error.html", shown);
	}
}
