// Stand-in for the USB keyboard authorisation that PlayManager runs before scoring: it keeps the
// app key and secret it is handed and grants nothing by itself.
package engine.core.usb.midi;

import android.content.Context;

public class UsbAuth {
	private static String appKey;
	private static String appSecret;

	public static void init(String key, String secret, Context context) {
		appKey = key;
		appSecret = secret;
	}
}
