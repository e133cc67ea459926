package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.device.link.DeviceConnector;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.robot.RobotGuide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.RingDevice;

/**
 * The main menu's device check on the Wi-Fi the phone is on, reaching the device stand-in
 * through the device host setting instead of the fixed addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckTest {
	private RingDevice device;

	@Before
	public void setUp() throws Exception {
		device = RingDevice.start();
		DeviceConnector.saveLocalHost(device.host);
		AppConfig.ringOnline = false;
		AppGlobals.getScaleDir(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// the guide's timer outlives the screen and would post its ticks into the next test
		RobotGuide.stopGuide();
		AppConfig.oemCrc = false;
	}

	private void checkOnWifi(String ssid) throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Robolectric.buildActivity(ActivityMain.class).setup();
		for (int i = 0; i < 250 && !AppConfig.ringOnline; i++) Thread.sleep(100);
	}

	@Test
	public void onTheRingWifiTheDeviceIsSwitchedOffline() throws Exception {
		checkOnWifi("ring");
		assertTrue(AppConfig.ringOnline);
		assertTrue(device.offline);
		assertEquals(device.host, DeviceConnector.loadLocalHost());
		// the user is told on the UI thread
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof NoDeviceDialog); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(ShadowDialog.getLatestDialog() instanceof NoDeviceDialog);
	}

	@Test
	public void onACrcWifiTheDeviceListNamesTheHostKept() throws Exception {
		device.devices.add("127.0.0.7");
		checkOnWifi("ringcrc");
		assertTrue(AppConfig.ringOnline);
		assertEquals("127.0.0.7", DeviceConnector.loadLocalHost());
	}
}
