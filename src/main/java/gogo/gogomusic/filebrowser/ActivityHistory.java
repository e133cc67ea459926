/*
 * Activity that browses a user's saved practice recordings under the app's history folder, one
 * subfolder per day, through a month calendar and through file lists. Calendar data is built on a
 * Timer thread by loadRecordsAsync and handed to the UI thread through the handler, which drops
 * results from any timer that is no longer taskTimer. Touches, synthetic touches made from key
 * presses, list clicks and dialogs all change the shared viewMode, listMode, pendingPath and
 * deleteChoice fields, and showConfirmDialog reads those fields to pick which delete runs. Uploads
 * and server queries also run on Timer threads and report back to the handler by message number.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.ActivityBrowser;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.RequestClient;
import gogo.gogomusic.common.WavConverter;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.player.ActivityPlayForm;
import gogo.gogomusic.pitch.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityHistory extends Activity implements ActionCallback {
	/**
	 * Parallel to TYPE_EXTENSIONS by index: index 1 pairs pcm files with "PCM" and index 2 pairs
	 * midi files with "MID"; the file scans in this class only test indexes 1 and 2.
	 */
	private static final String[] TYPE_LABELS = { "_A_M_R_", "PCM", "MID" };
	private static final String[] TYPE_EXTENSIONS = { "_A_M_R_", "pcm", "midi" };
	/**
	 * DELETE_DAYS, AGE_LABELS and the array from countRecordsByAge share indexes, so dialog entry
	 * i shows bucket i's count and deletes folders older than DELETE_DAYS[i] days; the final 0
	 * makes deleteRecordsOlderThan clear every day folder.
	 */
	public static final int[] DELETE_DAYS = { 90, 30, 21, 14, 7, 0 };
	public static final String[] AGE_LABELS = { "三个月前记录(", "一个月前记录(", "三周前记录(", "两周前记录(", "一周前记录(", "全部记录(" };

	/**
	 * 0 while the calendar is shown and 1 while a file list is shown; item clicks, long clicks,
	 * the confirm dialog and the back key all branch on it.
	 */
	private int viewMode = 0;
	/**
	 * Directory last listed by loadDirectory, reused by finishPendingDelete to refresh the list;
	 * it is reset to "" when the listing falls back to the calendar.
	 */
	private String currentPath = "";
	/**
	 * Target of the next confirmed single delete: a data file path in list mode or a day folder
	 * path in calendar mode.
	 */
	private String pendingPath;
	private TextView emptyText;
	private TextView userText;
	private ListView listView;
	private Button numButton;
	private Button collectButton;
	private Button backButton;
	private Button helpButton;
	private Button deleteButton;
	private HistoryAdapter listAdapter;
	private PlayHistory favorites;
	private ArrayList<HistoryItem> recordItems;
	private CalendarView recordStore;
	private ArrayList<CalendarDay> dayRecords;
	private TextView dateText;
	private Button preMonthButton;
	private Button preYearButton;
	private Button nextYearButton;
	private Button nextMonthButton;
	private RequestClient cloud;
	private HistoryItem pendingItem;
	private Toast toast;
	private DownloadProgressDialog loadingDialog;
	/**
	 * -1 when no age-based delete is pending, otherwise an index into DELETE_DAYS;
	 * showConfirmDialog checks it before viewMode.
	 */
	private int deleteChoice = -1;
	private TextView waitingText;
	private TableLayout waitingLayout;
	private Timer uploadTimer;
	/**
	 * Shared by calendar loading and the delete tasks; the handler compares message timers to this
	 * field to discard results from replaced loads.
	 */
	private Timer taskTimer;
	private int[] ageCounts;
	/**
	 * Which list is shown: 0 for a day folder, 1 for favorites, 2 for the local records list;
	 * finishPendingDelete uses it to pick what to reload.
	 */
	private int listMode;
	private int currentYear;
	private int currentMonth;
	private int currentDay;
	/**
	 * -1 while key focus is in the calendar grid; 0 to 3 select the previous-year, previous-month,
	 * next-month and next-year buttons in that order.
	 */
	private int focusIndex = -1;

	/**
	 * Each button shows its pressed drawable on ACTION_DOWN and acts on ACTION_UP; every path
	 * returns false so the view's own touch handling still runs. handleKeyEvent also calls this
	 * listener with synthetic events to reuse the same actions.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
			case R.id.historybtnblackCollect:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					collectButton.setBackgroundResource(R.drawable.buttonblackcollect1);
					return false;
				case MotionEvent.ACTION_UP:
					collectButton.setBackgroundResource(R.drawable.buttonblackcollect2);
					showFavorites();
					return false;
				default:
					return false;
				}
			case R.id.historybtnblackNum:
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				showLocalRecords();
				return false;
			case R.id.historybtnblackhelp:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					helpButton.setBackgroundResource(R.drawable.buttonblackhelp1);
					return false;
				case MotionEvent.ACTION_UP:
					helpButton.setBackgroundResource(R.drawable.buttonblackhelp2);
					Intent helpIntent = new Intent(ActivityHistory.this, ActivityBrowser.class);
					// The shared URL map is cleared first so the help page key is the only entry
					// the browser activity finds in it.
					AppGlobals.clearUrls();
					AppGlobals.putUrl("url", AppConfig.oemEdition ? "file:///android_asset/smart_help/history_page_oem_800.html" : "file:///android_asset/smart_help/history_page.html");
					startActivity(helpIntent);
					overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
					return false;
				default:
					return false;
				}
			case R.id.historybtnblackdelete:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					deleteButton.setBackgroundResource(R.drawable.buttonblackdelete1);
					return false;
				case MotionEvent.ACTION_UP:
					deleteButton.setBackgroundResource(R.drawable.buttonblackdelete2);
					// Counts are recomputed each time the dialog opens, so the labels match the
					// folders on disk at that moment.
					ActivityHistory.this.ageCounts = ActivityHistory.countRecordsByAge(ActivityHistory.this);
					new AlertDialog.Builder(ActivityHistory.this)
							.setTitle("选择删除记录")
							.setIcon(17301659)
							.setSingleChoiceItems(new String[] {
									AGE_LABELS[0] + ActivityHistory.this.ageCounts[0] + "条)",
									AGE_LABELS[1] + ActivityHistory.this.ageCounts[1] + "条)",
									AGE_LABELS[2] + ActivityHistory.this.ageCounts[2] + "条)",
									AGE_LABELS[3] + ActivityHistory.this.ageCounts[3] + "条)",
									AGE_LABELS[4] + ActivityHistory.this.ageCounts[4] + "条)",
									AGE_LABELS[5] + ActivityHistory.this.ageCounts[5] + "条)"
									}, 0, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Picking an empty bucket only closes the list; a non-empty
									// pick stores deleteChoice first, which makes
									// showConfirmDialog take its age-based branch.
									if (ActivityHistory.this.ageCounts[which] > 0) {
										ActivityHistory.this.deleteChoice = which;
										ActivityHistory.this.showConfirmDialog("你确定要删除"
												+ AGE_LABELS[which]
												+ ActivityHistory.this.ageCounts[which]
												+ "条)么?");
									}
									dialog.dismiss();
								}
							}).setNegativeButton("取消", null).show();
					return false;
				default:
					return false;
				}
			case R.id.historybtnblackback:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					backButton.setBackgroundResource(R.drawable.buttonblackback1);
					return false;
				case MotionEvent.ACTION_UP:
					backButton.setBackgroundResource(R.drawable.buttonblackback2);
					exitOrReturn();
					return false;
				default:
					return false;
				}
			case R.id.buttonPreYear:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					preYearButton.setBackgroundResource(R.drawable.btn_pre11);
					return false;
				case MotionEvent.ACTION_UP:
					preYearButton.setBackgroundResource(R.drawable.btn_pre00);
					currentYear -= 1;
					// Years stop at 1900; months are not clamped, so going back from month 1 of
					// any year gives month 12 of the year before.
					if (currentYear < 1900) {
						currentYear = 1900;
					}
					loadRecordsAsync();
					updateDateLabel();
					return false;
				default:
					return false;
				}
			case R.id.buttonPreMonth:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					preMonthButton.setBackgroundResource(R.drawable.btn_pre1);
					return false;
				case MotionEvent.ACTION_UP:
					currentMonth -= 1;
					preMonthButton.setBackgroundResource(R.drawable.btn_pre0);
					// Example: at month 1, one step back gives currentMonth 0, so the year drops
					// by one and the month becomes 12.
					if (currentMonth < 1) {
						currentYear -= 1;
						currentMonth = 12;
					}
					loadRecordsAsync();
					updateDateLabel();
					return false;
				default:
					return false;
				}
			case R.id.buttonNextYear:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					nextYearButton.setBackgroundResource(R.drawable.btn_next11);
					return false;
				case MotionEvent.ACTION_UP:
					nextYearButton.setBackgroundResource(R.drawable.btn_next00);
					currentYear += 1;
					// Only the release reaches the reload below; the down case returns after the
					// drawable change.
					break;
				default:
					return false;
				}
				loadRecordsAsync();
				updateDateLabel();
				return false;
			case R.id.buttonNextMonth:
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					nextMonthButton.setBackgroundResource(R.drawable.btn_next1);
					return false;
				case MotionEvent.ACTION_UP:
					currentMonth += 1;
					nextMonthButton.setBackgroundResource(R.drawable.btn_next0);
					// Example: at month 12, one step forward gives 13, which becomes month 1 of
					// the next year.
					if (currentMonth > 12) {
						currentMonth = 1;
						currentYear += 1;
					}
					loadRecordsAsync();
					updateDateLabel();
					return false;
				default:
					return false;
				}
			}
			return false;
		}
	};

	/**
	 * Called from onKeyUp, so each action fires once per key release; F1, F2 and F7 mirror the
	 * delete, favorites and help buttons, and the D-pad drives either the calendar or the list.
	 */
	private boolean handleKeyEvent(int keyCode, KeyEvent event) {
		// Only the first event of a key press is handled; auto-repeat events are ignored.
		if (event.getRepeatCount() == 0) {
			if (keyCode == KeyEvent.KEYCODE_F1) {
				// A key-up event's action value equals MotionEvent.ACTION_UP, so the synthetic
				// event takes the listener's release branch.
				this.touchListener.onTouch(this.deleteButton,
						MotionEvent.obtain(0L, 0L, event.getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_F2) {
				this.touchListener.onTouch(this.collectButton,
						MotionEvent.obtain(0L, 0L, event.getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
				return true;
			}
			if (keyCode == KeyEvent.KEYCODE_F7) {
				this.touchListener.onTouch(this.helpButton,
						MotionEvent.obtain(0L, 0L, event.getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
				return true;
			}
			// 8 is View.GONE; the list is hidden while the calendar is shown, so these keys go to
			// the calendar or to the date buttons above it.
			if (this.listView.getVisibility() == 8) {
				// Focus is on the date navigation buttons
				if (this.focusIndex >= 0) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_DOWN:
						// Down from the button row hands focus back to the grid and restores the
						// buttons' normal drawables.
						this.recordStore.selectNextWeek();
						this.focusIndex = -1;
						updateFocusButtons();
						return true;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						this.focusIndex -= 1;
						if (this.focusIndex < 0) {
							this.focusIndex = 0;
						}
						updateFocusButtons();
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						this.focusIndex += 1;
						if (this.focusIndex > 3) {
							this.focusIndex = 3;
						}
						updateFocusButtons();
						return true;
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
					case KeyEvent.KEYCODE_BUTTON_L1:
						if (this.focusIndex > -1) {
							Button btn;
							if (this.focusIndex == 0) {
								btn = this.preYearButton;
							} else if (this.focusIndex == 1) {
								btn = this.preMonthButton;
							} else if (this.focusIndex == 2) {
								btn = this.nextMonthButton;
							} else if (this.focusIndex == 3) {
								btn = this.nextYearButton;
							} else {
								return true;
							}
							// The listener always returns false, so this key press is reported as
							// not consumed.
							return this.touchListener.onTouch(btn,
									MotionEvent.obtain(0L, 0L, event.getAction(), 0.0F, 0.0F, 0.0F, 0.0F, 0, 0.0F, 0.0F, 0, 0));
						}
						return true;
					}
					return false;
				}
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					// A false result is taken as the top row of the calendar; focus then moves to
					// the leftmost date button, which is highlighted.
					if (!this.recordStore.selectPreviousWeek()) {
						this.focusIndex = 0;
						updateFocusButtons();
					}
					return true;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					this.recordStore.selectNextWeek();
					return true;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					this.recordStore.selectPreviousDay();
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					this.recordStore.selectNextDay();
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_BUTTON_L1:
					this.recordStore.openSelected(this);
					return true;
				}
			} else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					|| (keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_BUTTON_L1)) {
				// A position of -1 means no row is selected, so Enter does nothing.
				if (this.listView.getSelectedItemPosition() >= 0) {
					playRecord(this.listView.getSelectedItemPosition());
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the name ends with the extension for typeIndex; the last match must sit at the
	 * end. Example: "a_1.pcm" has length 7 and "pcm" last occurs at 4, which is 7 - 3, so it
	 * matches.
	 */
	private boolean isTypeFile(String filePath, int typeIndex) {
		if (filePath.length() <= 3) {
			return false;
		}
		return filePath.lastIndexOf(TYPE_EXTENSIONS[typeIndex]) == filePath.length() - TYPE_EXTENSIONS[typeIndex].length();
	}

	/**
	 * Index files carry the data file's name plus a trailing "i", such as "a_1.pcmi".
	 */
	private boolean isIndexFile(String filePath, int typeIndex) {
		if (filePath.length() <= 3) {
			return false;
		}
		return filePath.endsWith(TYPE_EXTENSIONS[typeIndex] + "i");
	}

	/**
	 * Returns cumulative bucket counts: [5] counts every record, and [4] to [0] count records in
	 * day folders older than 7, 14, 21, 30 and 90 days, the same thresholds that
	 * pruneRecordsOlderThan applies with DELETE_DAYS.
	 */
	public static int[] countRecordsByAge(Context context) {
		int[] countsByAge = new int[6];
		// Ages come from the approximate day numbers of parseRecordDays, so a folder whose name
		// fails to parse gets 100000 and a negative age for current years before about 2273; it
		// then counts only toward [5].
		int currentDate = parseRecordDays(SettingDevice.getCurrentDate());
		File historyDir = new File(AppGlobals.getRootPath()
				+ "/history/" + AppGlobals.getSession(context).getUserId() + "record");
		File[] dayDirs = historyDir.listFiles();
		if (dayDirs != null) {
			for (int i = 0; i < dayDirs.length; i++) {
				int dirDate = parseRecordDays(dayDirs[i].getName());
				if (dayDirs[i].isDirectory()) {
					int recordCount = 0;
					try {
						// Each record consists of a data file and its index file
						recordCount = dayDirs[i].listFiles().length >> 1;
					} catch (Exception e) {
						e.printStackTrace();
					}
					countsByAge[5] += recordCount;
					int ageInDays = currentDate - dirDate;
					// The nested tests make the buckets overlap: a folder 25 days old adds to [5],
					// [4], [3] and [2] but not to [1] or [0].
					if (ageInDays > 7) {
						countsByAge[4] += recordCount;
						if (ageInDays > 14) {
							countsByAge[3] += recordCount;
							if (ageInDays > 21) {
								countsByAge[2] += recordCount;
								if (ageInDays > 30) {
									countsByAge[1] += recordCount;
									if (ageInDays > 90) {
										countsByAge[0] += recordCount;
									}
								}
							}
						}
					}
				}
			}
		}
		return countsByAge;
	}

	/**
	 * Deletes the files inside each day folder before the folder itself, because File.delete does
	 * not remove a non-empty directory; plain files at the top level are left in place.
	 */
	private void clearHistoryFolder() {
		String historyPath = historyDirectory();
		File[] entries = new File(historyPath).listFiles();
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].isDirectory()) {
				File[] children = entries[i].listFiles();
				for (int j = 0; j < children.length; j++) {
					children[j].delete();
				}
				entries[i].delete();
			}
		}
		this.viewMode = 0;
	}

	// Approximate day count of a "yyyy-MM-dd" name; 100000 if it cannot be parsed
	private static int parseRecordDays(String date) {
		int days = 100000;
		try {
			int year = Integer.parseInt(date.substring(0, 4));
			int month = Integer.parseInt(date.substring(5, 7));
			int day = Integer.parseInt(date.substring(8, 10));
			// Each year counts as 365 days and each month as 30, so two names one month apart with
			// the same day differ by 30, and day 31 of a month gets the same number as day 1 of
			// the next.
			days = (year - 2000) * 365 + month * 30 + day;
		} catch (Exception e) {
		}
		return days;
	}

	/**
	 * Rebuilds recordItems from the given files, keeping only non-empty pcm or midi files, sorts
	 * them by the path stored in each index file and hands them to the adapter with the reverse
	 * flag.
	 */
	private void showRecordFiles(File[] files, boolean reverse) {
		if (this.recordItems == null) {
			this.recordItems = new ArrayList<HistoryItem>();
		} else {
			this.recordItems.clear();
		}
		for (int i = 0; i < files.length; i++) {
			// Each data file's metadata is read from the sibling index file whose name ends with
			// an extra "i".
			String indexPath = files[i].getAbsolutePath() + "i";
			if (files[i].length() > 0L) {
				if (ActivityHistory.this.isTypeFile(files[i].getName(), 1)) {
					HistoryItem item = new HistoryItem();
					item.info = RecordInfo.load(indexPath, null);
					// The title is the file name up to its last underscore; a name without one
					// would make substring throw.
					item.title = files[i].getName().substring(0,
							files[i].getName().lastIndexOf("_"));
					item.path = files[i].getAbsolutePath();
					item.type = ActivityHistory.TYPE_LABELS[1];
					// Size in KB rounded up by one: a 2048-byte file gives 2048 >> 10 = 2, plus 1,
					// so 3.
					item.sizeKb = (files[i].length() >> 10) + 1L;
					item.updateFavoriteFlag(ActivityHistory.this);
					ActivityHistory.this.recordItems.add(item);
				} else if (ActivityHistory.this.isTypeFile(files[i].getName(), 2)) {
					HistoryItem item = new HistoryItem();
					item.info = RecordInfo.load(indexPath, null);
					item.title = files[i].getName().substring(0,
							files[i].getName().lastIndexOf("_"));
					item.type = ActivityHistory.TYPE_LABELS[2];
					item.path = files[i].getAbsolutePath();
					item.sizeKb = (files[i].length() >> 10) + 1L;
					item.updateFavoriteFlag(ActivityHistory.this);
					ActivityHistory.this.recordItems.add(item);
				}
			}
		}
		int count = this.recordItems.size();
		ArrayList<HistoryItem> sorted = new ArrayList<HistoryItem>();
		// Insertion sort into ascending order of info.getPath(); an item goes before the first
		// entry that compares equal or greater, so equal keys end up in reverse arrival order.
		for (int i = 0; i < count; i++) {
			try {
				HistoryItem item = this.recordItems.get(i);
				int insertAt = 0;
				int total = sorted.size();
				while (insertAt < total) {
					HistoryItem existing = sorted.get(insertAt);
					if (item.info.getPath().compareTo(existing.info.getPath()) <= 0) {
						break;
					}
					insertAt++;
				}
				sorted.add(insertAt, item);
			} catch (Exception e) {
				e.printStackTrace();
				this.recordItems.remove(i--);
				count--;
			}
		}
		this.recordItems = sorted;
		// recordItems is replaced by the sorted list, so playRecord and the other position-based
		// methods index into this same order.
		this.listAdapter.setItems(sorted, reverse);
		this.listView.setAdapter(this.listAdapter);
		if (this.recordItems.size() <= 0) {
			this.emptyText.setVisibility(View.VISIBLE);
		} else {
			this.emptyText.setVisibility(View.GONE);
		}
	}

	/**
	 * Per-user root of the day folders; pruneRecordsOlderThan and countRecordsByAge build the same
	 * path from a Context so they can run without an instance.
	 */
	private String historyDirectory() {
		return AppGlobals.getRootPath()
				+ "/history/"
				+ AppGlobals.getSession(this).getUserId() + "record";
	}

	/**
	 * Hides both the calendar and the list behind a waiting message and then builds the current
	 * month on a Timer thread; message 4 carries the timer back, and the handler shows the
	 * calendar only if that timer is still taskTimer.
	 */
	private void loadRecordsAsync() {
		showWaitingMessage("请稍等，正在加载数据中...");
		this.recordStore.hideDateTable();
		this.listView.setVisibility(View.GONE);
		// Kept in a final local so the task can send its own timer; a later load or playRecord
		// replaces or clears taskTimer, which marks this result as stale.
		final Timer timer = new Timer();
		this.taskTimer = timer;
		this.taskTimer.schedule(new TimerTask() {
			public void run() {
				String historyPath = historyDirectory();
				ArrayList<CalendarDay> records = ActivityHistory.this.recordStore
						.buildMonth(ActivityHistory.this.currentYear, ActivityHistory.this.currentMonth);
				dayRecords = records;
				for (int i = 0; i < records.size(); i++) {
					// Only days that buildMonth marks with hasEntry are scanned; their folder is
					// found by the formatted date, and days without a folder keep a null path.
					if (records.get(i).hasEntry) {
						String dayPath = historyPath
								+ "/"
								+ SettingDevice.formatDate(records.get(i).year, records.get(i).month,
										records.get(i).day);
						File dayDir = new File(dayPath);
						if (dayDir.exists() && dayDir.isDirectory()) {
							records.get(i).path = dayDir.getAbsolutePath();
							File[] dayFiles = dayDir.listFiles();
							ActivityHistory.this.countRecordFiles(dayFiles, records.get(i));
						}
					}
				}
				// Sent from the Timer thread; the UI work is done in the handler on the main
				// thread.
				ActivityHistory.this.handler.obtainMessage(4, timer).sendToTarget();
			}
		}, 10L);
	}

	/**
	 * Counts a day's recordings by their pcm or midi index files and adds up the duration text
	 * read from each one; an index without readable text still counts as a recording but adds no
	 * time.
	 */
	private void countRecordFiles(File[] files, CalendarDay dayRecord) {
		ArrayList<String> validDurations = new ArrayList<String>();
		int total = 0;
		int recordCount = 0;
		for (int i = 0; i < files.length; i++) {
			if ((isIndexFile(files[i].getName(), 1))
					|| (isIndexFile(files[i].getName(), 2))) {
				recordCount++;
				String durationText = RecordInfo.readTitle(files[i]);
				if (durationText != null) {
					validDurations.add(durationText);
				}
			}
		}
		for (int i = 0; i < validDurations.size(); i++) {
			int duration = parseDuration(validDurations.get(i));
			total += duration;
		}
		dayRecord.durationSeconds = total;
		dayRecord.title = dayRecord.formatDuration();
		dayRecord.playCount = recordCount;
	}

	/**
	 * Expects text where four leading characters come before the minute count, followed by 分, the
	 * seconds and 秒; example: four characters then "3分25秒" gives 3 * 60 + 25 = 205. Text lacking
	 * either mark gives 0, and a bad seconds field keeps only the minutes.
	 */
	private int parseDuration(String durationText) {
		int seconds = 0;
		int minuteMark = durationText.indexOf("分");
		int secondMark = durationText.indexOf("秒");
		if ((minuteMark > 0) && (secondMark > 0)) {
			try {
				seconds = Integer.parseInt(durationText.substring(4, minuteMark)) * 60;
				if (seconds < 0) {
					seconds = 0;
				}
				seconds += Integer.parseInt(durationText.substring(minuteMark + 1, secondMark));
				if (seconds < 0) {
					seconds = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return seconds;
	}

	/**
	 * Lists the paths kept in HistoryItem.favorites, reloaded from storage first, and shows them
	 * in reverse order; listMode 1 makes later deletes refresh this list.
	 */
	private void showFavorites() {
		this.listView.setVisibility(View.VISIBLE);
		this.recordStore.hideDateTable();
		this.viewMode = 1;
		this.listMode = 1;
		HistoryItem.loadFavorites(this);
		int favorites = HistoryItem.favorites.length;
		File[] files = new File[favorites];
		for (int i = 0; i < favorites; i++) {
			files[i] = new File(HistoryItem.favorites[i]);
		}
		showRecordFiles(files, true);
	}

	/**
	 * Lists the entries held by the PlayHistory instance in forward order under listMode 2; the
	 * button that opens it is visible only while that history has entries.
	 */
	private void showLocalRecords() {
		this.listView.setVisibility(View.VISIBLE);
		this.listView.setFocusable(true);
		this.listView.setItemsCanFocus(true);
		this.listView.requestFocus();
		this.recordStore.hideDateTable();
		this.viewMode = 1;
		this.listMode = 2;
		int total = this.favorites.getCount();
		File[] files = new File[total];
		for (int i = 0; i < total; i++) {
			files[i] = new File(this.favorites.getEntries().get(i));
		}
		showRecordFiles(files, false);
	}

	/**
	 * Shows one folder's recordings in list mode; if the folder is missing, unreadable or empty,
	 * it returns to the calendar instead and clears currentPath.
	 */
	public void loadDirectory(String path) {
		this.currentPath = path;
		this.listView.setVisibility(View.VISIBLE);
		this.listView.setFocusable(true);
		this.listView.setItemsCanFocus(true);
		this.listView.requestFocus();
		this.recordStore.hideDateTable();
		File historyDir = new File(this.currentPath);
		File[] entries = historyDir.listFiles();
		if ((entries == null) || (entries.length == 0)) {
			loadRecordsAsync();
			this.viewMode = 0;
			this.currentPath = "";
		} else {
			this.viewMode = 1;
			ArrayList<File> validEntries = new ArrayList<File>();
			for (int i = 0; i < entries.length; i++) {
				for (int type = 1; type < TYPE_EXTENSIONS.length; type++) {
					// Adding "i" before calling isIndexFile turns it into a test on the entry's
					// own extension, so index files such as "x.pcmi" never match; a data file is
					// kept only when its index file exists.
					if (isIndexFile(entries[i].getName() + "i", type)) {
						File indexFile = new File(entries[i].getAbsolutePath()
								+ "i");
						if (indexFile.exists()) {
							validEntries.add(entries[i]);
						}
						break;
					}
				}
			}
			File[] sorted = new File[validEntries.size()];
			for (int i = 0; i < validEntries.size(); i++) {
				sorted[i] = validEntries.get(i);
			}
			this.listMode = 0;
			showRecordFiles(sorted, true);
		}
	}

	/**
	 * Appends without checking for duplicates, so adding the same path twice stores it twice, and
	 * saves the whole array again.
	 */
	public void addFavorite(String path) {
		String[] updated = new String[HistoryItem.favorites.length + 1];
		for (int i = 0; i < HistoryItem.favorites.length; i++) {
			updated[i] = HistoryItem.favorites[i];
		}
		updated[HistoryItem.favorites.length] = path;
		HistoryItem.favorites = updated;
		HistoryItem.saveFavorites(this);
		showToast("成功添加到收藏中");
	}

	/**
	 * Expects the path to appear exactly once: the new array has one slot fewer, and every equal
	 * entry is skipped while the others are copied in order.
	 */
	public void removeFavorite(String path) {
		String[] updated = new String[HistoryItem.favorites.length - 1];
		int writeIndex = 0;
		for (int i = 0; i < HistoryItem.favorites.length; i++) {
			if (!path.equals(HistoryItem.favorites[i])) {
				updated[writeIndex++] = HistoryItem.favorites[i];
			}
		}
		HistoryItem.favorites = updated;
		HistoryItem.saveFavorites(this);
		showToast("已从收藏夹中移除");
	}

	/**
	 * Both the recording and the score file named by the index info must exist; the paths reach
	 * the player through the shared URL map, which is cleared first.
	 */
	public void playRecord(int position) {
		String musicPath = this.recordItems.get(position).path;
		String scorePath = this.recordItems.get(position).info.getTitle();
		File recordFile = new File(musicPath);
		if (!recordFile.exists()) {
			showToast("找不到对应的曲谱录音");
			return;
		}
		File scoreFile = new File(scorePath);
		if (!scoreFile.exists()) {
			showToast("找不到对应的曲谱");
			return;
		}
		Intent playIntent = new Intent();
		playIntent.setClass(this, ActivityPlayForm.class);
		AppGlobals.clearUrls();
		AppGlobals.putUrl("StartFromHistory", "true");
		AppGlobals.putUrl("musicpath", scorePath);
		AppGlobals.putUrl("RecordPath", musicPath);
		startActivity(playIntent);
		// Clearing taskTimer makes any calendar load still running count as stale when its message
		// arrives.
		if (this.taskTimer != null) {
			this.taskTimer.cancel();
			this.taskTimer = null;
		}
		overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
	}

	public void showRecordDetail(int position) {
		new RecordInfoDialog(this,
				this.recordItems.get(position).info,
				this.recordItems.get(position).title,
				this.recordItems.get(position).path).show();
		// A comment seen for the first time is marked read and leaves the list of new comments,
		// and the count button is refreshed.
		if (!this.recordItems.get(position).info.isFinished()) {
			this.favorites.removeRecord(this.recordItems.get(position).path,
					this.recordItems.get(position).info, this);
			this.listAdapter.notifyDataSetChanged();
			updateHistoryButton();
		}
	}

	/**
	 * The item is stored in pendingItem because UploadTask and the handler's result messages read
	 * it later; an upload timer already running is cancelled first.
	 */
	public void startUploadRecord(int position) {
		this.pendingItem = this.recordItems.get(position);
		if (this.uploadTimer != null) {
			this.uploadTimer.cancel();
		}
		if (SettingDevice.isNetworkAvailable(this)) {
			String token = AppGlobals.getSession(this).getToken();
			// A missing or empty token sends the user to account binding instead of uploading.
			if ((token == null) || (token.length() <= 0)) {
				showBindAccountDialog();
			} else {
				this.loadingDialog.show();
				this.uploadTimer = new Timer();
				this.uploadTimer.schedule(new UploadTask(), 0L);
			}
		} else {
			SettingDevice.showNetworkSettingsDialog(this);
		}
	}

	/**
	 * One Toast object is reused, so a new message replaces the text of the one on screen instead
	 * of queueing behind it.
	 */
	public void showToast(String message) {
		try {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			} else {
				this.toast.setText(message);
			}
			this.toast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showBindAccountDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage("目前您的"
				+ AppGlobals.getSession(this).getNickname()
				+ " 账号未绑定论坛账号，无法上传录音，是否现在就去绑定？");
		builder.setPositiveButton(R.string.string_main_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// This activity is passed as the ActionCallback, so finishing the account
						// dialog calls onAction and then refreshUser.
						new UserInfoDialog(ActivityHistory.this,
								ActivityHistory.this).showMode(4);
						dialog.cancel();
					}
				});
		builder.setNegativeButton(R.string.string_main_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	/**
	 * Only the path and the prompt are set here; the delete itself runs in showConfirmDialog's
	 * list-mode branch once confirmed.
	 */
	public void confirmDeleteItem(int position) {
		this.pendingPath = this.recordItems.get(position).path;
		showConfirmDialog("你确定要删除" + this.recordItems.get(position).title + "？");
	}

	/**
	 * The day's folder path comes from the last calendar load; a day without a folder has a null
	 * path, and deletePendingDirectory then does nothing.
	 */
	public void confirmDeleteRecords(int position) {
		this.pendingPath = this.dayRecords.get(position).path;
		showConfirmDialog("你确定要删除"
				+ this.dayRecords.get(position).day + "号的所有记录么？");
	}

	@Override
	public void onAction() {
		refreshUser();
	}

	/**
	 * Shows the user name and coin count, starts a one-shot server query when the network is up
	 * and a token exists, and always returns to the calendar and reloads it.
	 */
	public void refreshUser() {
		if ((this.userText != null) && (AppGlobals.session != null)) {
			this.userText.setText(Html.fromHtml("当前用户: <u>"
					+ AppGlobals.getSession(this).getNickname() + "</u>  金币: <u>"
					+ AppGlobals.getHandle(this).getCoins(8) + "</u>"));
			if (SettingDevice.isNetworkAvailable(this)) {
				String token = AppGlobals.getSession(this).getToken();
				if (token != null) {
					// The timer cancels itself after the task's single run, so its thread does not
					// stay alive.
					final Timer queryTimer = new Timer();
					queryTimer.schedule(new QueryTask() {
						public void run() {
							super.run();
							queryTimer.cancel();
						}
					}, 0L);
				}
			}
		}
		this.viewMode = 0;
		loadRecordsAsync();
	}

	/**
	 * On confirm, a pending age-based delete wins, then calendar mode deletes the pending day
	 * folder, and list mode deletes the pending record at once on the UI thread; the two folder
	 * deletes run on taskTimer and report back with message 0.
	 */
	protected void showConfirmDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setTitle(R.string.string_main_tip);
		builder.setPositiveButton(R.string.string_main_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (ActivityHistory.this.deleteChoice >= 0) {
							ActivityHistory.this.taskTimer = new Timer();
							ActivityHistory.DeleteTask task = new ActivityHistory.DeleteTask();
							task.taskType = 1;
							dialog.dismiss();
							ActivityHistory.this.showWaitingMessage("正在删除记录，请耐心等待片刻...");
							ActivityHistory.this.taskTimer.schedule(task, 10L);
							ActivityHistory.this.updateDateLabel();
						} else if (ActivityHistory.this.viewMode == 0) {
							ActivityHistory.this.taskTimer = new Timer();
							ActivityHistory.DeleteTask task = new ActivityHistory.DeleteTask();
							task.taskType = 0;
							dialog.dismiss();
							ActivityHistory.this.showWaitingMessage("正在删除记录，请耐心等待片刻...");
							ActivityHistory.this.taskTimer.schedule(task, 10L);
							ActivityHistory.this.updateDateLabel();
						} else if (ActivityHistory.this.viewMode == 1) {
							ActivityHistory.this.finishPendingDelete();
							dialog.dismiss();
							ActivityHistory.this.updateDateLabel();
						} else {
							ActivityHistory.this.updateDateLabel();
						}
					}
				});
		// Cancel and dismiss both clear deleteChoice so a later single delete is not taken as an
		// age-based one; the cancel button also refreshes the calendar.
		builder.setNegativeButton(R.string.string_main_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ActivityHistory.this.deleteChoice = -1;
						dialog.dismiss();
						ActivityHistory.this.recordStore.refresh();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				ActivityHistory.this.deleteChoice = -1;
			}
		});
		builder.create().show();
	}

	/**
	 * Removes the data file and its index file, then reloads the list it came from; for a day
	 * folder left empty, loadDirectory falls back to the calendar.
	 */
	private void finishPendingDelete() {
		if (this.pendingPath == null) {
			return;
		}
		File musicFile = new File(this.pendingPath);
		if (musicFile.exists()) {
			musicFile.delete();
		}
		File indexFile = new File(this.pendingPath + "i");
		if (indexFile.exists()) {
			indexFile.delete();
		}
		if (this.listMode == 1) {
			showFavorites();
		} else {
			loadDirectory(this.currentPath);
		}
	}

	/**
	 * Files are deleted before the folder because File.delete fails on a directory that still has
	 * entries.
	 */
	private void deletePendingDirectory() {
		if (this.pendingPath == null) {
			return;
		}
		File directory = new File(this.pendingPath);
		File[] files = directory.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		directory.delete();
	}

	/**
	 * Runs on the delete timer thread; 0 or less removes every day folder, and a positive value
	 * removes only folders older than that many days.
	 */
	private void deleteRecordsOlderThan(int days, Context context) {
		if (days <= 0) {
			clearHistoryFolder();
		} else {
			pruneRecordsOlderThan(days, context);
		}
		this.viewMode = 0;
	}

	/**
	 * Uses the same strict comparison as countRecordsByAge, so a given choice deletes exactly the
	 * folders counted in its dialog entry; non-directory entries are never removed.
	 */
	public static void pruneRecordsOlderThan(int days, Context context) {
		int currentDate = parseRecordDays(SettingDevice.getCurrentDate());
		File historyDir = new File(AppGlobals.getRootPath()
				+ "/history/" + AppGlobals.getSession(context).getUserId() + "record");
		File[] dayDirs = historyDir.listFiles();
		for (int i = 0; i < dayDirs.length; i++) {
			int dirDate = parseRecordDays(dayDirs[i].getName());
			if (dayDirs[i].isDirectory() && currentDate - dirDate > days) {
				File[] files = dayDirs[i].listFiles();
				for (int j = 0; j < files.length; j++) {
					files[j].delete();
				}
				dayDirs[i].delete();
			}
		}
	}

	/**
	 * Wires the buttons and list to the shared listeners and builds the calendar for today; no
	 * records are loaded here, since onResume calls refreshUser, which starts the first load while
	 * viewMode is 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingDevice.setFullScreen(this);
		setContentView(R.layout.activityhistory);
		this.listView = ((ListView) findViewById(R.id.historyListView));
		this.backButton = ((Button) findViewById(R.id.historybtnblackback));
		this.deleteButton = ((Button) findViewById(R.id.historybtnblackdelete));
		this.helpButton = ((Button) findViewById(R.id.historybtnblackhelp));
		this.numButton = ((Button) findViewById(R.id.historybtnblackNum));
		this.collectButton = ((Button) findViewById(R.id.historybtnblackCollect));
		this.emptyText = ((TextView) findViewById(R.id.historyTextView));
		this.userText = ((TextView) findViewById(R.id.historyTextViewCurrentUser));
		this.loadingDialog = new DownloadProgressDialog(this, null);
		this.userText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new UserInfoDialog(ActivityHistory.this,
						ActivityHistory.this).show();
			}
		});
		if (AppConfig.oemEdition) {
			this.userText.setVisibility(View.GONE);
		}
		this.waitingText = ((TextView) findViewById(R.id.historyTextViewWaiting));
		this.waitingLayout = ((TableLayout) findViewById(R.id.tableLayoutWaiting));
		hideWaitingMessage();
		this.backButton.setOnTouchListener(this.touchListener);
		this.deleteButton.setOnTouchListener(this.touchListener);
		this.helpButton.setOnTouchListener(this.touchListener);
		this.numButton.setOnTouchListener(this.touchListener);
		this.collectButton.setOnTouchListener(this.touchListener);
		this.listView.setOnItemClickListener(this.itemClickListener);
		this.listView.setOnItemLongClickListener(this.longClickListener);
		this.listView.setVisibility(View.GONE);
		// Pushed onto the app's activity stack; exitOrReturn pops it and restarts the activity
		// then on top.
		AppGlobals.pushActivity(this);
		this.listAdapter = new HistoryAdapter(this);
		TextView sizeText = (TextView) findViewById(R.id.historyTextViewTotalSize);
		// Both storage values are shifted right by 10, dividing by 1024, and labelled MB.
		sizeText.setText("总容量：" + (SettingDevice.getTotalStorage() >> 10)
				+ "MB 可用容量："
				+ (SettingDevice.getAvailableStorage() >> 10) + "MB");
		this.favorites = new PlayHistory(this);
		updateHistoryButton();
		this.cloud = new RequestClient();
		Time today = new Time();
		today.setToNow();
		this.currentYear = today.year;
		// Time.month counts from 0, so 1 is added to keep currentMonth in the 1 to 12 range the
		// month buttons use.
		this.currentMonth = (today.month + 1);
		this.currentDay = today.monthDay;
		this.recordStore = new CalendarView(this, this.currentYear,
				this.currentMonth, this.currentDay);
		this.dateText = ((TextView) findViewById(R.id.textViewShowDate));
		this.preMonthButton = ((Button) findViewById(R.id.buttonPreMonth));
		this.nextMonthButton = ((Button) findViewById(R.id.buttonNextMonth));
		this.preYearButton = ((Button) findViewById(R.id.buttonPreYear));
		this.nextYearButton = ((Button) findViewById(R.id.buttonNextYear));
		this.preMonthButton.setOnTouchListener(this.touchListener);
		this.nextMonthButton.setOnTouchListener(this.touchListener);
		this.preYearButton.setOnTouchListener(this.touchListener);
		this.nextYearButton.setOnTouchListener(this.touchListener);
		updateDateLabel();
	}

	/**
	 * In list mode, back returns to the calendar; in calendar mode it stops both timers, pops this
	 * activity and starts a new instance of the class now on top of the stack before finishing.
	 */
	private void exitOrReturn() {
		if (this.uploadTimer != null) {
			this.uploadTimer.cancel();
			this.uploadTimer = null;
		}
		if (this.viewMode <= 0) {
			if (this.taskTimer != null) {
				this.taskTimer.cancel();
				this.taskTimer = null;
			}
			AppGlobals.popActivity();
			Intent intent = new Intent(this, AppGlobals.getTopActivity()
					.getClass());
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
		} else {
			this.viewMode = 0;
			loadRecordsAsync();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is handled on key-down and only for the first event; the other keys are handled on
		// release in onKeyUp.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			exitOrReturn();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The result is ignored, so the framework's key-up handling always runs as well.
		handleKeyEvent(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	private void updateDateLabel() {
		this.dateText.setText(this.currentYear + "-" + this.currentMonth);
	}

	private void showWaitingMessage(String message) {
		this.waitingLayout.setVisibility(View.VISIBLE);
		this.waitingText.setText(message);
	}

	private void hideWaitingMessage() {
		this.waitingLayout.setVisibility(View.GONE);
	}

	public AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
			// Long press deletes a whole day in calendar mode and a single record in list mode. It
			// is consumed, so the item click does not also fire.
			if (ActivityHistory.this.viewMode == 0) {
				ActivityHistory.this.confirmDeleteRecords(position);
			} else if (ActivityHistory.this.viewMode == 1) {
				ActivityHistory.this.confirmDeleteItem(position);
			}
			return true;
		}
	};

	public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			// Clicks do nothing in calendar mode; in list mode a click plays the clicked record.
			if (ActivityHistory.this.viewMode == 0) {
				return;
			}
			if (ActivityHistory.this.viewMode == 1) {
				ActivityHistory.this.playRecord(position);
			}
		}
	};

	/**
	 * Closes the screen when storage is gone; otherwise it refreshes the user and calendar only in
	 * calendar mode, so a list left open for the player is still shown on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!AppGlobals.storageExists()) {
			finish();
		} else if (this.viewMode == 0) {
			refreshUser();
		}
	}

	/**
	 * taskType 0 deletes the pending day folder and 1 deletes by age using deleteChoice; both then
	 * post message 0, which hides the waiting text and reloads the calendar.
	 */
	class DeleteTask extends TimerTask {
		public int taskType = 0;

		public void run() {
			if (this.taskType == 0) {
				ActivityHistory.this.deletePendingDirectory();
			} else if (this.taskType == 1) {
				ActivityHistory.this
						.deleteRecordsOlderThan(
								ActivityHistory.DELETE_DAYS[ActivityHistory.this.deleteChoice],
								ActivityHistory.this);
				// Reset after use so the next confirm dialog is not taken as an age-based delete.
				ActivityHistory.this.deleteChoice = -1;
			} else {
				return;
			}
			ActivityHistory.this.handler.sendEmptyMessage(0);
		}
	}

	/**
	 * Reads the pending recording, converting pcm data to WAV bytes first, and posts message 1
	 * only when the upload call returns 506, otherwise message 2.
	 */
	class UploadTask extends TimerTask {
		public void run() {
			File musicFile = new File(ActivityHistory.this.pendingItem.path);
			boolean uploaded = false;
			byte[] musicData = null;
			if (musicFile.exists()) {
				try {
					if (ActivityHistory.this.pendingItem.path.endsWith(".pcm")) {
						new WavConverter();
						musicData = WavConverter
								.convertPcmToWav(ActivityHistory.this.pendingItem.path);
					} else {
						FileInputStream reader = new FileInputStream(musicFile);
						// The whole file is read in one call, sized by available().
						musicData = new byte[reader.available()];
						reader.read(musicData);
						reader.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if ((musicData != null)
					&& (506 == new RequestClient()
							.uploadData(AppGlobals
									.getSession(ActivityHistory.this)
									.getToken(),
									AppGlobals.getSession(ActivityHistory.this)
											.getNickname(),
									musicData,
									"PCM".equals(ActivityHistory.this.pendingItem.type) ? "WAV"
											: ActivityHistory.this.pendingItem.type,
									SettingDevice.getCurrentDateTime(),
									ActivityHistory.this.pendingItem.path,
									AppGlobals.getSession(ActivityHistory.this)
											.getPassword()))) {
				uploaded = true;
			}
			if (uploaded) {
				ActivityHistory.this.handler.sendEmptyMessage(1);
			} else {
				ActivityHistory.this.handler.sendEmptyMessage(2);
			}
		}
	}

	/**
	 * Asks the server for updates with the session credentials; only a result of 506 posts message
	 * 3 for the handler to read the rows.
	 */
	class QueryTask extends TimerTask {
		public void run() {
			int result = ActivityHistory.this.cloud.requestUpdate(
					AppGlobals.getSession(ActivityHistory.this).getToken(),
					AppGlobals.getSession(ActivityHistory.this).getNickname(),
					AppGlobals.getSession(ActivityHistory.this).getPassword());
			if (result == 506) {
				ActivityHistory.this.handler.sendEmptyMessage(3);
			}
		}
	}

	/**
	 * Sends the given row ids back to the server with the session credentials; the result is not
	 * checked.
	 */
	class RemoteDeleteTask extends TimerTask {
		int[] recordIds;

		public RemoteDeleteTask(int[] ids) {
			this.recordIds = ids;
		}

		public void run() {
			ActivityHistory.this.cloud.requestIntUpdate(
					AppGlobals.getSession(ActivityHistory.this).getToken(),
					AppGlobals.getSession(ActivityHistory.this).getNickname(),
					AppGlobals.getSession(ActivityHistory.this).getPassword(),
					this.recordIds);
		}
	}

	/**
	 * Runs on the main thread: 4 shows a finished calendar load, 0 follows a folder delete, 1 and
	 * 2 end an upload, and 3 merges rows returned by the server query.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 4) {
				// A load whose timer is no longer taskTimer has been replaced or abandoned, so its
				// result is dropped and its timer cancelled.
				if (msg.obj != ActivityHistory.this.taskTimer) {
					((Timer) msg.obj).cancel();
					return;
				}
				try {
					ActivityHistory.this.hideWaitingMessage();
					ActivityHistory.this.emptyText.setVisibility(View.GONE);
					ActivityHistory.this.recordStore.setItems(ActivityHistory.this.dayRecords);
					ActivityHistory.this.recordStore.showDateTable();
					if (ActivityHistory.this.taskTimer != null) {
						ActivityHistory.this.taskTimer.cancel();
						ActivityHistory.this.taskTimer = null;
					}
				} catch (Exception e) {
				}
			} else if (msg.what == 0) {
				ActivityHistory.this.hideWaitingMessage();
				if (ActivityHistory.this.taskTimer != null) {
					ActivityHistory.this.taskTimer.cancel();
					ActivityHistory.this.taskTimer = null;
				}
				ActivityHistory.this.loadRecordsAsync();
			} else if (msg.what == 1) {
				// After a successful upload the index info gets the current date and time as its
				// comment and is written back to the index file next to the recording.
				ActivityHistory.this.pendingItem.info
						.setComment(SettingDevice.getCurrentDateTime());
				ActivityHistory.this.listAdapter.notifyDataSetChanged();
				RecordInfo.save(ActivityHistory.this.pendingItem.info,
						ActivityHistory.this.pendingItem.path + "i", null,
						ActivityHistory.this.pendingItem.info.score);
				ActivityHistory.this.loadingDialog.cancel();
			} else if (msg.what == 2) {
				ActivityHistory.this.showToast("上传失败了，需要重新上传！");
				ActivityHistory.this.loadingDialog.cancel();
			} else if (msg.what == 3) {
				// Rows are applied only when the client's code is 100; they are added to the
				// PlayHistory, and their first fields, each expected to parse as an integer, are
				// sent back through RemoteDeleteTask.
				if ((ActivityHistory.this.cloud.getCode() == 100)
						&& (ActivityHistory.this.cloud.rows != null)) {
					ActivityHistory.this.favorites.addRecords(
							ActivityHistory.this.cloud.rows,
							ActivityHistory.this);
					int count = ActivityHistory.this.cloud.rows.size();
					int[] recordIds = new int[count];
					for (int i = 0; i < count; i++) {
						recordIds[i] = Integer.parseInt(ActivityHistory.this.cloud.rows
								.get(i)[0]);
					}
					new Timer().schedule(
							new ActivityHistory.RemoteDeleteTask(recordIds), 0L);
					ActivityHistory.this.updateHistoryButton();
				}
			}
		}
	};

	/**
	 * The button that opens showLocalRecords is shown only while the PlayHistory holds entries.
	 */
	private void updateHistoryButton() {
		if (this.favorites.getCount() > 0) {
			this.numButton.setVisibility(View.VISIBLE);
		} else {
			this.numButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets all four date buttons to their normal drawables, then highlights the one at
	 * focusIndex with the same drawable a press shows; -1 leaves none highlighted.
	 */
	private void updateFocusButtons() {
		this.preYearButton.setBackgroundResource(R.drawable.btn_pre00);
		this.preMonthButton.setBackgroundResource(R.drawable.btn_pre0);
		this.nextMonthButton.setBackgroundResource(R.drawable.btn_next0);
		this.nextYearButton.setBackgroundResource(R.drawable.btn_next00);
		if (this.focusIndex == 0) {
			this.preYearButton.setBackgroundResource(R.drawable.btn_pre11);
		} else if (this.focusIndex == 1) {
			this.preMonthButton.setBackgroundResource(R.drawable.btn_pre1);
		} else if (this.focusIndex == 2) {
			this.nextMonthButton.setBackgroundResource(R.drawable.btn_next1);
		} else if (this.focusIndex == 3) {
			this.nextYearButton.setBackgroundResource(R.drawable.btn_next11);
		}
	}
}
