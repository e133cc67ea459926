/*
 * Holds process-wide state as static fields: a bounded stack of open activities, key/value page
 * addresses, the current PlayerConfig session with its ScaleHandle, app lists, and the resolved
 * storage root. getRootPath is the hub for all file work. It prefers the internal directory set up
 * by getScaleDir. Otherwise it probes storageRoots through findStorageIndex and ensureDir and
 * caches the result. The history, lesson and LED paths and the small binary writers all build on
 * that root. The getters for flags, titles and button resources choose between piano and violin
 * data from AppConfig. reset drops most of this state so it is rebuilt lazily.
 */
package gogo.gogomusic.common;

import android.app.Activity;
import android.content.Context;

import com.jalrevex.ring.R;

import gogo.gogomusic.filebrowser.AppInfo;
import gogo.gogomusic.filebrowser.FileEntry;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.FileUtil;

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

public class AppGlobals {
    private static String[] subtitles;
    private static String[] titles;
    /**
     * Fixed-size stack of ten slots; slots above stackTop are kept null by popActivity and
     * clearActivityStack.
     */
    private static Activity[] activityStack;
    public static ArrayList<AppInfo> gogoApps;
    /**
     * Fallback root from storageRoots, cached until reset blanks it; getRootPath treats null and
     * blank alike as unresolved.
     */
    private static String cachedRoot;
    private static ScaleHandle handle;
    public static ArrayList<AppInfo> internalApps;
    public static ArrayList<FileEntry> fileItems;
    public static PlayerConfig session;
    private static Map<String, String> urlParams = new HashMap<String, String>();
    /**
     * Candidate storage roots; findStorageIndex probes from index 1 upward and uses index 0 only
     * when none of the others can be created.
     */
    public static final String[] storageRoots = { "", "/flash/smartscale", "/LocalDisk/smartscale",
            "/mnt/sdcard/smartscale" };
    /**
     * Index of the top entry in activityStack; -1 means the stack is empty, and 9 is the highest
     * value pushActivity allows.
     */
    private static int stackTop = -1;
    private static final int[] defaultFlags = new int[] { 1, 1, 1, 2, 1, 1, 1, 0 };
    private static int[] visibleFlags;
    private static final int[] violinFlags = new int[] { 1, 1, 1, 1, 1, 1, 1, 0 };
    public static int currentTheme = 0;
    /**
     * Internal scale directory chosen by getScaleDir; once set it overrides every external root in
     * getRootPath.
     */
    private static String scaleDirPath = null;

    /**
     * Rows come in groups of three (normal drawables, highlighted drawables, view ids), and the
     * getters add offsets 0, 1 and 2 to AppConfig.groupId. A groupId of 3 therefore picks rows 3,
     * 4 and 5.
     */
    private static int[][] themeButtons = new int[][] {
            {
                    R.drawable.buttonclassicalbig,
                    R.drawable.buttonprevalentbig,
                    R.drawable.buttonpianobig,
                    R.drawable.buttonpracticebig,
                    R.drawable.buttonknightbig,
                    R.drawable.buttonjianpubig,
                    R.drawable.buttonaboutbig,
                    R.drawable.buttonnativebig },
            {
                    R.drawable.buttonclassicalbig2,
                    R.drawable.buttonprevalentbig2,
                    R.drawable.buttonpianobig2,
                    R.drawable.buttonpracticebig2,
                    R.drawable.buttonknightbig2,
                    R.drawable.buttonjianpubig2,
                    R.drawable.buttonaboutbig2,
                    R.drawable.buttonnativebig2 }, {
                            R.id.mainbtnclassical,
                            R.id.mainbtnprevalent,
                            R.id.mainbtnpiano,
                            R.id.mainbtnpractice,
                            R.id.mainbtnknight,
                            R.id.mainbtnjianpu,
                            R.id.mainbtnabout,
                            R.id.mainbtnnative },
            {
                    R.drawable.oemclassical1,
                    R.drawable.oempopular1,
                    R.drawable.oempiano1,
                    R.drawable.oempractice1,
                    R.drawable.oemnet1,
                    R.drawable.oemjp1,
                    R.drawable.buttonaboutbig,
                    R.drawable.buttonnativebig },
            {
                    R.drawable.oemclassical2,
                    R.drawable.oempopular2,
                    R.drawable.oempiano2,
                    R.drawable.oempractice2,
                    R.drawable.oemnet2,
                    R.drawable.oemjp2,
                    R.drawable.buttonaboutbig2,
                    R.drawable.buttonnativebig2 }, {
                            R.id.mainbtnclassical,
                            R.id.mainbtnprevalent,
                            R.id.mainbtnpiano,
                            R.id.mainbtnpractice,
                            R.id.mainbtnknight,
                            R.id.mainbtnjianpu,
                            R.id.mainbtnabout,
                            R.id.mainbtnnative } };

    static {
        activityStack = new Activity[10];
        AppGlobals.cachedRoot = "";
    }

    /**
     * Loads the account of the current user on the first call only, and takes the handle from it
     * at the same time so getHandle agrees with the session.
     */
    public static PlayerConfig getSession(final Context context) {
        if (AppGlobals.session == null) {
            AppGlobals.session = PlayerConfig.loadAccount(PlayerConfig.readCurrentUser(), context);
            AppGlobals.handle = AppGlobals.session.getSettings();
        }
        return AppGlobals.session;
    }

    /**
     * Returns null when the path is null, when the file is missing, or when opening fails; the
     * caller owns and must close any stream returned. Even the demo asset branch needs a non-null
     * path to run.
     */
    public static DataInputStream openStream(final Context context, final String s) {
        DataInputStream dataInputStream = null;
        if (s != null) {
            try {
                // Below version 100 only the bundled demo score is available
                if (SettingDevice.loadVersionCode(context) < 100) {
                    final InputStream open = context.getAssets().open("demo/chenier740no1.ss");
                    dataInputStream = new DataInputStream(open);
                } else {
                    final File file = new File(s);
                    if (file.exists()) {
                        dataInputStream = new DataInputStream(new FileInputStream(file));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return dataInputStream;
    }

    public static void setSession(final PlayerConfig session) {
        AppGlobals.session = session;
        AppGlobals.handle = session.getSettings();
    }

    public static void putUrl(final String key, String trim) {
        int index = trim.indexOf("smart_help/");
        // Violin builds use their own help pages
        if (index > 0 && AppConfig.violinEnabled) {
            trim = trim.substring(0, index) + "smart_help_violin/"
                    + trim.substring(index + "smart_help/".length());
        }
        urlParams.put(key, trim);
    }

    /**
     * Writes the play data only when the file is absent, so an existing file is never replaced.
     * createNewFile does not make the history directory, so a missing directory ends in a caught
     * exception.
     */
    public static void writePlayData(final String[] array) {
        final String s = getRootPath() + "/history/out_play_data";
        final File file = new File(s);
        if (!file.exists()) {
            try {
                file.createNewFile();
                final DataOutputStream dataOutputStream = new DataOutputStream(
                        new FileOutputStream(file));
                // Layout: UTF header, entry count, one UTF string per entry, then a trailing zero
                // int.
                dataOutputStream.writeUTF("smartscale.o.p.d");
                dataOutputStream.writeInt(array.length);
                for (int i = 0; i < array.length; ++i) {
                    dataOutputStream.writeUTF(array[i]);
                }
                dataOutputStream.writeInt(0);
                dataOutputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Resolving the root may create a directory as a side effect of findStorageIndex; any
     * exception reads as not existing.
     */
    public static boolean storageExists() {
        boolean exists = false;
        try {
            final File file = new File(getRootPath());
            if (file.exists()) {
                exists = true;
            } else {
                exists = false;
            }
        } catch (Exception ex) {}
        return exists;
    }

    /**
     * Returns true whenever the version file was absent at the check, even if writing it then
     * failed; false means it already existed and was left untouched.
     */
    public static boolean writeVersionFile(final Activity activity) {
        boolean b;
        if (!new File(getRootPath() + "/history/out_version").exists()) {
            try {
                final File file = new File(getRootPath() + "/history/out_version");
                file.createNewFile();
                final DataOutputStream dataOutputStream = new DataOutputStream(
                        new FileOutputStream(file));
                dataOutputStream.writeUTF("smartscale.o.v");
                dataOutputStream.writeUTF((activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0)).versionName);
                dataOutputStream.writeInt(0);
                dataOutputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            b = true;
        } else {
            b = false;
        }
        return b;
    }

    /**
     * mkdir creates only the last path level, so existence is checked again afterwards rather than
     * trusting the call.
     */
    private static boolean ensureDir(final String s) {
        File file = new File(s);
        boolean b = false;
        if (file.exists()) {
            b = true;
        } else {
            try {
                file.mkdir();
            } catch (Exception ex) {
                return false;
            }
            file = new File(s);
            if (file.exists()) {
                b = true;
            }
        }
        return b;
    }

    /**
     * A null handle triggers getSession, which sets the handle only when it also loads a session.
     * If a session is already set, a null handle is returned as is.
     */
    public static ScaleHandle getHandle(final Context context) {
        if (AppGlobals.handle == null) {
            getSession(context);
        }
        return AppGlobals.handle;
    }

    /**
     * Picks the companion file by suffix: "song.ss" maps to "song.ssxv", while "notes.txt" maps to
     * "notes.txtv". Returns null if that file is missing or cannot be opened.
     */
    public static DataInputStream openDataFile(final String pathname) {
        DataInputStream dataInputStream = null;
        final File file;
        if (pathname.endsWith(".ss")) {
            file = new File(pathname + "xv");
        } else {
            file = new File(pathname + "v");
        }
        if (file.exists()) {
            try {
                dataInputStream = new DataInputStream(new FileInputStream(file));
            } catch (IOException ex) {}
        }
        return dataInputStream;
    }

    /**
     * Clears only the used slots, then marks the stack empty.
     */
    public static void clearActivityStack() {
        for (int i = 0; i <= AppGlobals.stackTop; ++i) {
            AppGlobals.activityStack[i] = null;
        }
        AppGlobals.stackTop = -1;
    }

    /**
     * Once ten activities are on the stack (stackTop 9), further pushes are silently dropped.
     */
    public static void pushActivity(final Activity activity) {
        if (AppGlobals.stackTop < 9) {
            ++AppGlobals.stackTop;
            AppGlobals.activityStack[AppGlobals.stackTop] = activity;
        }
    }

    /**
     * Runs its setup only while no directory is cached. Because scaleDirPath is still null during
     * setup, the getRootPath call inside resolves an external root. That lets the "sn" file be
     * copied from there into the new directory, and only when the directory was just created.
     */
    public static String getScaleDir(final Context context) {
        if (AppGlobals.scaleDirPath == null || AppGlobals.scaleDirPath.length() == 0) {
            final File filesDir = context.getFilesDir();
            final File file = new File(filesDir, "smartscale");
            if (!file.exists()) {
                file.mkdir();
                if (file.exists()) {
                    // Carry the "sn" file over from the external storage root
                    final File file2 = new File(getRootPath());
                    if (file2.exists()) {
                        final File file3 = new File(file2, "sn");
                        if (file3.exists()) {
                            FileUtil.copyFile(file3, new File(file, "sn"));
                        }
                    }
                }
            }
            // Caches null when creation failed, so the next call retries.
            AppGlobals.scaleDirPath = (file.exists() ? file.getAbsolutePath() : null);
        }
        return AppGlobals.scaleDirPath;
    }

    /**
     * Returns null for unknown keys.
     */
    public static String getUrl(final String key) {
        String value = null;
        if (urlParams.containsKey(key)) {
            value = urlParams.get(key);
        }
        return value;
    }

    public static void clearUrls() {
        urlParams.clear();
    }

    /**
     * The internal scale directory always wins once getScaleDir has set it; until then the
     * external root is resolved once and cached.
     */
    public static String getRootPath() {
        if (AppGlobals.scaleDirPath != null) {
            return AppGlobals.scaleDirPath;
        }
        if (AppGlobals.cachedRoot == null || AppGlobals.cachedRoot.equals("")) {
            AppGlobals.cachedRoot = AppGlobals.storageRoots[findStorageIndex()];
        }
        return AppGlobals.cachedRoot;
    }

    /**
     * Unlike writePlayData, this replaces the file on every call: a fixed int 11, the current time
     * in milliseconds, then the given string.
     */
    public static void writePlayEnd(final String s) {
        final String s2 = getRootPath() + "/history/out_play_end";
        final File file = new File(s2);
        try {
            final DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(
                    file));
            dataOutputStream.writeInt(11);
            dataOutputStream.writeLong(System.currentTimeMillis());
            dataOutputStream.writeUTF(s);
            dataOutputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chosen once on first call and cached; reset does not clear it, so later AppConfig changes do
     * not affect it. getTitles and getSubtitles follow the same rule.
     */
    public static int[] getFlags() {
        if (AppGlobals.visibleFlags == null) {
            if (AppConfig.defaultInstrument.equals("violin") || AppConfig.violinEnabled) {
                AppGlobals.visibleFlags = AppGlobals.violinFlags;
            } else {
                AppGlobals.visibleFlags = AppGlobals.defaultFlags;
            }
        }
        return AppGlobals.visibleFlags;
    }

    public static String getHistoryDir() {
        return getRootPath() + "/history";
    }

    public static File getLedFile() {
        return new File(getRootPath() + "/led.txt");
    }

    public static String getLessonDir() {
        return getRootPath() + "/lesson";
    }

    /**
     * The three getters index themeButtons with AppConfig.groupId plus 2, 0 and 1, so groupId must
     * leave room for all three offsets.
     */
    public static int[] getButtonIds() {
        return AppGlobals.themeButtons[AppConfig.groupId + 2];
    }

    public static int[] getNormalButtons() {
        return AppGlobals.themeButtons[AppConfig.groupId + 0];
    }

    public static int[] getHighlightButtons() {
        return AppGlobals.themeButtons[AppConfig.groupId + 1];
    }

    public static String[] getTitles() {
        if (AppGlobals.titles == null) {
            if (AppConfig.defaultInstrument.equals("violin") || AppConfig.violinEnabled) {
                AppGlobals.titles = AppConfig.violinKeys;
            } else {
                AppGlobals.titles = AppConfig.pianoKeys;
            }
        }
        return AppGlobals.titles;
    }

    public static String[] getSubtitles() {
        if (AppGlobals.subtitles == null) {
            if (AppConfig.defaultInstrument.equals("violin") || AppConfig.violinEnabled) {
                AppGlobals.subtitles = AppConfig.violinNames;
            } else {
                AppGlobals.subtitles = AppConfig.pianoNames;
            }
        }
        return AppGlobals.subtitles;
    }

    /**
     * Counts the piano keys whatever instrument is active.
     */
    public static int getTitleCount() {
        return AppConfig.pianoKeys.length;
    }

    /**
     * Returns the first index from 1 up whose directory exists or can be made; if none can, it
     * returns 0.
     */
    private static int findStorageIndex() {
        int i = 1;
        while (true) {
            if (i >= AppGlobals.storageRoots.length) {
                i = 0;
                break;
            }
            if (ensureDir(AppGlobals.storageRoots[i])) {
                break;
            }
            ++i;
        }
        return i;
    }

    public static void addActivity(final Activity activity) {
        pushActivity(activity);
    }

    public static String getFileDir() {
        return getHistoryDir();
    }

    /**
     * Does nothing on an empty stack.
     */
    public static void popActivity() {
        if (AppGlobals.stackTop >= 0) {
            AppGlobals.activityStack[AppGlobals.stackTop] = null;
            --AppGlobals.stackTop;
        }
    }

    /**
     * Clears the activity stack, the stored addresses, the cached external root, the session and
     * handle, and the three app lists. scaleDirPath and the cached flags and titles are kept, so
     * getRootPath still returns the internal directory afterwards.
     */
    public static void reset() {
        clearActivityStack();
        if (!AppGlobals.urlParams.isEmpty()) {
            AppGlobals.urlParams.clear();
        }
        AppGlobals.cachedRoot = "";
        if (AppGlobals.session != null) {
            AppGlobals.session = null;
        }
        if (AppGlobals.handle != null) {
            AppGlobals.handle = null;
        }
        if (AppGlobals.fileItems != null) {
            AppGlobals.fileItems.clear();
            AppGlobals.fileItems = null;
        }
        if (AppGlobals.internalApps != null) {
            AppGlobals.internalApps.clear();
            AppGlobals.internalApps = null;
        }
        if (AppGlobals.gogoApps != null) {
            AppGlobals.gogoApps.clear();
            AppGlobals.gogoApps = null;
        }
    }

    /**
     * Returns null when the stack is empty.
     */
    public static Activity getTopActivity() {
        Activity activity = null;
        if (AppGlobals.stackTop >= 0) {
            activity = AppGlobals.activityStack[AppGlobals.stackTop];
        }
        return activity;
    }
}
