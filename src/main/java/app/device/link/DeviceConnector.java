package app.device.link;

import android.os.Handler;
import android.os.Looper;

import app.device.link.model.DeviceInfo;
import app.scale.net.SessionHost;

import java.util.Vector;

/**
 * The web shell's link to the device: the shell gives the Wi-Fi and page parts, and the device
 * search (DeviceNet.connectWifi) and update check reach them through SessionHost. The device
 * host found is kept for the player, the coins and the settings.
 */
public abstract class DeviceConnector implements SessionHost {
	private static String localHost;
	/** The shell's link, to which RingSync hands the rings it finds online when there are several. */
	private static DeviceConnector shell;

	protected DeviceConnector() {
		shell = this;
	}

	public static void saveLocalHost(String host) {
		localHost = host;
	}

	public static String loadLocalHost() {
		return localHost;
	}

	/** The device host kept, else the fixed address the code names for the device. */
	public static String localHostOr(String address) {
		return localHost != null ? localHost : address;
	}

	/** Several devices found: the shell lists them (DeviceListPage); false when no shell is up. */
	static boolean listDevices(final Vector<DeviceInfo> devices) {
		final DeviceConnector to = shell;
		if (to == null) return false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				to.onDevicesFound(devices);
			}
		});
		return true;
	}

	public abstract boolean connectWifi(String ssid);

	public abstract void showPage(String filePath);

	public abstract void openPage(String uri);

	public abstract String currentSsid();

	public abstract String scanRingSsid();

	public abstract String findGatewayHost();

	public abstract void onUpdateUrl(String updateUrl);

	public abstract void onDevicesFound(Vector<DeviceInfo> devices);

	@Override
	public void setSessionId(String sessionId) {
		onUpdateUrl(sessionId);
	}

	@Override
	public String getSessionId() {
		return scanRingSsid();
	}

	@Override
	public String getUserName() {
		return findGatewayHost();
	}

	@Override
	public boolean isAllowed(String operation) {
		return connectWifi(operation);
	}

	@Override
	public String getDeviceId() {
		return currentSsid();
	}

	/** 1001: the device search ended; data is the device host, or null when none was found. */
	@Override
	public void onEvent(int eventType, final Object data) {
		if (eventType != 1001) return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (data == null) {
					showPage("error.html");
					return;
				}
				saveLocalHost(data.toString());
				openPage("http://" + data + ":8383/index.html");
			}
		});
	}
}
