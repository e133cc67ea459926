package app.device.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;

import standin.RingDevice;

public class DeviceNetTest {
	private RingDevice device;

	@Before
	public void setUp() throws Exception {
		device = RingDevice.start();
		DeviceConnector.saveLocalHost(device.host);
	}

	@Test
	public void coinsAddUpOnTheDevice() {
		CornReporter.reportCorn(5);
		CornReporter.reportCorn(3);
		assertEquals(8, device.corn);
	}

	@Test
	public void speedPostedToTheDeviceLoadsBack() throws Exception {
		DeviceNet.postSetting(42);
		// postSetting may finish in the background, so poll the device's first setting for up to
		// about five seconds (250 × 20 ms) before loading.
		for (int i = 0; i < 250 && device.settings[0] != 42; i++) Thread.sleep(20);
		assertArrayEquals(new int[] {42, 0, 0, 0, 0}, DeviceNet.loadSettings());
	}

	@Test
	public void settingsAreNullWhenNoDeviceAnswers() {
		DeviceConnector.saveLocalHost("127.0.0.2");
		assertNull(DeviceNet.loadSettings());
	}
}
