/*
 * Keeps device facts in static fields that its methods share. initScreenMetrics or resumeDevice
 * must run before the screen getters, which otherwise give 0 sides and a density of 1. The session
 * timer runs as a sequence: startSession marks a start, accumulateSessionTime or reload adds the
 * elapsed span to sessionTime, and isSessionExpired compares that sum with SESSION_LIMIT.
 */
package gogo.gogomusic.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device-wide helpers: screen metrics, full screen, network state, alerts, the package's version,
 * dates as the record folders name them, storage totals, the practice session timer and the
 * licence state.
 */
public class SettingDevice {
	/**
	 * Both sides stay 0 until initScreenMetrics copies the display metrics in.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static float density = 1.0f;
	/** Set by loadVersionCode; 0 until then. */
	public static int versionCode = 0;
	/** Practice time after which the session counts as expired (eye protection). */
	public static final long SESSION_LIMIT = 45 * 60 * 1000L;
	/**
	 * A sessionStart of 0 means no span is running. sessionTime sums the spans already counted, in
	 * milliseconds.
	 */
	private static long sessionStart = 0;
	private static long sessionTime = 0;

	public static void setFullScreen(Activity activity) {
		// Android rejects requestWindowFeature once content has been set, so call this before
		// setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void initScreenMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		density = dm.density;
	}

	public static float getDensity() {
		return density;
	}

	public static int getScreenWidth() {
		return screenWidth;
	}

	public static int getScreenHeight() {
		return screenHeight;
	}

	/**
	 * The result does not depend on orientation: 1920 by 1080 and 1080 by 1920 both give 1920 here
	 * and 1080 from getShorterSide.
	 */
	public static int getLongerSide() {
		return Math.max(screenWidth, screenHeight);
	}

	public static int getShorterSide() {
		return Math.min(screenWidth, screenHeight);
	}

	public static int getLongSide() {
		return getLongerSide();
	}

	public static int getShortSide() {
		return getShorterSide();
	}

	public static int getScreenSize() {
		return getShorterSide();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no connectivity service or no active network, the result is false.
		NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showNetworkSettingsDialog(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("网络设置")
				.setMessage("网络不可用，是否打开网络设置？")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				}).setNegativeButton("取消", null).show();
	}

	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", null).show();
	}

	public static int loadVersionCode(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static int getVersionCode(Context context) {
		return loadVersionCode(context);
	}

	public static String loadVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The licence state: above 0 valid, 0 never activated, below 0 illegal.
	 */
	public static int verifyEncryption(Context context) {
		return new SmartEncrypt(context).verify();
	}

	private static String format(String pattern) {
		// A new formatter is built on each call. Locale.US keeps the digits ASCII whatever the
		// device locale is.
		return new SimpleDateFormat(pattern, Locale.US).format(new Date());
	}

	/** "yyyy-MM-dd", the name of a day's record folder. */
	public static String getCurrentDate() {
		return format("yyyy-MM-dd");
	}

	/** "HH-mm-ss": it ends record file names, so it holds no colon. */
	public static String getCurrentTime() {
		return format("HH-mm-ss");
	}

	public static String getCurrentDateTime() {
		return format("yyyy-MM-dd HH:mm:ss");
	}

	/** month is 1-based. */
	public static String formatDate(int year, int month, int day) {
		return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
	}

	/** In KB. */
	public static long getTotalStorage() {
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The shift divides the byte count by 1024 and rounds down, so 3000 bytes give 2 KB.
		return fs.getTotalBytes() >> 10;
	}

	/** In KB. */
	public static long getAvailableStorage() {
		StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return fs.getAvailableBytes() >> 10;
	}

	public static long getFreeSpace() {
		return getAvailableStorage();
	}

	public static void resetSessionTimer(Context context) {
		// A span that is running when this is called is dropped, not counted.
		sessionTime = 0;
		sessionStart = 0;
	}

	public static void startSession() {
		sessionStart = System.currentTimeMillis();
	}

	public static void accumulateSessionTime() {
		// A span is added only while one is running, and sessionStart is then cleared, so a second
		// call adds nothing. A start at 1000 ms and a call at 4000 ms add 3000.
		if (sessionStart > 0) {
			sessionTime += System.currentTimeMillis() - sessionStart;
			sessionStart = 0;
		}
	}

	/** Counts the running part of the session in, and keeps it running. */
	public static void reload() {
		if (sessionStart > 0) {
			long now = System.currentTimeMillis();
			sessionTime += now - sessionStart;
			// The new start is the same now that was just counted, so no span is added twice.
			sessionStart = now;
		}
	}

	public static boolean isSessionExpired() {
		// The limit is 2,700,000 ms. A span that is still running does not count until
		// accumulateSessionTime or reload adds it.
		return sessionTime >= SESSION_LIMIT;
	}

	public static boolean isEnabled() {
		return isSessionExpired();
	}

	public static void resumeDevice(Activity activity) {
		// This re-reads the display metrics so that the cached sides and density follow the
		// current display.
		initScreenMetrics(activity);
	}
}
