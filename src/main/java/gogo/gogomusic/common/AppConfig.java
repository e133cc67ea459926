/*
 * Holds process-wide static state: a lazily loaded player profile with its ScaleHandle, a
 * url-to-path resource map, a ten-slot activity stack, instrument-dependent name and level tables,
 * and menu icon rows chosen by pitch.AppConfig.groupId. Every path hangs off the root folder that
 * AppGlobals reports, and several getters and setters simply forward to AppGlobals. Small helpers
 * write history files with DataOutputStream and open data streams. reset() drops the profile,
 * score, resource map, file lists and stack pointer, so the next getProfile call reloads from
 * disk.
 */
package gogo.gogomusic.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

import com.jalrevex.ring.R;

import gogo.gogomusic.filebrowser.AppInfo;
import gogo.gogomusic.filebrowser.AppItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppConfig {

	/**
	 * Chosen on first use from pitch.AppConfig's instrument settings and then kept for the
	 * process; reset() does not clear them.
	 */
	private static String[] names;
	private static String[] altNames;
	private static int[] levels;
	public static ArrayList<AppInfo> fileItems;
	public static ArrayList<AppItem> folders;
	public static ArrayList<AppItem> recentFolders;
	// rows: normal icons, active icons, button ids; the second group of three is selected by gogo.gogomusic.pitch.AppConfig.groupId
	private static int[][] menuTable = {{R.drawable.buttonclassicalbig, R.drawable.buttonprevalentbig,
			R.drawable.buttonpianobig, R.drawable.buttonpracticebig, R.drawable.buttonknightbig,
			R.drawable.buttonjianpubig, R.drawable.buttonaboutbig, R.drawable.buttonnativebig},
			{R.drawable.buttonclassicalbig2, R.drawable.buttonprevalentbig2, R.drawable.buttonpianobig2,
			R.drawable.buttonpracticebig2, R.drawable.buttonknightbig2, R.drawable.buttonjianpubig2,
			R.drawable.buttonaboutbig2, R.drawable.buttonnativebig2},
			{R.id.mainbtnclassical, R.id.mainbtnprevalent, R.id.mainbtnpiano, R.id.mainbtnpractice, R.id.mainbtnknight,
			R.id.mainbtnjianpu, R.id.mainbtnabout, R.id.mainbtnnative},
			{R.drawable.oemclassical1, R.drawable.oempopular1, R.drawable.oempiano1, R.drawable.oempractice1,
			R.drawable.oemnet1, R.drawable.oemjp1, R.drawable.buttonaboutbig, R.drawable.buttonnativebig},
			{R.drawable.oemclassical2, R.drawable.oempopular2, R.drawable.oempiano2, R.drawable.oempractice2,
			R.drawable.oemnet2, R.drawable.oemjp2, R.drawable.buttonaboutbig2, R.drawable.buttonnativebig2},
			{R.id.mainbtnclassical, R.id.mainbtnprevalent, R.id.mainbtnpiano, R.id.mainbtnpractice, R.id.mainbtnknight,
			R.id.mainbtnjianpu, R.id.mainbtnabout, R.id.mainbtnnative}};
	public static int selectedIndex = 0;
	/**
	 * Returned through getLevels and getListOffsets; the two tables differ only at index 3.
	 */
	private static final int[] DEFAULT_LEVELS = {1, 1, 1, 2, 1, 1, 1, 0};
	private static final int[] VIOLIN_LEVELS = {1, 1, 1, 1, 1, 1, 1, 0};
    private static String fallbackDir = "";
	/**
	 * Fixed capacity of ten; slots 0..stackTop are in use and stackTop is -1 when the stack is
	 * empty.
	 */
	private static Activity[] activityStack = new Activity[10];
	private static int stackTop = -1;
	private static String storageDir = null;
	/**
	 * Filled by putResource, read by getResource, emptied by clearResources and reset.
	 */
	private static Map<String, String> urlMap = new HashMap<String, String>();
	/**
	 * Whenever getProfile or setProfile sets profile, medalScore is set to its getSettings(), so
	 * both refer to the same account.
	 */
	private static PlayerConfig profile;
	private static ScaleHandle medalScore;

	/**
	 * Loads the account named by PlayerConfig.readCurrentUser only on the first call after start
	 * or reset; later calls return the cached object whatever context is passed.
	 */
	public static PlayerConfig getProfile(Context context) {
		if (profile == null) {
			profile = PlayerConfig.loadAccount(PlayerConfig.readCurrentUser(), context);
			medalScore = profile.getSettings();
		}
		return profile;
	}

	public static void setProfile(PlayerConfig user) {
		profile = user;
		medalScore = user.getSettings();
	}

	/**
	 * In violin mode the first "smart_help/" segment is rewritten before storing, e.g.
	 * "/x/smart_help/a.png" gives k = 3, pre "/x/", tail "a.png" (k + 11 skips the 11 characters
	 * of the segment) and stores "/x/smart_help_violin/a.png".
	 */
	public static void putResource(String url, String path) {
		int k;
		k = path.indexOf("smart_help/");
		// k must be above 0, so a path that begins with the segment is stored unchanged.
		if (k > 0) {
            if (gogo.gogomusic.pitch.AppConfig.violinEnabled) {
                String pre = path.substring(0, k);
                String tail = path.substring(k + 11);
                path = pre + "smart_help_violin/" + tail;
            }
		}
		urlMap.put(url, path);
	}

	/**
	 * Returns null for a null url, a missing file, or any exception, which is only printed.
	 */
	public static DataInputStream openStream(Context context, String url) {
		if (url == null) {
			return null;
		}
		DataInputStream url_inputstream = null;
		try {
			// Builds with a version code below 100 ignore url and always open the same bundled
			// asset.
			if (SettingDevice.getVersionCode(context) < 100) {
				InputStream dis = context.getAssets().open("demo/chenier740no1.ss");
				url_inputstream = new DataInputStream(dis);
			} else {
				File file = new File(url);
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					url_inputstream = new DataInputStream(fis);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url_inputstream;
	}

	/**
	 * Overwrites the file on each call with an int tag, the current time in milliseconds and the
	 * message; if the history folder is missing the open fails and the exception is only printed.
	 */
	public static void writePlayEnd(String msg) {
		File f1 = new File(getBaseDir() + "/history/out_play_end");
		DataOutputStream dos;
		try {
			dos = new DataOutputStream(new FileOutputStream(f1));
			dos.writeInt(0xb);
			dos.writeLong(System.currentTimeMillis());
			dos.writeUTF(msg);
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a sibling file named from url: "a.ss" maps to "a.ssxv", any other name such as "a.mid"
	 * to "a.midv". Returns null if that file is absent or cannot be opened.
	 */
	public static DataInputStream openFileStream(String url) {
		File file = null;
		if (url.endsWith(".ss")) {
			file = new File(url + "xv");
		} else {
			file = new File(url + "v");
		}
		if (file.exists()) {
			try {
				FileInputStream fis = new FileInputStream(file);
				return new DataInputStream(fis);
			} catch (IOException e) {

			}

		}
		return null;
	}

	public static File getLedFile() {
		return new File(getBaseDir() + "/led.txt");
	}


    /**
     * The one root folder, the one AppGlobals uses.
     */
	public static String getBaseDir() {
        return AppGlobals.getRootPath();
	}

	public static String getRootDir() {
		return getBaseDir();
	}

	public static String getDataDir() {
		return getBaseDir();
	}

	/** The session of AppGlobals, so that each value is read where it is written. */
	public static PlayerConfig getInstance(Context context) {
		return AppGlobals.getSession(context);
	}

	public static PlayerConfig getCurrentAccount(Context context) {
		return AppGlobals.getSession(context);
	}

	public static void clear() {
		AppGlobals.clearUrls();
	}

	public static void clearParams() {
		AppGlobals.clearUrls();
	}

	public static void put(String key, String value) {
		AppGlobals.putUrl(key, value);
	}

	public static void putParam(String key, String value) {
		AppGlobals.putUrl(key, value);
	}

	public static String[] getFolderDirs() {
		return getNames();
	}

	public static String[] getFolderNames() {
		return getAltNames();
	}

	public static int[] getListOffsets() {
		return getLevels();
	}

	/**
	 * No-op on an empty stack; the popped slot is nulled so the Activity is not kept reachable
	 * from here.
	 */
	public static void popActivity() {
		if (stackTop >= 0) {
			activityStack[stackTop] = null;
			stackTop--;
		}
	}

	public static void clearActivities() {
		for (int i = 0; i <= stackTop; i++)
			activityStack[i] = null;
		stackTop = -1;
	}

	public static void clearResources() {
		urlMap.clear();
	}

	public static Activity getTopActivity() {
		if (stackTop >= 0)
			return activityStack[stackTop];
		else
			return null;
	}

	public static void reset() {
		stackTop = -1;

		if (!urlMap.isEmpty()) {
			urlMap.clear();
		}
        fallbackDir = "";
		if (profile != null) {
			profile = null;
		}

		if (medalScore != null) {
			medalScore = null;
		}
		if (fileItems != null) {
			fileItems.clear();
			fileItems = null;
		}
		if (folders != null) {
			folders.clear();
			folders = null;
		}
		if (recentFolders != null) {
			recentFolders.clear();
			recentFolders = null;
		}

	}

	/**
	 * Pushes beyond the tenth entry are dropped without notice, so a later pop removes the tenth
	 * entry, not the dropped one.
	 */
	public static void pushActivity(Activity top) {

		if (stackTop < 9)
			activityStack[++stackTop] = top;

	}

	/**
	 * groupId is used as a row offset into menuTable, so groupId + 2 must stay below its six rows.
	 */
	public static int[] getMenuIconsNormal() {
		return menuTable[gogo.gogomusic.pitch.AppConfig.groupId + 0];
	}

	public static int[] getMenuIconsActive() {
		return menuTable[gogo.gogomusic.pitch.AppConfig.groupId + 1];
	}

	public static int[] getMenuIds() {
		return menuTable[gogo.gogomusic.pitch.AppConfig.groupId + 2];
	}

	/**
	 * Violin names are used when the default instrument is "violin" or violinEnabled is set,
	 * otherwise the piano names; the choice is cached, as in getNames and getLevels.
	 */
	public static String[] getAltNames() {
		if (altNames == null) {
			if (!gogo.gogomusic.pitch.AppConfig.defaultInstrument.equals("violin") && !gogo.gogomusic.pitch.AppConfig.violinEnabled) {
				altNames = gogo.gogomusic.pitch.AppConfig.pianoNames;
			} else {
				altNames = gogo.gogomusic.pitch.AppConfig.violinNames;
			}
		}
		return altNames;
	}

	public static String[] getNames() {
		if (names == null) {
			if (!gogo.gogomusic.pitch.AppConfig.defaultInstrument.equals("violin") && !gogo.gogomusic.pitch.AppConfig.violinEnabled) {
				names = gogo.gogomusic.pitch.AppConfig.pianoKeys;
			} else {
				names = gogo.gogomusic.pitch.AppConfig.violinKeys;
			}
		}
		return names;
	}

	public static int[] getLevels() {
		if (levels == null) {
			if (!gogo.gogomusic.pitch.AppConfig.defaultInstrument.equals("violin") && !gogo.gogomusic.pitch.AppConfig.violinEnabled) {
				levels = DEFAULT_LEVELS;
			} else {
				levels = VIOLIN_LEVELS;
			}
		}
		return levels;
	}

	/**
	 * Counts piano keys even when getNames returned the violin keys.
	 */
	public static int getNameCount() {
		return gogo.gogomusic.pitch.AppConfig.pianoKeys.length;
	}

	/**
	 * Writes a marker string, the installed versionName and a trailing 0, only when the file does
	 * not exist yet. Returns true whenever the file was absent, even if writing then failed, and
	 * false if it already existed.
	 */
	public static boolean writeVersionFile(Activity activity) {
		File f1 = new File(getBaseDir() + "/history/out_version");
		DataOutputStream dos;
		if (!f1.exists()) {
			try {
				f1.createNewFile();
				dos = new DataOutputStream(new FileOutputStream(f1));
				dos.writeUTF("smartscale.o.v");
				PackageInfo info = activity.getPackageManager().getPackageInfo(
						activity.getPackageName(), 0);
				dos.writeUTF(info.versionName);
				dos.writeInt(0);
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
		return false;
	}

	/**
	 * getProfile sets medalScore as a side effect, so one load fills both caches.
	 */
	public static ScaleHandle getMedalScore(Context context) {
		if (medalScore == null) {
			getProfile(context);
		}
		return medalScore;
	}

	/**
	 * Null for an unknown tag.
	 */
	public static String getResource(String tag) {
		if (urlMap.containsKey(tag)) {
			return urlMap.get(tag);
		}
		return null;
	}

	public static boolean dataDirExists() {
		try {
			File dir = new File(getBaseDir());
			return dir.exists();
		} catch (Exception e) {

			return false;
		}

	}

	/**
	 * Writes only if the file does not exist: a marker string, the entry count, each entry as UTF,
	 * then a trailing 0. Later calls leave the first file in place.
	 */
	public static void writeOutPlayData(String[] playData) {
		String output_dir = getBaseDir() + "/history/out_play_data";
		File f1 = new File(output_dir);

		if (!f1.exists()) {

			try {
				f1.createNewFile();
				DataOutputStream dos = new DataOutputStream(
						new FileOutputStream(f1));
				dos.writeUTF("smartscale.o.p.d");
				dos.writeInt(playData.length);
				for (int i = 0; i < playData.length; i++) {
					dos.writeUTF(playData[i]);
				}
				dos.writeInt(0);

				dos.close();

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Creates a "smartscale" folder in the app's private files directory and caches its absolute
	 * path; if it could not be created the result is null, and since a null cache is retried, the
	 * next call tries again.
	 */
	public static String getStorageDir(Context context) {
		if (storageDir == null || storageDir.length() == 0) {
			File files = context.getFilesDir();
			File f1 = new File(files, "smartscale");
			if (!f1.exists()) {
				f1.mkdir();
			}
			storageDir = f1.exists() ? f1.getAbsolutePath() : null;
		}
		return storageDir;
	}

    public static String getHistoryDir(){
        return getBaseDir() + "/history";
    }

    public static String getLessonDir(){
        return getBaseDir() + "/lesson";
    }
}
