/*
 * Browses score files ending in ".ss" below the storage root, showing them as a folder grid, a
 * song grid or a song list, and lets the user search by name or difficulty, keep per-folder
 * favorites and manage a list of user links. The category in `key`, the nesting `depth`,
 * `fromHistory`, `gridMode` and `currentPath` together decide which view a click, the back key or
 * a redisplay produces. File scans run on `Timer` threads and build fresh lists there, then hand
 * them to `uiHandler`, which replaces `songs` or `folders` and redraws on the main thread.
 * Version, resource-update and device callbacks post to `updateHandler` or `uiHandler` instead of
 * touching views directly. `onResume` reads the start parameter and picks the first view.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.ring.R;

import app.device.link.BluetoothCallback;
import app.device.link.RingSync;
import app.checker.MidiEngine;
import app.update.ApkDownloader;
import app.update.ResourceUpdater;
import app.update.UpdateListener;
import app.update.VersionChecker;
import app.update.VersionListener;

import gogo.gogomusic.common.ActivityBrowser;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.FeatureSupport;
import gogo.gogomusic.pitch.PlaybackController;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.player.ActivityPlayForm;
import gogo.gogomusic.player.ScoreIndexFile;
import gogo.gogomusic.robot.RobotGuide;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The device, version and update callbacks implemented here do not build dialogs themselves; each
 * one sends a message number to one of the two handlers below, which does the view work.
 */
public class ActivitySpectrum extends Activity implements BluetoothCallback, VersionListener, UpdateListener {
    private ArrayList<FolderItem> folders;
    private ArrayList<TrackItem> songs;
    private IconListAdapter gridAdapter;
    private FolderGridAdapter listAdapter;
    private RankAdapter tableAdapter;
    private GridView gridView;
    private ListView listView;
    private TextView pathText;
    private TextView countText;
    private TextView waitingText;
    private ProgressBar waitingBar;
    private ImageView emptyImage;
    private Button backButton;
    private Button homeButton;
    private Button collectButton;
    private Button rankSearchButton;
    private Button fileSearchButton;
    private Button switchListButton;
    private Button detailsButton;
    private Button helpButton;
    private Button aboutButton;
    /**
     * Category being browsed, taken from the "param" value; it is compared with title 7 (user link
     * area), "collect", "search", or used as a folder name under the root. It is set back to null
     * in exitToMain so the next onResume reads it again.
     */
    private String key = null;
    /**
     * True while search or favorite results are shown. Clicks then open songs even at folder
     * levels, and goBack reloads the origin folder instead of moving up a level.
     */
    private boolean fromHistory = false;
    /**
     * True shows songs in gridView through listAdapter and refreshes playback state per item;
     * false shows them in listView through tableAdapter and reads each file header with
     * readSongInfo.
     */
    private boolean gridMode = true;
    /**
     * Loop guard for the background scans, which stop walking folders once it is false; goBack
     * clears it to stop a running scan. While it is true an empty result does not show emptyImage.
     */
    private boolean scanning = false;
    /**
     * One timer per kind of background job so that cancelTimers can cancel each of them
     * separately.
     */
    private Timer loadTimer;
    private Timer scrollTimer;
    private Timer folderTimer;
    private Timer rootScanTimer;
    private PlaybackEngine musicHelper;
    private Timer refreshTimer;
    private Timer favoriteTimer;
    private Timer difficultyTimer;
    private Timer keywordTimer;
    private Toast toast;
    private boolean inPracticeMode;
    /**
     * Levels entered below the starting folder. getLevelCount() - depth > 0 means the current
     * entries are folders to descend into; once it reaches 0 the entries are songs.
     */
    private int depth = 0;
    private String updateFileName;
    private ProgressDialog progressDialog;
    private String updateNotes;
    private boolean exiting = false;
    private boolean paused = false;
    private String currentPath;
    private String title;
    private SearchDialog searchDialog;
    private LevelSelectDialog rankDialog;
    /**
     * Index in songs of the item last opened through openSong, or -1 when none; onPlayerUpdate and
     * savePlayPosition write into that item.
     */
    private int playingIndex = -1;
    /**
     * Set when the activity was started by the NEWFOLDER intent; exitToMain then shuts the MIDI
     * engine down and ends the process instead of returning to the main activity.
     */
    private boolean launchedExternally = false;
    private ApkDownloader updater;
    /**
     * Handed to refreshPlayback for every song item built while gridMode is on.
     */
    private ScoreIndexFile playerState = new ScoreIndexFile();
    /**
     * Shared by the level dialog and the search dialog; the clicked button's id chooses which
     * dialog's values are read, and any other id does nothing.
     */
    private View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            String keyword;
            if (id != R.id.levelselectButtonOk) {
                if (id != R.id.searchButtonOk) {
                    return;
                }
                if (ActivitySpectrum.this.searchDialog == null) {
                    return;
                }
                ActivitySpectrum.this.searchDialog.cancel();
                keyword = ActivitySpectrum.this.searchDialog.getKeyword();
                // An empty keyword closes the dialog without searching or changing the view.
                if (keyword.length() <= 0) {
                    return;
                }
                // The fixed keyword "123abc" does not search: it tries to start an explicit
                // activity in another package, shows a toast if that start throws, and then shuts
                // the MIDI engine and ends the process whether or not the start worked.
                if (!keyword.equals("123abc")) {
                    // The dialog flag only chooses the scope: set means the whole root is walked,
                    // unset means only currentPath and its subfolders.
                    if (ActivitySpectrum.this.searchDialog.isExactMatch()) {
                        ActivitySpectrum.this.scanByKeyword(AppGlobals.getRootPath(), keyword);
                        ActivitySpectrum.this.title = "显示全部目录下查找到的曲谱";
                    } else {
                        ActivitySpectrum.this.scanByKeyword(ActivitySpectrum.this.currentPath, keyword);
                        ActivitySpectrum.this.title = "显示当前目录下查找到的曲谱";
                    }
                } else {
                    final Intent intent;
                    try {
                        intent = new Intent("gogo.gogomusic.NEWFOLDER");
                        intent.addCategory("android.intent.category.LAUNCHER");
                        intent.setComponent(new ComponentName("cases.bluetooth", "cases" +
                                ".bluetooth.BluetoothActivity2"));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        startActivity(intent);
                    } catch (Exception e) {
                        showToast("很抱歉，无法找到蓝牙测试工具。");
                    }
                    MidiEngine.shutdown();
                    System.exit(0);
                    return;
                }
                // Marks the view as results, so goBack returns to currentPath and clicks open
                // songs directly.
                ActivitySpectrum.this.fromHistory = true;
                return;
            }
            if (ActivitySpectrum.this.rankDialog == null) {
                return;
            }
            ActivitySpectrum.this.rankDialog.cancel();
            // The two levels are used inclusively by scanByDifficulty; choosing 2 and 5 keeps
            // songs whose level is 2, 3, 4 or 5 and puts both numbers into the title.
            int min = ActivitySpectrum.this.rankDialog.getUpLevel();
            int max = ActivitySpectrum.this.rankDialog.getDownLevel();
            if (ActivitySpectrum.this.rankDialog.isToggled()) {
                ActivitySpectrum.this.scanByDifficulty(AppGlobals.getRootPath(), min, max);
                keyword = "显示全部目录下查找到难度为 ";
            } else {
                ActivitySpectrum.this.scanByDifficulty(ActivitySpectrum.this.currentPath, min, max);
                keyword = "显示当前目录下查找到难度为 ";
            }
            ActivitySpectrum.this.title = keyword + min + " 级到 " + max + " 级的曲谱";
            ActivitySpectrum.this.fromHistory = true;
        }
    };
    /**
     * Routes a click by view: the user link area, a folder level, or a song level.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // In the user link area, type 7 is the add entry and opens the add dialog. Any other
            // entry is first tried as a song file; if openSong returns false because it is not a
            // regular file, it is entered as a directory and depth grows by one.
            if (AppGlobals.getTitles()[7].equals(key)) {
                if (position >= songs.size()) {
                    return;
                }
                // "add link" entry
                if (songs.get(position).position == 7) {
                    new AddDirectoryDialog(ActivitySpectrum.this).show();
                    return;
                }
                if (openSong(songs.get(position).name, position)) {
                    return;
                }

                depth++;
                loadDirectory(songs.get(position).name, null, true);
            } else {
                // With a level count of 2, depth 0 and 1 still show folders, so position indexes
                // folders. At depth 2, or while fromHistory is set, position indexes songs.
                if (getLevelCount() - depth > 0 && !fromHistory) {
                    openFolderAt(position);
                } else {
                    openSongAt(position);
                }
            }
        }

    };
    /**
     * Every button takes its pressed drawable on ACTION_DOWN and on ACTION_UP its released
     * drawable plus its action. Returning false leaves the event to the view as well.
     * dispatchRemoteKey calls this with synthetic events built from key actions.
     */
    public View.OnTouchListener buttonTouchListener = new View.OnTouchListener() {

        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Button btn;
            int id = v.getId();
            String url;
            Intent intent;
            switch (id) {
                case R.id.nextButtonBack:
                    btn = backButton;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btn.setBackgroundResource(R.drawable.listbuttonreturndown);
                            break;
                        case MotionEvent.ACTION_UP:
                            backButton.setBackgroundResource(R.drawable.listbuttonreturnup);
                            goBack();
                            break;
                    }
                    break;
                case R.id.nextButtonHelp:
                    btn = helpButton;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btn.setBackgroundResource(R.drawable.buttonhelpdown);
                            break;
                        case MotionEvent.ACTION_UP:
                            helpButton.setBackgroundResource(R.drawable.buttonhelpup);
                            url = "file:///android_asset/smart_help/";
                            // The help page is chosen in this order: user link area, favorites,
                            // search, a folder level (with a separate page when oemEdition is
                            // set), and otherwise the song page.
                            if (key.equals(AppGlobals.getTitles()[7]))
                                url += "next_local_page.html";
                            else if (key.equals("collect"))
                                url += "next_collect_page.html";
                            else if (key.equals("search"))
                                url += "next_search_page.html";
                            else if (getLevelCount() - depth > 0)
                                url += AppConfig.oemEdition ? "next_book_page_oem_800.html" : "next_book_page.html";
                            else
                                url += "next_ss_page.html";
                            // The browser activity reads its page from the "url" value, so the
                            // shared values are cleared before it is put.
                            intent = new Intent(ActivitySpectrum.this, ActivityBrowser.class);
                            AppGlobals.clearUrls();
                            AppGlobals.putUrl("url", url);
                            startActivity(intent);
                            overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
                            break;
                    }
                    break;
                case R.id.nextButtonAbout:
                    btn = aboutButton;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btn.setBackgroundResource(R.drawable.buttonaboutdown);
                            break;
                        case MotionEvent.ACTION_UP:
                            aboutButton.setBackgroundResource(R.drawable.buttonaboutup);
                            // The about dialog gets the stored version name and the key from
                            // SmartEncrypt.
                            new AboutDialog(ActivitySpectrum.this, SettingDevice.loadVersionName(ActivitySpectrum
                                    .this), SmartEncrypt.getKey()).show();
                            break;
                    }
                    break;
                case R.id.nextButtonHome:
                    btn = homeButton;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btn.setBackgroundResource(R.drawable.listbuttonbackdown);
                            break;
                        case MotionEvent.ACTION_UP:
                            homeButton.setBackgroundResource(R.drawable.listbuttonbackup);
                            exitToMain();
                            break;
                    }
                    break;
                case R.id.nextButtonRankSearch:
                    btn = rankSearchButton;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btn.setBackgroundResource(R.drawable.buttonsearchrankdown);
                            break;
                        case MotionEvent.ACTION_UP:
                            rankSearchButton.setBackgroundResource(R.drawable.buttonsearchrankup);
                            // A new level dialog is built each time; searchListener reads its
                            // values through this field when OK is pressed.
                            rankDialog = new LevelSelectDialog(ActivitySpectrum.this, searchListener);
                            rankDialog.show();
                            break;
                    }
                    break;
                case R.id.nextButtonFileSearch:
                    btn = fileSearchButton;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btn.setBackgroundResource(R.drawable.buttonsearchfinddown);
                            break;

                        case MotionEvent.ACTION_UP:
                            fileSearchButton.setBackgroundResource(R.drawable.buttonsearchfindup);
                            // The search dialog gets false as its third argument in the favorites
                            // view and true everywhere else.
                            searchDialog = key.equals("collect") ? new SearchDialog(ActivitySpectrum.this,
                                    searchListener, false) : new SearchDialog(ActivitySpectrum.this, searchListener,
                                    true);
                            searchDialog.show();
                            break;
                    }
                    break;
                case R.id.nextButtonDetails:
                    btn = detailsButton;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btn.setBackgroundResource(R.drawable.buttondetailsdown);
                            break;

                        case MotionEvent.ACTION_UP:
                            detailsButton.setBackgroundResource(R.drawable.buttondetailsup);
                            // 调用内置浏览器的固定代码
                            url = "file://" + currentPath + "/info/info.htm";
                            // Opens currentPath/info/info.htm in a named browser activity. Of the
                            // modes passed to updateButtons, only mode 2 leaves this button shown,
                            // and only when that file exists.
                            intent = new Intent();
                            intent.setAction("android.intent.action.VIEW");
                            intent.setData(Uri.parse(url));
                            intent.setClassName("com.android.browser",
                                    "com.android.browser.BrowserActivity");
                            startActivity(intent);
                            overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
                            break;
                    }
                    break;
                case R.id.nextButtonCollect:
                    btn = collectButton;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            btn.setBackgroundResource(R.drawable.buttonfavoritedown);
                            break;

                        case MotionEvent.ACTION_UP:
                            collectButton.setBackgroundResource(R.drawable.buttonfavoriteup);
                            // 执行开启收藏功能代码
                            title = "显示所有收藏曲谱";
                            // Favorites are always collected from the root, whatever folder is
                            // open, and fromHistory makes back return to currentPath.
                            loadFavorites(AppGlobals.getRootPath());
                            fromHistory = true;

                            break;
                    }
                    break;
                case R.id.nextButtonSwitchList:
                    btn = switchListButton;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The drawable is chosen before gridMode flips, so the pressed image
                            // matches the mode being left.
                            btn.setBackgroundResource(gridMode ? R.drawable.buttonlistdown : R.drawable
                                    .buttontabledown);
                            break;
                        case MotionEvent.ACTION_UP:
                            btn.setBackgroundResource(gridMode ? R.drawable.buttontableup : R.drawable.buttonlistup);
                            // After the flip the current list is redisplayed in the other form
                            // without rescanning the folder; list form may still read headers that
                            // were not read yet.
                            gridMode = !gridMode;
                            if (key.equals(AppGlobals.getTitles()[7])) {
                                loadDirectory(currentPath, null, false);
                            } else {
                                openFolder(currentPath, null, false, false);
                            }
                            break;
                    }
                    break;
                default:
                    break;
            }
            return false;
        }

    };
    /**
     * Folder index to select after a folder scan; set by the scan thread when it finds the key
     * path, used by message 2.
     */
    private int folderIndexRank = 0;
    /**
     * Song index to select on message 4; set from the key match in loadDirectory or from the first
     * visible row before a redisplay.
     */
    private int listIndex = 0;
    /**
     * Allows the delayed grid focus request (message 5) only on the first folder grid after
     * onResume.
     */
    private boolean firstShow = true;
    /**
     * Background timer tasks post here because views may only be touched on the main thread. what:
     * 1 refresh, 2 folders, 3 songs found (in obj) from top, 4 songs (in obj when loaded) at
     * listIndex, 5 focus grid, 6 device toast.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    (!gridMode ? tableAdapter : listAdapter).notifyDataSetChanged();
                    updateCount(songs.size());
                }
                break;
                case 2:
                    // A null obj, as from sendEmptyMessage, keeps the current list and only
                    // redraws it.
                    if (msg.obj != null) {
                        folders.clear();
                        folders.addAll((ArrayList<FolderItem>) msg.obj);
                    }
                    showFolderGrid(folderIndexRank);
                    waitingText.setVisibility(View.GONE);
                    waitingBar.setVisibility(View.GONE);
                    break;
                case 3:
                case 4:
                    if (msg.obj != null) {
                        songs.clear();
                        songs.addAll((ArrayList<TrackItem>) msg.obj);
                    }
                    // Message 3 always selects the first item; message 4 restores listIndex.
                    int id = msg.what == 3 ? 0 : listIndex;
                    if (gridMode)
                        showSongGrid(id);
                    else
                        showSongList(id);
                    waitingText.setVisibility(View.GONE);
                    waitingBar.setVisibility(View.GONE);
                    break;
                case 5:
                    // Moves focus to the first cell of the grid; firstShow is cleared so later
                    // folder grids do not do this again.
                    gridView.setFocusable(true);
                    gridView.requestFocusFromTouch();
                    gridView.setSelected(true);
                    gridView.setSelection(0);
                    firstShow = false;
                    break;
                case 6:
                    showToast("发现了智能钢琴设备");
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Walks path and all its subfolders breadth first and keeps the songs whose level lies in
     * minLevel..maxLevel. `subs` is the queue and `top` always equals subs.get(0), so remove(0)
     * pops the folder being read. For a root holding A and B: [root] becomes [], then [A, B]; top
     * becomes A, and so on. The walk also stops early once scanning is cleared.
     */
    private void scanByDifficulty(final String path, final int minLevel, final int maxLevel) {
        scanning = true;
        waitingText.setVisibility(View.VISIBLE);
        waitingBar.setVisibility(View.VISIBLE);
        // Mode 5 hides the details, level search and file search buttons while results are shown.
        updateButtons(5);
        difficultyTimer = new Timer();
        difficultyTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ArrayList<File> subs = new ArrayList<File>();
                File top = new File(path);
                if (top.exists())
                    subs.add(top);
                // built on this thread; message 3 hands it to the list on the UI thread
                final ArrayList<TrackItem> songs = new ArrayList<TrackItem>();
                while (subs.size() > 0 && scanning) {
                    subs.remove(0);
                    // listFiles returns null for an unreadable folder; that folder then adds
                    // nothing and the walk moves on.
                    File[] files = top.listFiles();

                    if (files != null && files.length > 0) {
                        // Each folder has its own favorites file, so it is read once per folder
                        // and checked for every song in it.
                        String favoriteList = readFavoriteList(top.getAbsolutePath());
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].isDirectory()) {
                                subs.add(files[i]);
                            } else if (isSongFile(files[i].getName())) {
                                // Drops the three-character ".ss" suffix, so "moon.ss" becomes
                                // "moon".
                                String mName = files[i].getName().substring(0, files[i].getName().length() - 3);
                                TrackItem item = new TrackItem(mName, files[i].getAbsolutePath(),
                                        !isFavorite(favoriteList, mName) ? 0 : 1);
                                // The header is read in both view modes here, because the level
                                // filter below needs the level that readSongInfo stores in
                                // progress.
                                readSongInfo(files[i].getAbsolutePath(), item);
                                if (gridMode) {
                                    item.refreshPlayback(playerState, ActivitySpectrum.this);
                                }
                                if (item.progress >= minLevel && item.progress <= maxLevel) {
                                    songs.add(item);
                                }
                            }
                        }
                    }
                    if (subs.size() > 0) {
                        top = subs.get(0);
                    }
                }
                // Sorting and posting happen even after an early stop, so the songs found so far
                // are still shown.
                scanning = false;
                sortSongs(songs);
                uiHandler.obtainMessage(3, songs).sendToTarget();
            }
        }, 50);
    }

    /**
     * Reads a score file's header with the shared PlaybackEngine from bindViews and copies artist,
     * lyrics text and buffer size into the item; that buffer size is what the level search
     * compares. On any exception the item keeps its earlier values and the error is only printed.
     * The stream is closed in finally whether or not the read worked.
     */
    private void readSongInfo(String s, TrackItem fileEntry2) {
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(new File(s)));
            musicHelper.readHeader(input);
            fileEntry2.artist = musicHelper.getArtist();
            fileEntry2.album = musicHelper.getLyrics();
            fileEntry2.progress = musicHelper.getBufferSize();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same breadth-first walk as scanByDifficulty, but keeps song files whose full name contains
     * keyword, ".ss" included; the keyword "s" therefore matches every song. A null keyword
     * returns at once without touching the waiting views.
     */
    private void scanByKeyword(final String path, final String keyword) {
        if (keyword == null) {
            return;
        }
        scanning = true;
        waitingText.setVisibility(View.VISIBLE);
        waitingBar.setVisibility(View.VISIBLE);
        updateButtons(5);
        keywordTimer = new Timer();
        keywordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ArrayList<File> subs = new ArrayList<File>();
                File top = new File(path);
                if (top.exists())
                    subs.add(top);
                // built on this thread; message 3 hands it to the list on the UI thread
                final ArrayList<TrackItem> songs = new ArrayList<TrackItem>();
                while (subs.size() > 0 && scanning) {
                    subs.remove(0);
                    File[] files = top.listFiles();

                    if (files != null && files.length > 0) {
                        String favoriteList = readFavoriteList(top.getAbsolutePath());
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].isDirectory()) {
                                subs.add(files[i]);
                            } else if (isSongFile(files[i].getName())
                                    && files[i].getName().indexOf(keyword) != -1) {
                                String mName = files[i].getName().substring(0, files[i].getName().length() - 3);
                                TrackItem item = new TrackItem(mName, files[i].getAbsolutePath(),
                                        !isFavorite(favoriteList, mName) ? 0
                                                : 1);
                                // List mode needs the header values for its columns, and grid mode
                                // needs the playback state, so each item gets only the work its
                                // view uses.
                                if (!gridMode)
                                    readSongInfo(files[i].getAbsolutePath(), item);
                                else {
                                    item.refreshPlayback(playerState, ActivitySpectrum.this);
                                }
                                songs.add(item);
                            }
                        }
                    }
                    if (subs.size() > 0) {
                        top = subs.get(0);
                    }
                }
                scanning = false;
                sortSongs(songs);
                uiHandler.obtainMessage(3, songs).sendToTarget();
            }
        }, 50);
    }

    /**
     * Used for the user link area. A null path shows the link list. newFolder lists the folder
     * again; otherwise the songs already held are redisplayed. key names the entry to select, and
     * when it is not found listIndex keeps its old value.
     */
    private void loadDirectory(final String path, final String key, boolean newFolder) {
        if (path == null) {// no parent folder left: show the link list
            showRootList();
            return;
        }
        if (newFolder) {
            final File[] entries;
            File f = new File(path);
            if (!f.exists()) {
                showToast("文件或文件夹不存在");
                return;
            } else
                entries = f.listFiles();
            currentPath = path;
            title = path;
            // Only list mode reads every header, so the waiting views appear only there and only
            // when the folder has more than 100 entries.
            if (entries != null && entries.length > 100 && !gridMode) {
                waitingText.setVisibility(View.VISIBLE);
                waitingBar.setVisibility(View.VISIBLE);
            }
            loadTimer = new Timer();
            loadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (entries != null) {
                        // built on this thread; message 4 hands it to the list on the UI thread
                        final ArrayList<TrackItem> songs = new ArrayList<TrackItem>();
                        // Folders become type 2 and songs type 0. Favorites are not read here, so
                        // no song is marked as a favorite in this view.
                        for (int i = 0; i < entries.length; i++) {
                            if (entries[i].isDirectory()) {
                                TrackItem dir = new TrackItem(entries[i].getName(), entries[i]
                                        .getAbsolutePath(), 2);
                                songs.add(dir);
                            } else if (isSongFile(entries[i].getName())) {
                                String mName = entries[i].getName().substring(0, entries[i].getName().length() - 3);
                                TrackItem item = new TrackItem(mName, entries[i].getAbsolutePath(), 0);
                                if (!gridMode)
                                    readSongInfo(item.name, item);
                                songs.add(item);
                            }
                        }
                        sortSongs(songs);
                        if (key != null) {
                            for (int i = 0; i < songs.size(); i++) {
                                if (key.equals(songs.get(i).name)) {
                                    listIndex = i;
                                    break;
                                }
                            }
                        }
                        uiHandler.obtainMessage(4, songs).sendToTarget();
                    }

                }
            }, 0);
        } else if (!newFolder) {// redisplay the current list
            if (!gridMode) {
                listIndex = listView.getFirstVisiblePosition();
                // A negative progress on the first item means its header was never read, so the
                // list must read every header before it is shown.
                if (songs.size() > 100 && songs.get(0).progress < 0) {
                    waitingText.setVisibility(View.VISIBLE);
                    waitingBar.setVisibility(View.VISIBLE);
                }
                scrollTimer = new Timer();
                scrollTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Headers are read into the items that songs already holds, and the empty
                        // message then redraws that same list.
                        if (songs.size() > 0 && songs.get(0).progress < 0) {
                            int count = songs.size();
                            for (int i = 0; i < count; i++) {
                                readSongInfo(songs.get(i).name, songs.get(i));
                            }
                        }
                        uiHandler.sendEmptyMessage(4);
                    }
                }, 0);
            } else {
                // Grid mode needs no header data, so it redraws at once.
                listIndex = gridView.getFirstVisiblePosition();
                uiHandler.sendEmptyMessage(4);
            }
        }
        // updateButtons(3) runs only for a new folder; a redisplay keeps the button set it already
        // has.
        currentPath = path;
        if (newFolder) {
            updateButtons(3);
        }
    }

    /**
     * Opens path at a folder level or a song level, as chosen by getLevelCount() - depth and
     * fromHistory. At a folder level, folders are listed in the background, or reused when already
     * loaded and one level remains. At a song level, loadData lists the folder's songs again with
     * their favorite marks, and false redisplays the current songs. key is the full path of the
     * folder to select.
     */
    private void openFolder(final String path, final String key, boolean loadData,
                            final boolean displayData) {
        if (getLevelCount() - depth > 0 && !fromHistory) {
            // The folder list in memory is reused only when the caller wants it shown, it is not
            // empty, and exactly one folder level remains.
            if (folders.size() > 0 && displayData && getLevelCount() - depth == 1) {
                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                emptyImage.setVisibility(View.GONE);
                gridView.setAdapter(gridAdapter);
                gridAdapter.notifyDataSetChanged();
                if (key != null) {
                    for (int i = 0; i < folders.size(); i++) {
                        if (key.equals(folders.get(i).folderPath)) {
                            gridView.setSelection(i);
                            break;
                        }
                    }
                }
                updateCount(folders.size());
            } else {
                // The old folders are cleared and the grid redrawn at once, so stale folders are
                // not shown while the scan runs.
                folders.clear();
                gridAdapter.notifyDataSetChanged();
                scanning = true;
                folderIndexRank = 0;
                folderTimer = new Timer();
                folderTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        File[] folderarray = new File(path).listFiles();
                        final ArrayList<FolderItem> found = new ArrayList<FolderItem>();
                        for (int i = 0; i < folderarray.length; i++) {
                            if (folderarray[i].isDirectory()) {
                                FolderItem folder = new FolderItem();
                                folder.folderName = folderarray[i].getName();
                                folder.folderPath = folderarray[i].getAbsolutePath();
                                // The icon is read from icon.png inside each folder.
                                folder.icon = Drawable.createFromPath(folder.folderPath
                                        + "/icon.png");
                                found.add(folder);
                            }
                        }
                        sortFolders(found);
                        if (key != null) {
                            for (int i = 0; i < found.size(); i++) {
                                if (key.equals(found.get(i).folderPath)) {
                                    folderIndexRank = i;
                                    break;
                                }
                            }
                        }
                        scanning = false;
                        uiHandler.obtainMessage(2, found).sendToTarget();
                    }
                }, 0);
            }
            currentPath = path;
            title = currentPath;
            // Mode 1 hides the details and view-switch buttons on folder grids.
            this.updateButtons(1);
            return;
        }

        final File[] files;
        if (loadData) {
            File directory = new File(path);
            currentPath = path;
            title = currentPath;
            files = directory.listFiles();
            if (files != null && !gridMode && files.length > 100) {
                waitingText.setVisibility(View.VISIBLE);
                waitingBar.setVisibility(View.VISIBLE);
            }
            // A new folder always opens at its first song.
            listIndex = 0;
            rootScanTimer = new Timer();
            rootScanTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The folder's favorites file is read once, and each song is marked type 1
                    // when its name appears in it, otherwise type 0.
                    String favoriteList = readFavoriteList(path);
                    // built on this thread; message 4 hands it to the list on the UI thread
                    final ArrayList<TrackItem> songs = new ArrayList<TrackItem>();

                    for (int i = 0; i < files.length; i++) {
                        if (isSongFile(files[i].getName())) {
                            String mName = files[i].getName().substring(0, files[i].getName().length() - 3);
                            TrackItem item = new TrackItem(mName, files[i].getAbsolutePath(),
                                    !isFavorite(favoriteList, mName) ? 0
                                            : 1);
                            if (!gridMode)
                                readSongInfo(files[i].getAbsolutePath(), item);
                            else
                                item.refreshPlayback(playerState, ActivitySpectrum.this);
                            songs.add(item);
                        }
                    }
                    sortSongs(songs);
                    uiHandler.obtainMessage(4, songs).sendToTarget();
                }
            }, 0);
        } else if (!loadData) {// redisplay the current list
            if (!gridMode) {
                listIndex = listView.getFirstVisiblePosition();
                if (songs.size() > 100 && songs.get(0).progress < 0) {
                    waitingText.setVisibility(View.VISIBLE);
                    waitingBar.setVisibility(View.VISIBLE);
                }
                // The background loop walks a copy of the list, so later changes to songs do not
                // change its size while it runs; the items themselves are the same objects.
                final ArrayList<TrackItem> current = new ArrayList<TrackItem>(songs);
                refreshTimer = new Timer();
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (current.size() > 0 && current.get(0).progress < 0) {// song info not read yet
                            int count = current.size();
                            for (int i = 0; i < count; i++) {
                                readSongInfo(current.get(i).name, current.get(i));
                            }
                        }
                        uiHandler.sendEmptyMessage(4);
                    }
                }, 0);
            } else {
                listIndex = gridView.getFirstVisiblePosition();
                uiHandler.sendEmptyMessage(4);
            }
        }
        // Only a new song folder checks for an info page through mode 2.
        if (loadData)
            this.updateButtons(2);
    }

    /**
     * Updates the favorites file of one folder, named by session id plus "favorites.fss", which
     * holds one string written by writeUTF with file names joined by '&'. Names without ".ss" get
     * it first. Adding "b" to "a.ss" gives "a.ss&b.ss", and to a new file gives "b.ss"; a name
     * already present is appended again. Removing "b.ss" from "a.ss&b.ss&c.ss" deletes "&b.ss" and
     * gives "a.ss&c.ss". Removing from a file that did not exist writes "".
     */
    private void updateFavorites(String root, String[] mSong, boolean add) {
        if (mSong.length <= 0) return;
        for (int i = 0; i < mSong.length; i++) {
            if (!this.isSongFile(mSong[i])) {
                mSong[i] = mSong[i] + ".ss";
            }
        }
        // The file is created first when absent, so the write below always has a target even when
        // there is nothing to add.
        File file = new File(root + "/" + AppGlobals.getSession(this).getSessionId() + "favorites.fss");
        String out = "";
        String currentFavorites = null;
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            currentFavorites = readFavoriteList(root);
        }

        if (add) {
            if (currentFavorites == null) {
                out = mSong[0];
                for (int i = 1; i < mSong.length; i++) {
                    out += "&" + mSong[i];
                }
            } else {
                for (int i = 0; i < mSong.length; i++) {
                    currentFavorites += "&" + mSong[i];
                }
                out = currentFavorites;
            }
        } else {
            if (currentFavorites != null) {
                int pos = 0;
                for (int i = 0; i < mSong.length; i++) {
                    pos = currentFavorites.indexOf(mSong[i]);
                    // Removing the first entry leaves a leading '&': "a.ss&b.ss" minus "a.ss"
                    // gives "&b.ss". That is why a match at index 1 after that '&' also counts as
                    // first. Removing "b.ss" from "&b.ss" then gives "".
                    if (pos == 0 || (pos == 1 && currentFavorites.charAt(0) == '&')) { // means first one
                        currentFavorites = currentFavorites.substring(pos == 0 ? mSong[i].length() : mSong[i].length() + 1);
                    } else if (pos > 0) {
                        currentFavorites = currentFavorites.replace("&" + mSong[i], "");
                    }

                }
                out = currentFavorites;
            }
        }
        System.out.println(out);
        // writeUTF accepts at most 65535 encoded bytes; a longer list throws, and that exception
        // is only printed.
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
            dos.writeUTF(out);
            dos.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Appends the user links stored under the root's history folder: an int, a count, then two UTF
     * strings per link, each becoming a type 6 item. If reading fails partway, the links read so
     * far stay in arr and the error is only printed.
     */
    private void loadLinks(ArrayList<TrackItem> arr) {
        String path = AppGlobals.getRootPath() + "/history/" + AppGlobals.getSession(this).getSessionId
                () + "links";
        File file = new File(path);
        if (file.exists()) {
            try {
                DataInputStream dis = new DataInputStream(new FileInputStream(file));

                @SuppressWarnings("unused")
                int version = dis.readInt();
                int count = dis.readInt();
                String name;
                String thePath;
                for (int i = 0; i < count; i++) {
                    name = dis.readUTF();
                    thePath = dis.readUTF();
                    // 6: user link
                    arr.add(new TrackItem(name, thePath, 6));
                }
                dis.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Maps F1 to F8 onto the bottom buttons by calling buttonTouchListener with a synthetic event
     * that carries the key's action. KeyEvent.ACTION_DOWN and ACTION_UP equal
     * MotionEvent.ACTION_DOWN and ACTION_UP (0 and 1), so key down shows the pressed image and key
     * up runs the action. These keys are consumed even when the button is hidden; F1 always
     * reaches the home button. Repeated presses are ignored.
     */
    private boolean dispatchRemoteKey(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_F2:
                    if (rankSearchButton.getVisibility() == View.VISIBLE) {
                        buttonTouchListener.onTouch(rankSearchButton, MotionEvent.obtain(0L, 0L, event
                                .getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
                    }
                    return true;
                case KeyEvent.KEYCODE_F3:
                    if (fileSearchButton.getVisibility() == View.VISIBLE) {
                        buttonTouchListener.onTouch(fileSearchButton, MotionEvent.obtain(0L, 0L,
                                event.getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
                    }
                    return true;
                case KeyEvent.KEYCODE_F4:
                    if (collectButton.getVisibility() == View.VISIBLE) {
                        buttonTouchListener.onTouch(collectButton, MotionEvent.obtain(0L, 0L, event
                                .getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
                    }
                    return true;
                case KeyEvent.KEYCODE_F5:
                    if (switchListButton.getVisibility() == View.VISIBLE) {
                        buttonTouchListener.onTouch(switchListButton, MotionEvent.obtain(0L, 0L,
                                event.getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
                    }
                    return true;
                case KeyEvent.KEYCODE_F6:
                    if (detailsButton.getVisibility() == View.VISIBLE) {
                        buttonTouchListener.onTouch(detailsButton, MotionEvent.obtain(0L, 0L, event
                                .getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
                    }
                    return true;
                case KeyEvent.KEYCODE_F7:
                    if (helpButton.getVisibility() == View.VISIBLE) {
                        buttonTouchListener.onTouch(helpButton, MotionEvent.obtain(0L, 0L, event
                                .getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
                    }
                    return true;
                case KeyEvent.KEYCODE_F8:
                    if (aboutButton.getVisibility() == View.VISIBLE) {
                        buttonTouchListener.onTouch(aboutButton, MotionEvent.obtain(0L, 0L, event
                                .getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
                    }
                    return true;
                case KeyEvent.KEYCODE_F1:
                    buttonTouchListener.onTouch(homeButton, MotionEvent.obtain(0L, 0L, event
                            .getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
                    return true;
            }
        }
        return false;
    }

    /**
     * Stores only the type 6 items from arr, after the int 11 and their count. With no links the
     * file is deleted, so loadLinks adds nothing.
     */
    private void saveLinks(ArrayList<TrackItem> arr) {
        int count = 0;
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).position == 6) {
                count++;
            }
        }
        String thePath = AppGlobals.getRootPath() + "/history/" + AppGlobals.getSession(this).getSessionId()
                + "links";
        File file = new File(thePath);
        if (count == 0) {
            if (file.exists()) {
                file.delete();
            }
            return;
        }
        try {
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file));
            dos.writeInt(11);
            dos.writeInt(count);
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).position == 6) {
                    dos.writeUTF(arr.get(i).path);
                    dos.writeUTF(arr.get(i).name);
                }
            }
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false when songPath is not a regular file, which callers take as a folder to enter.
     * A file that does not end in ".ss" returns true with no action, so callers neither open it
     * nor enter it. A song is passed to the player through the "musicpath" value, and i is
     * remembered in playingIndex.
     */
    private boolean openSong(String songPath, int i) {
        File song = new File(songPath);
        if (!song.isFile()) return false;
        if (!isSongFile(song.getName())) return true;

        String name = song.getName().substring(0, song.getName().length() - 3);
        pathText.setText("上次打开: " + name);
        AppGlobals.clearUrls();
        AppGlobals.putUrl("musicpath", songPath);
        startActivity(new Intent(this, ActivityPlayForm.class));
        if (gridMode)
            listAdapter.notifyDataSetChanged();
        playingIndex = i;
        overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
        return true;
    }

    /**
     * Insertion sort by folderName with String.compareTo, which is case-sensitive. Element i moves
     * left past every larger neighbor, and equal names keep their order. For [c, a, b]: a moves to
     * the front to give [a, c, b], then b stops after a to give [a, b, c].
     */
    private void sortFolders(ArrayList<FolderItem> fileItems2) {
        int count = fileItems2.size();
        if (count <= 1) {
            return;
        }
        int j = 0;
        int n = count;
        for (int i = 1; i < n; i++) {
            j = i;
            while ((j > 0) && (fileItems2.get(i).folderName
                    .compareTo(fileItems2.get(j - 1).folderName) < 0)) {
                j--;
            }
            if (j < i) {
                FolderItem temp;
                temp = fileItems2.get(i);
                fileItems2.remove(i);
                fileItems2.add(j, temp);
            }
        }

    }

    /**
     * Sorts by path with the same insertion sort, then moves every folder (type 2) to the front
     * while keeping the sorted order inside both groups. For [f1.ss, dirA, f0.ss, dirB] sorted by
     * path, the folders come first, in path order, followed by the songs in path order.
     */
    private void sortSongs(ArrayList<TrackItem> list) {
        int count = list.size();
        if (count <= 1) {
            return;
        }
        int j = 0;
        int n = count;
        for (int i = 1; i < n; i++) {
            j = i;
            while ((j > 0) && (list.get(i).path
                    .compareTo(list.get(j - 1).path) < 0)) {
                j--;
            }
            if (j < i) {
                TrackItem temp;
                temp = list.get(i);
                list.remove(i);
                list.add(j, temp);
            }
        }
        // folders (type 2) go to the front
        ArrayList<TrackItem> linkArr = new ArrayList<TrackItem>();
        // i is decremented after each removal, so the element that shifts into slot i is not
        // skipped.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).position == 2) {
                linkArr.add(list.get(i));
                list.remove(i);
                i--;
            }
        }

        // Inserting at 0 from the last folder back to the first keeps the folders in sorted order.
        for (int i = linkArr.size() - 1; i >= 0; i--) {
            list.add(0, linkArr.get(i));
        }

        linkArr.clear();
    }

    /**
     * Collects every favorite song under path and marks each type 1. At the root the queue starts
     * with the first seven title folders (titles 0 to 6) instead of the root itself, so no other
     * folder at the root is visited. Elsewhere the walk starts at path. Each folder's favorite
     * names are checked on disk, and only existing ".ss" files are kept.
     */
    private void loadFavorites(final String path) {
        scanning = true;
        waitingText.setVisibility(View.VISIBLE);
        waitingBar.setVisibility(View.VISIBLE);
        updateButtons(4);
        favoriteTimer = new Timer();
        favoriteTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ArrayList<File> subs = new ArrayList<File>();
                File top;
                if (path.equals(AppGlobals.getRootPath())) {
                    for (int i = 0; i < 7; i++) {
                        subs.add(new File(path + "/" + AppGlobals.getTitles()[i]));
                    }
                    // top must equal subs.get(0), because the loop's remove(0) treats the head of
                    // the queue as the folder being read.
                    top = subs.get(0);
                } else {
                    top = new File(path);
                    if (top.exists())
                        subs.add(top);
                }
                // built on this thread; message 3 hands it to the list on the UI thread
                final ArrayList<TrackItem> songs = new ArrayList<TrackItem>();
                while (subs.size() > 0 && scanning) {
                    subs.remove(0);
                    String favoriteList = readFavoriteList(top.getAbsolutePath());
                    if (favoriteList != null && favoriteList.length() > 0) {
                        String[] favoriteArray = favoriteList.split("&");
                        for (int i = 0; i < favoriteArray.length; i++) {
                            File item = new File(top.getAbsolutePath() + "/" + favoriteArray[i]);
                            if (isSongFile(favoriteArray[i]) && item.exists()) {
                                TrackItem cur = new TrackItem(favoriteArray[i].substring(0,
                                        favoriteArray[i].length() - 3),
                                        item.getAbsolutePath(), 1);
                                if (!gridMode)
                                    readSongInfo(cur.name, cur);
                                else {
                                    cur.refreshPlayback(playerState, ActivitySpectrum.this);
                                }
                                songs.add(cur);
                            }
                        }
                    }
                    // Subfolders are queued after the favorites are read, so a folder that does
                    // not exist yields no favorites and no subfolders.
                    File[] files = top.listFiles();
                    if (files != null) {
                        for (int i = 0; i < files.length; i++) {
                            if (files[i].isDirectory()) {
                                subs.add(files[i]);
                            }
                        }
                    }
                    if (subs.size() > 0) {
                        top = subs.get(0);
                    }
                }
                scanning = false;
                sortSongs(songs);
                uiHandler.obtainMessage(3, songs).sendToTarget();
            }
        }, 0);
    }

    /**
     * Returns the '&'-joined favorites string of one folder, or null when the file is absent or
     * any read fails.
     */
    private String readFavoriteList(String root) {
        DataInputStream dis;
        File file = new File(root + "/" + AppGlobals.getSession(this).getSessionId() + "favorites.fss");
        if (file.exists()) {
            try {

                dis = new DataInputStream(new FileInputStream(file));
                String out = dis.readUTF();

                dis.close();
                return out;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Matches whole entries only: for list "ab.ss&c.ss", the name "ab" matches and "b" does not. A
     * null list means nothing is a favorite.
     */
    private boolean isFavorite(String favoriteList, String name) {
        if (favoriteList == null) return false;
        String[] names = favoriteList.split("&");
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name + ".ss")) return true;
        }
        return false;
    }

    private void updateCount(int num) {
        pathText.setText(title);
        countText.setText(num + "");
    }

    /**
     * True only for names longer than three characters whose last ".ss" ends the name: "a.ss"
     * passes, while ".ss" and "a.ss.bak" fail.
     */
    private boolean isSongFile(String s) {
        if (s.length() <= 3) return false;
        return s.lastIndexOf(".ss") == s.length() - 3;
    }

    /**
     * Returns the flag stored for key among titles 0 to getTitleCount() - 2. A null key or one
     * that is not found, such as "collect" or "search", gives 0, which makes every level a song
     * level.
     */
    private int getLevelCount() {
        if (key != null) {
            for (int i = 0; i < AppGlobals.getTitleCount() - 1; i++) {
                if (key.equals(AppGlobals.getTitles()[i])) {
                    return AppGlobals.getFlags()[i];
                }
            }
        }
        return 0;
    }

    /**
     * Shows the folders in gridView through gridAdapter with index selected. Under the violin
     * settings, the first grid after onResume also asks for grid focus 200 ms later through
     * message 5.
     */
    private void showFolderGrid(int index) {
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        gridAdapter.setItems(folders);
        gridView.setAdapter(gridAdapter);

        gridAdapter.notifyDataSetChanged();
        gridView.setSelected(true);
        gridView.setSelection(index);
        // The empty image is held back while a scan runs, so an empty grid during loading does not
        // look like an empty folder.
        if (folders.size() == 0 && !scanning) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.GONE);
        }
        updateCount(folders.size());
        if (firstShow && (AppConfig.defaultInstrument.equals("voilin") || AppConfig.violinEnabled)) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    uiHandler.sendEmptyMessage(5);
                }
            }, 200);
        }
    }

    /**
     * Must run after setContentView and before any other method, because every other method uses
     * these views, adapters, lists and the PlaybackEngine. The about button is wired only when
     * feature 2 is enabled and is hidden otherwise.
     */
    @SuppressWarnings("deprecation")
    private void bindViews() {
        listView = (ListView) findViewById(R.id.nextListViewMain);
        gridView = (GridView) findViewById(R.id.nextGridViewMain);
        pathText = (TextView) findViewById(R.id.nextTextViewPath);
        countText = (TextView) findViewById(R.id.nextTextViewNum);
        waitingText = (TextView) findViewById(R.id.nextTextViewWaiting);
        waitingBar = (ProgressBar) findViewById(R.id.nextProgressBarWaiting);
        emptyImage = (ImageView) findViewById(R.id.nextImageViewNull);
        backButton = (Button) findViewById(R.id.nextButtonBack);
        homeButton = (Button) findViewById(R.id.nextButtonHome);
        collectButton = (Button) findViewById(R.id.nextButtonCollect);
        rankSearchButton = (Button) findViewById(R.id.nextButtonRankSearch);
        fileSearchButton = (Button) findViewById(R.id.nextButtonFileSearch);
        switchListButton = (Button) findViewById(R.id.nextButtonSwitchList);
        detailsButton = (Button) findViewById(R.id.nextButtonDetails);
        helpButton = (Button) findViewById(R.id.nextButtonHelp);
        aboutButton = (Button) findViewById(R.id.nextButtonAbout);

        gridAdapter = new IconListAdapter(this);
        listAdapter = new FolderGridAdapter(this);
        tableAdapter = new RankAdapter(this);
        folders = new ArrayList<FolderItem>();
        songs = new ArrayList<TrackItem>();
        waitingText.setVisibility(View.GONE);
        waitingBar.setVisibility(View.GONE);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        gridView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemLongClickListener(itemLongClickListener);

        backButton.setOnTouchListener(buttonTouchListener);
        if (FeatureSupport.isEnabled(2)) {
            aboutButton.setOnTouchListener(buttonTouchListener);
        } else
            aboutButton.setVisibility(View.GONE);
        helpButton.setOnTouchListener(buttonTouchListener);
        fileSearchButton.setOnTouchListener(buttonTouchListener);
        rankSearchButton.setOnTouchListener(buttonTouchListener);
        homeButton.setOnTouchListener(buttonTouchListener);
        collectButton.setOnTouchListener(buttonTouchListener);
        detailsButton.setOnTouchListener(buttonTouchListener);
        switchListButton.setOnTouchListener(buttonTouchListener);

        listView.setCacheColorHint(0);
        gridView.setCacheColorHint(0);

        musicHelper = new PlaybackEngine();
    }

    /**
     * Shows songs in gridView through listAdapter. The adapter is set only when gridView holds
     * another one; otherwise it is just notified.
     */
    private void showSongGrid(int index) {
        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        gridView.setSelected(true);
        listAdapter.setItems(songs);
        if (gridView.getAdapter() != listAdapter) {
            gridView.setAdapter(listAdapter);
        }
        listAdapter.notifyDataSetChanged();
        gridView.setSelection(index);
        if (songs.size() == 0 && !scanning) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.GONE);
        }
        updateCount(songs.size());
    }

    /**
     * Rebuilds songs as the stored links followed by one type 7 add entry, which addLink keeps
     * last. currentPath becomes "/" and mode 0 hides most buttons.
     */
    private void showRootList() {
        songs.clear();
        loadLinks(songs);
        TrackItem link;
        // 7: "add link" entry
        link = new TrackItem("添加链接", "", 7);
        songs.add(link);
        title = "用户自定义区";
        currentPath = "/";
        showSongGrid(0);
        updateButtons(0);
    }

    /**
     * The list form of showSongGrid, using tableAdapter in listView with the same empty-image and
     * count rules.
     */
    public void showSongList(int index) {
        gridView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        listView.setSelected(true);
        tableAdapter.setItems(songs);
        if (listView.getAdapter() != tableAdapter) {
            listView.setAdapter(tableAdapter);
        }
        tableAdapter.notifyDataSetChanged();
        listView.setSelection(index);
        if (songs.size() == 0 && !scanning) {
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            emptyImage.setVisibility(View.GONE);
        }
        updateCount(songs.size());
    }

    /**
     * Asks before removing the item at position from songs. On OK the remaining links are saved
     * and message 4 redraws the list that is already held.
     */
    protected void confirmDelete(String message, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setTitle(R.string.string_main_tip);

        builder.setPositiveButton(R.string.string_main_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                        if (songs != null) {
                            songs.remove(position);
                            saveLinks(songs);
                            uiHandler.sendEmptyMessage(4);
                        }
                    }

                });

        builder.setNegativeButton(
                R.string.string_main_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }

                });

        builder.create().show();
    }

    /**
     * Timer.cancel drops the scheduled tasks, but a task that is already running finishes its run;
     * goBack therefore also clears scanning to stop a walk in progress. Each field is set to null
     * so that it is cancelled only once.
     */
    private void cancelTimers() {
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
        if (folderTimer != null) {
            folderTimer.cancel();
            folderTimer = null;
        }
        if (rootScanTimer != null) {
            rootScanTimer.cancel();
            rootScanTimer = null;
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (favoriteTimer != null) {
            favoriteTimer.cancel();
            favoriteTimer = null;
        }
        if (difficultyTimer != null) {
            difficultyTimer.cancel();
            difficultyTimer = null;
        }
        if (keywordTimer != null) {
            keywordTimer.cancel();
            keywordTimer = null;
        }
    }

    /**
     * Shows every bottom button first, except the level search button when oemBexsm is set, and
     * then hides the buttons each mode does not use. The modes are 0 link list, 1 folder grid, 2
     * song folder, 3 user-link folder, 4 favorites, 5 search results.
     */
    private void updateButtons(int mode) {
        fileSearchButton.setVisibility(View.VISIBLE);
        if (!AppConfig.oemBexsm)
            rankSearchButton.setVisibility(View.VISIBLE);
        detailsButton.setVisibility(View.VISIBLE);
        collectButton.setVisibility(View.VISIBLE);
        switchListButton.setVisibility(View.VISIBLE);
        switch (mode) {
            case 0:// link list
                detailsButton.setVisibility(View.GONE);
                collectButton.setVisibility(View.GONE);
                switchListButton.setVisibility(View.GONE);
                rankSearchButton.setVisibility(View.GONE);
                fileSearchButton.setVisibility(View.GONE);
                break;
            case 1:// folder grid
                detailsButton.setVisibility(View.GONE);
                switchListButton.setVisibility(View.GONE);
                break;
            case 2:// song folder, details only with an info page
                // The details button stays only when the folder has an info page at info/info.htm.
                File ref = new File(currentPath + "/info/info.htm");
                if (ref.exists()) {
                    break;
                } else {
                    detailsButton.setVisibility(View.GONE);
                }
                break;
            case 3:
                detailsButton.setVisibility(View.GONE);
                collectButton.setVisibility(View.GONE);
                rankSearchButton.setVisibility(View.GONE);
                fileSearchButton.setVisibility(View.GONE);
                break;
            case 4:// favorites
                detailsButton.setVisibility(View.GONE);
                collectButton.setVisibility(View.GONE);
                rankSearchButton.setVisibility(View.GONE);
                break;
            case 5:// search results
                detailsButton.setVisibility(View.GONE);
                rankSearchButton.setVisibility(View.GONE);
                fileSearchButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Returning true consumes the long press, so no click follows it. In the link area only type 6
     * links can be deleted, after confirmation. Elsewhere, only at song levels or in results, a
     * type 1 song is removed from favorites and any other item is added. Then the view is redrawn
     * near its scroll position.
     */
    public AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View v, final int position, long id) {
            if (AppGlobals.getTitles()[7].equals(key)) {
                // 6: user link
                if (songs.get(position).position == 6)
                    confirmDelete("你希望删除链接 " + songs.get(position).path + " ?", position);
            } else {
                if (!(getLevelCount() - depth > 0 && !fromHistory)) {
                    if (songs.get(position).position == 1) {
                        removeFromFavorites(position);
                    } else {
                        addToFavorites(position);
                    }
                    refreshScroll();
                }
            }

            return true;
        }

    };

    /**
     * In every case the toast message 6 is sent, except when hardware MIDI is allowed and oemBexsm
     * is not set. When hardware MIDI is allowed, featureO is turned off, and with oemBexsm set
     * flagX is also set.
     */
    @Override
    public void onConnected() {
        if (PlaybackController.isHardwareMidiAllowed()) {
            AppConfig.featureO = false;
            if (AppConfig.oemBexsm) {
                uiHandler.sendEmptyMessage(6);
                AppConfig.flagX = true;
            }

        } else {
            uiHandler.sendEmptyMessage(6);
            System.out.println("plug find device");
        }

    }

    /**
     * Marks the item type 1 and writes it to its folder's favorites file. The folder is everything
     * before the last '/' of the item's name field, and the entry is its path field.
     */
    public void addToFavorites(int position) {
        songs.get(position).position = 1;
        String songPath = songs.get(position).name;
        String root = songPath.substring(0, songPath.lastIndexOf("/"));
        updateFavorites(root, new String[]{songs.get(position).path}, true);
    }

    /**
     * Inserts before the last item so the add entry stays at the end: [L1, add] becomes [L1, new,
     * add]. An empty list inserts at 0. The list is redrawn and all links are saved again.
     */
    public void addLink(TrackItem mItem) {
        int num = songs.size();
        int index = num > 0 ? num - 1 : num;
        songs.add(index, mItem);
        uiHandler.sendEmptyMessage(4);
        saveLinks(songs);
    }

    /**
     * Copies the play count and device id from the player into the item last opened; with no
     * opened item (-1) nothing changes.
     */
    public void onPlayerUpdate(ScoreIndexFile SS) {
        if (songs != null && playingIndex >= 0) {
            songs.get(playingIndex).total = SS.getPlayCount();
            songs.get(playingIndex).status = SS.getDeviceId();
        }
    }

    @Override
    public void onVersionFound(String latest) {
        if (latest != null)
            setStatus(latest);
    }

    /**
     * The order matters. Timers are cancelled first, and a running scan is only stopped. Results
     * return to their origin folder. Otherwise it moves up one level, or leaves when depth is 0,
     * or depth is 1 in practice mode. In the link area, depth 2 at "/r/a/b" becomes depth 1 with
     * loadDirectory("/r/a", "/r/a/b"); reaching depth 0 passes null and shows the link list.
     */
    public void goBack() {
        cancelTimers();

        System.gc();
        if (scanning) {
            scanning = false;
            showToast("已强制停止");
            return;
        }
        if (fromHistory) {
            fromHistory = false;
            if (key.equals(AppGlobals.getTitles()[7])) {
                loadDirectory(currentPath, null, true);
            } else if (key.equals("collect")) {
                title = "显示所有收藏曲谱";
                loadFavorites(currentPath);
            } else
                openFolder(title = currentPath, null, true, true);
            return;
        }
        if (depth > 0 && !(inPracticeMode && depth <= 1)) {
            if (key.equals(AppGlobals.getTitles()[7])) {
                String path = null;
                if (--depth > 0)
                    path = currentPath.substring(0, currentPath.lastIndexOf("/"));
                loadDirectory(path, currentPath, true);
            } else {
                depth--;
                openFolder(currentPath.substring(0, currentPath.lastIndexOf("/")), currentPath,
                        true, true);
            }
        } else {
            exitToMain();
            depth = 0;
        }
    }

    /**
     * Sends 11 (finished) once progress reaches the remote resource count, and 10 (advance the
     * bar) before that.
     */
    @Override
    public void onProgress(int progress) {
        updateHandler.sendEmptyMessage(progress >= ResourceUpdater.remoteCount ? 11 : 10);
    }

    /**
     * Runs update work on the main thread: 1 offers an app update, 9 offers a resource update, 10
     * and 11 move and close the progress dialog, and 12 installs a downloaded package.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySpectrum.this);
                    builder.setTitle(R.string.string_scc_updatetitle);
                    String notes = VersionChecker.latestVersion;
                    builder.setMessage("新版本增加了以下特性：\r\n" + notes + "\r\n是否立即下载更新？");
                    builder.setPositiveButton(R.string.string_main_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The download uses the string last passed to setStatus and
                                    // the fixed file name "scc_updata.apk".
                                    updater.download(updateNotes, "scc_updata.apk");
                                }
                            });
                    builder.setNegativeButton(R.string.string_main_cancel,
                            null);
                    builder.show();
                    break;
                case 9://update songs
                    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(
                            ActivitySpectrum.this);
                    dlgBuilder.setTitle("资源更新");
                    dlgBuilder.setMessage("发现配套音乐文件需要更新，是否开始自动更新？");

                    dlgBuilder.setPositiveButton(R.string.string_main_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    progressDialog = new ProgressDialog(
                                            ActivitySpectrum.this);
                                    progressDialog
                                            .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                                    progressDialog.setTitle("资源更新");
                                    progressDialog.setMessage("正在自动更新中，请勿退出！");
                                    progressDialog
                                            .setIcon(android.R.drawable.ic_dialog_alert);
                                    progressDialog.setCancelable(true);
                                    progressDialog
                                            .setCanceledOnTouchOutside(false);
                                    progressDialog
                                            .setMax(ResourceUpdater.remoteCount);
                                    progressDialog.show();
                                    // The bar starts at 1 of remoteCount. Keeping the screen on
                                    // through backButton holds the display awake until message 11
                                    // turns it off.
                                    progressDialog.setProgress(1);
                                    backButton.setKeepScreenOn(true);
                                    ResourceUpdater.downloadResources(SettingDevice.loadVersionName(ActivitySpectrum
                                            .this), ActivitySpectrum.this, 100, SmartEncrypt.getKey());
                                }
                            });
                    dlgBuilder.setNegativeButton(R.string.string_main_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dlgBuilder.show();
                    break;
                case 10:
                    progressDialog.setProgress(ResourceUpdater.localIndex);
                    return;
                case 11:
                    progressDialog.cancel();
                    backButton.setKeepScreenOn(false);
                    break;
                case 12:
                    File file = new File(AppGlobals.getRootPath());
                    if (!file.exists()) return;
                    file = new File(file, "update");
                    if (!file.isDirectory()) return;
                    file = new File(file, ActivitySpectrum.this.updateFileName);
                    if (file.exists()) {
                        // The file name is read as "<package>-<version>.apk": the part after the
                        // first '-' loses its last four characters. A name without '-' is deleted.
                        // A package installed with the same versionName is deleted too; any other
                        // case opens the package installer for the file.
                        String[] strs = ActivitySpectrum.this.updateFileName.split("-");
                        if (strs.length > 1) {

                            String packageName = strs[0];
                            String version = strs[1];
                            version = version.substring(0, version.length() - 4);
                            PackageManager pm = getPackageManager();
                            List<PackageInfo> packages = pm.getInstalledPackages(0);

                            PackageInfo installed = null;
                            for (PackageInfo packageInfo : packages) {
                                if (packageName.equals(packageInfo.packageName)) {
                                    installed = packageInfo;
                                    break;
                                }
                            }
                            if (installed != null) {
                                if (!version.equals(installed.versionName)) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(file), "application/vnd" +
                                            ".android.package-archive");
                                    startActivity(intent);
                                } else
                                    file.delete();
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd." +
                                        "android.package-archive");
                                startActivity(intent);
                            }
                        } else
                            file.delete();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Resets depth, shared values, the guide and key before leaving. With a version code above
     * 1000 and no external launch it opens ActivityMain; after an external launch it shuts the
     * MIDI engine and ends the process; otherwise it clears the activity stack, resets the session
     * timer and finishes.
     */
    public void exitToMain() {
        exiting = true;
        depth = 0;
        AppGlobals.popActivity();
        AppGlobals.clearUrls();
        RobotGuide.stopGuide();
        key = null;
        System.gc();
        if (SettingDevice.loadVersionCode(this) > 1000 && !launchedExternally) {
            startActivity(new Intent(this, ActivityMain.class));
            overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
        } else if (launchedExternally) {
            MidiEngine.shutdown();
            System.exit(0);
        } else {
            AppGlobals.clearActivityStack();
            SettingDevice.resetSessionTimer(this);
            finish();
        }
    }

    /**
     * The folder path is first tried as a song through openSong, and only when that returns false
     * is it entered as a folder. An index past the end is ignored.
     */
    public void openFolderAt(int i) {
        if (i < folders.size() && !openSong(folders.get(i).folderPath, i)) {
            depth++;
            openFolder(folders.get(i).folderPath, null, true, false);
        }
    }

    /**
     * Keeps status as updateNotes for the download started from message 1, then shows that prompt.
     */
    public void setStatus(String status) {
        updateNotes = status;
        updateHandler.sendEmptyMessage(1);
    }

    /**
     * Clears the remembered item only when playingIndex is above 0, redrawing the grid first in
     * grid mode.
     */
    public void resetPlayPosition() {
        if (playingIndex > 0) {
            if (gridMode)
                listAdapter.notifyDataSetChanged();
            playingIndex = -1;
        }
    }

    /**
     * Song-level click: a regular file goes to openSong, and anything else is entered as a folder
     * one level deeper.
     */
    public void openSongAt(int i) {
        if (i < songs.size()) {
            if (!openSong(songs.get(i).name, i)) {
                depth++;
                openFolder(songs.get(i).name, null, true, false);
            }
        }
    }

    /**
     * Reuses one Toast and only changes its text, so a new message replaces the one on screen.
     * Nothing is shown while exiting, and any error from the toast is only printed.
     */
    public void showToast(String message) {
        if (!exiting) {
            try {
                if (toast == null)
                    toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
                else
                    toast.setText(message);
                toast.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * bindViews runs right after setContentView, because it looks up views from that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingDevice.setFullScreen(this);
        setContentView(R.layout.activityspectrum);
        bindViews();
        updater = new ApkDownloader(this);
    }

    @Override
    public void onApkReady(String file) {
        this.updateFileName = file;
        updateHandler.sendEmptyMessage(12);
    }

    @Override
    public void onUpdateNeeded() {
        updateHandler.sendEmptyMessage(9);
    }

    /**
     * A first back press runs goBack and is consumed; any other key goes to the remote key
     * mapping.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        } else {
            return dispatchRemoteKey(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return dispatchRemoteKey(keyCode, event);
    }

    /**
     * Records a pause that is not part of exiting, so the next onResume keeps the current view
     * instead of starting over, for example after returning from the player.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = !exiting;
    }

    public void removeFromFavorites(int position) {
        songs.get(position).position = 0;
        String songPath = songs.get((position)).name;
        String root = songPath.substring(0, songPath.lastIndexOf("/"));
        updateFavorites(root, new String[]{songs.get(position).path}, false);
    }

    /**
     * No user name is supplied to the device link.
     */
    @Override
    public String getUserName() {
        return null;
    }

    /**
     * In grid mode the given position is stored in the bitrate field of the item last opened.
     */
    public void savePlayPosition(int position) {
        if (this.gridMode && this.playingIndex >= 0) {
            songs.get(playingIndex).bitrate = position;
        }
    }

    /**
     * Redraws in the current form and selects four items past the first visible one when the view
     * is scrolled: first visible 8 selects 12, while 0 stays 0.
     */
    public void refreshScroll() {
        if (gridMode) {
            int pos = gridView.getFirstVisiblePosition();
            pos = pos > 0 ? pos + 4 : pos;
            showSongGrid(pos);
        } else {
            int pos = listView.getFirstVisiblePosition();
            pos = pos > 0 ? pos + 4 : pos;
            showSongList(pos);
        }

    }

    /**
     * Finds key from the "param" value, or else from the NEWFOLDER intent path without its leading
     * '/', and finishes for any other launch. An external launch also loads the config and starts
     * the version, resource and device checks. Unless returning from a pause, it then resets the
     * browsing state and opens the view for key. Shared values are cleared at the end.
     */
    @Override
    public void onResume() {
        super.onResume();
        ActivityMain.mainActivity = this;
        if (key == null && (key = AppGlobals.getUrl("param")) == null) {
            Intent intent = this.getIntent();
            if ("gogo.gogomusic.NEWFOLDER".equals(intent.getAction())) {
                // A path such as "/songs" becomes key "songs" and is put back as "param", so the
                // block below reads the same value.
                key = intent.getData().getPath();
                if (key.startsWith("/")) {
                    key = key.substring(1);
                }
                System.out.println("spectrum " + key);
                AppGlobals.putUrl("param", key);
                this.launchedExternally = true;
                AppConfig.loadConfig(new ConfigReader(getAssets()), new File(AppGlobals.getFileDir()));
                if (AppConfig.oemBexsm) {
                    aboutButton.setVisibility(View.GONE);
                    rankSearchButton.setVisibility(View.GONE);
                    helpButton.setVisibility(View.GONE);
                }
                if (!AppConfig.violinEnabled) {
                    if (AppConfig.oemBexsm) {
                        VersionChecker.checkVersion(SettingDevice
                                .loadVersionName(this), this);
                        ResourceUpdater.checkUpdate(SettingDevice
                                .loadVersionName(this), this, 100, SmartEncrypt.getKey());
                        if (PlaybackController.isHardwareMidiAllowed()) {
                            onConnected();
                        } else {
                            RingSync.scanBondedDevices(this);
                        }
                    } else
                        RingSync.syncRingState(this, this, null);
                }
            } else {
                this.finish();
                return;
            }
        }
        // Without the storage root nothing can be browsed, so the activity finishes.
        if (!AppGlobals.storageExists()) {
            this.finish();
            return;
        }
        exiting = false;
        if (!paused) {
            AppGlobals.pushActivity(this);
            key = AppGlobals.getUrl("param");
            currentPath = AppGlobals.getRootPath();
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            pathText.setText("正在加载中...");
            depth = 0;
            fromHistory = false;
            scanning = false;
            firstShow = true;
            playingIndex = -1;
            countText.setText("0");
            inPracticeMode = false;
            AppConfig.levelL = 0;
            if (key != null) {
                if (key.equals(AppGlobals.getTitles()[7])) {
                    showRootList();
                } else if (key.equals("collect")) {
                    title = "显示所有收藏曲谱";
                    loadFavorites(currentPath);
                } else if (key.equals("search")) {
                    title = "显示搜索到的曲谱";
                    scanByKeyword(currentPath, AppGlobals.getUrl("key"));
                } else {
                    currentPath += "/" + key;
                    // A key that contains this fixed text switches to practice mode: depth starts
                    // at 1, which goBack treats as the top, and key becomes "practice".
                    if (key.indexOf("贝尔希斯") >= 0) {
                        depth++;
                        key = "practice";
                        inPracticeMode = true;
                        AppConfig.levelL = 1;
                    }

                    if (AppConfig.oemBexsm && key.equals("exam")) {
                        AppConfig.levelL = 1;
                    }
                    title = currentPath;
                    // A category folder that does not exist under the root leaves at once through
                    // exitToMain.
                    if (new File(currentPath).exists()) {
                        openFolder(currentPath, null, true, false);
                    } else {
                        exitToMain();
                    }
                    RobotGuide.startSpectrumGuide(this);
                }
            } else {
                exitToMain();
            }
        }
        // Shared values are cleared after they are read, so old parameters cannot steer a later
        // resume, and the item last opened is released.
        AppGlobals.clearUrls();
        paused = false;
        resetPlayPosition();
    }

    /**
     * One entry of the folder grid: its display name, full path, and the icon read from icon.png
     * inside it.
     */
    class FolderItem {
        String folderName;
        String folderPath;
        Drawable icon;
    }

}
