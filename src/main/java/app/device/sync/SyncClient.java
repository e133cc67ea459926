package app.device.sync;

import android.content.Context;
import android.net.wifi.WifiManager;

/** Reads what names the device the phone is joined to: the current Wi-Fi network's SSID. */
public class SyncClient {

	public static String readValue(Object source) {
		WifiManager wifi = (WifiManager) ((Context) source).getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi == null || !wifi.isWifiEnabled()) return null;
		return wifi.getConnectionInfo().getSSID();
	}
}
