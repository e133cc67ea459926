package gogo.gogomusic.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import gogo.gogomusic.pitch.StreamSource;

import java.io.DataInputStream;
import java.io.File;
import java.security.MessageDigest;

/**
 * The licence core: the device key sent to the activation server, the activation record it
 * stores (code, number and the device it was issued for), the app key the server hands out, and
 * md5 and encrypt as the account code uses them. No key is made here: only a code that the
 * activation server returned is stored.
 */
public class SmartEncrypt implements StreamSource {
	private static final String PREFS = "smartencrypt";
	private static String appKey = "";
	private static String secret = "";
	private static String serialNumber = null;

	private final Context context;
	private final String path;

	public SmartEncrypt(Context context) {
		this(context, null);
	}

	/** path is the score this instance reads through wrap(). */
	public SmartEncrypt(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Loads the stored app key, activation code and serial number. */
	public static void initEncrypt(Context context) {
		SharedPreferences sp = prefs(context);
		appKey = sp.getString("appkey", "");
		secret = sp.getString("code", "");
		File sn = new File(AppGlobals.getScaleDir(context), "sn");
		if (sn.exists()) {
			serialNumber = FileUtils.readTextDefault(sn).trim();
		} else {
			serialNumber = new SmartEncrypt(context).getDeviceKey();
		}
	}

	public static String getAppKey() {
		return appKey;
	}

	public static void setAppKey(String key) {
		appKey = (key == null) ? "" : key;
	}

	/** The activation code, empty while the install is not activated. */
	public static String getSecret() {
		return secret;
	}

	public static String getAppSecret() {
		return getSecret();
	}

	public static String getKey() {
		return getSecret();
	}

	public static String e() {
		return getSecret();
	}

	public static String getKeyPart1() {
		return secret.substring(0, secret.length() / 2);
	}

	public static String getKeyPart2() {
		return secret.substring(secret.length() / 2);
	}

	public static String getSerialNumber() {
		return serialNumber;
	}

	public static String getEncryptedId() {
		return encrypt(serialNumber);
	}

	/** Lower-case hex md5 of the UTF-8 bytes; null for null. */
	public static String md5(String text) {
		if (text == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Stored passwords and ids are their md5. */
	public static String encrypt(String text) {
		return md5(text);
	}

	/** Identifies this device to the activation server. */
	public String getDeviceKey() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return md5(id + "/" + Build.MODEL + "/" + context.getPackageName());
	}

	/**
	 * Stores the code that the activation server returned for this device and number, with the
	 * app key it sent. Returns false for a code that is not 32 hex digits.
	 */
	public boolean activate(int type, String code, int number) {
		if (code == null || !code.matches("[0-9a-fA-F]{32}")) {
			return false;
		}
		boolean ok = prefs(context).edit().putInt("type", type).putString("code", code)
				.putInt("number", number).putString("device", getDeviceKey())
				.putString("appkey", appKey).commit();
		if (ok) {
			initEncrypt(context);
		}
		return ok;
	}

	/**
	 * 1 when an activation record for this device is stored, 0 when none is, -1 when the record
	 * is damaged or was issued for another device.
	 */
	public int verify() {
		SharedPreferences sp = prefs(context);
		String code = sp.getString("code", null);
		if (code == null) {
			return 0;
		}
		if (!code.matches("[0-9a-fA-F]{32}") || !getDeviceKey().equals(sp.getString("device", ""))) {
			return -1;
		}
		return 1;
	}

	/** The score reader reads the header of the score at path through this stream. */
	public DataInputStream wrap(DataInputStream in) {
		return in;
	}
}
