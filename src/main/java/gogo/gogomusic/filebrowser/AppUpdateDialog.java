/*
 * Lists apps from a remote catalog with their install state, and downloads or launches them.
 * showWithMode sets the filter mode and calls refreshList, which on first use runs loadItems on a
 * timer thread. That thread fills items from the cached AppGlobals.fileItems, or fetches and
 * parses the catalog when the cache is empty, then posts message 2 and starts loadIcons. Worker
 * threads never touch views; they post numeric codes to handler, which updates the list, progress
 * text and alerts on the thread that created the dialog. cancel stops the three timers and drops
 * items, so the next show loads again.
 */
package gogo.gogomusic.filebrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.pitch.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppUpdateDialog extends Dialog implements AppActionListener {
	// variables for view
	private ProgressBar waitBar;
	private TextView titleView;
	private Button returnButton;
	
	// data adapter
	private AppListAdapter adapter;
	/**
	 * Each entry's size field holds the state code from getUpdateState (-1, 0, 1 or 2), not a byte
	 * count.
	 */
	private ArrayList<FileEntry> items;
	
	private ActivityDownLoad activity;
	/**
	 * Read by the loader thread while filtering, so it must be set before refreshList starts a
	 * load.
	 */
	private int mode = 0;
	private String packageFilter = null;
	
	/**
	 * Whole kilobytes, rounded down; written by the download thread and read in handler case 4.
	 */
	private long totalKb;
	private long downloadedKb;
	/**
	 * Set by the download thread before it posts message 1, whose handler opens this path in the
	 * installer.
	 */
	private String apkPath;
	/**
	 * One timer per background task so cancel can stop each; every new load, icon pass or download
	 * replaces the reference.
	 */
	private Timer imageTimer;
	private Timer loadTimer;
	private Timer downloadTimer;

	private ListView listView;
	private DownloadProgressDialog progressDialog;
	
	public AppUpdateDialog(ActivityDownLoad activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogcheckupdate);
		
		listView = (ListView) findViewById(R.id.checkupdate_list);
		waitBar = (ProgressBar) findViewById(R.id.checkupdateProgressBarWait);
		titleView = (TextView) findViewById(R.id.checkupdateTextViewTitle);
		returnButton = (Button) findViewById(R.id.checkupdateButtonReturn);

        listView.setFocusable(true);
        listView.setItemsCanFocus(true);
        listView.requestFocus();

		this.activity = activity;
		// Handled by touch so the button can swap its pressed background; the dialog closes on
		// release, and returning false lets the button still receive the events.
		returnButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					returnButton.setBackgroundResource(R.drawable.buttonblackback1);
					break;
				case MotionEvent.ACTION_UP:
					returnButton.setBackgroundResource(R.drawable.buttonblackback2);
					cancel();
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Builds the shared AppGlobals.fileItems from rows of seven strings, ordered label, package,
	 * version, apk URL, icon URL, category, description; loadItems reuses this cache instead of
	 * fetching. A null itemSet leaves an empty cache, which loadItems treats as a miss.
	 * internalApps is collected first when missing, because getUpdateState returns 0 while it is
	 * null.
	 */
	public static void cacheAppList(ArrayList<String[]> itemSet, Context context) {
		AppGlobals.fileItems = new ArrayList<FileEntry>(); 
		if (itemSet != null) {
			if (AppGlobals.internalApps == null)
				ActivityAppBox.collectApps(context);
			for (int i = 0; i < itemSet.size(); i++) {
				FileEntry fileEntry = new FileEntry();
				fileEntry.label = itemSet.get(i)[0];
				fileEntry.packageName = itemSet.get(i)[1];
				fileEntry.versionName = itemSet.get(i)[2];
				fileEntry.apkUrl = itemSet.get(i)[3];
				fileEntry.iconUrl = itemSet.get(i)[4];
				fileEntry.category = itemSet.get(i)[5];
				fileEntry.description = itemSet.get(i)[6];
				fileEntry.size = getUpdateState(fileEntry.packageName, fileEntry.versionName);
				AppGlobals.fileItems.add(fileEntry);
			}
		}
	}
	
	/**
	 * Compares dot-separated numeric versions part by part, padding the shorter one with zeros,
	 * and returns 1 when the first argument is newer. Example: 1.2 against 1.10 compares 2 with 10
	 * and returns -1, while 1.2 against 1.2.0 returns 0. A part that fails to parse is skipped, so
	 * 1.a against 1.b counts as equal.
	 */
	private static int compareVersions(String url, String version) {
		String[] urlVersion = url.split("[.]");
		String[] localVersion = version.split("[.]");
		if (urlVersion == null)
			return -1;
		if (localVersion == null)
			return 1;
		{
			int count = Math.max(urlVersion.length, localVersion.length);
			for (int i = 0; i < count; i++) {
				try {
					int ui = i < urlVersion.length ? Integer.parseInt(urlVersion[i]) : 0;
					int vi = i < localVersion.length ? Integer.parseInt(localVersion[i]) : 0;
					if (ui > vi)
						return 1;
					else if (ui < vi)
						return -1;
				} catch (Exception e) {
				}

			}
			return 0;
		}
	}
	
	/**
	 * Reuses or clears items, then fills it on a timer thread. The list reference is captured up
	 * front, so the thread keeps adding to that list even if cancel later nulls the field. Matches
	 * are filtered by mode, and in mode 2 the first match ends the scan, so at most one entry is
	 * kept. Success posts 2 and starts icon loading; any exception, such as a connect timeout or a
	 * parse failure, posts 5.
	 */
	private void loadItems() {
		if (items == null) {
			items = new ArrayList<FileEntry>();
		} else {
			items.clear();
		}
		final ArrayList<FileEntry> list = items;
		
		loadTimer = new Timer();		 
        loadTimer.schedule(new TimerTask() {        	
            @Override
            public void run() {
            	FileEntry fileEntry;
        		try {
        			// Fetch only on a cache miss; which catalog file is requested depends on the
        			// instrument settings.
        			if (AppGlobals.fileItems == null || AppGlobals.fileItems.size() <= 0) {
        				String str = "https://www.appstore.example:8443/smartscale/appbox.html";
        				if (AppConfig.defaultInstrument.equals("voilin") ||
        						AppConfig.violinEnabled)
        					str = "https://www.appstore.example:8443/smartscale/appbox3.html";
        				URL url = new URL(str);
        				URLConnection urlConnection = url.openConnection();
        				// Only the connect step gets the 3-second limit; no read timeout is set
        				// here.
        				urlConnection.setConnectTimeout(3000);
        				DataInputStream input = new DataInputStream(urlConnection.getInputStream());
        				ByteArrayOutputStream data = new ByteArrayOutputStream();
        				byte[] buf = new byte[4096];
        				int n;
        				while ((n = input.read(buf)) != -1)
        					data.write(buf, 0, n);
        				// The whole body is buffered before decoding, so multi-byte UTF-8
        				// characters are never split at a buffer edge.
        				String body = new String(data.toByteArray(), "UTF-8");
        				input.close();
        				
        		        XmlTagParser parser = new XmlTagParser(body);
        		        while (parser.nextApp()) {        	
        		        	fileEntry = new FileEntry();
        		        	fileEntry.label = parser.getTagValue("name");
        		        	fileEntry.packageName = parser.getTagValue("package");
        		        	fileEntry.versionName = parser.getTagValue("version");
        		        	fileEntry.apkUrl = parser.getTagValue("apkurl");
        		        	fileEntry.iconUrl = parser.getTagValue("iconurl");
        		        	// category receives the catalog's size tag and description its update
        		        	// tag.
        		        	fileEntry.category = parser.getTagValue("size");
        		        	fileEntry.description = parser.getTagValue("update");
        		        	fileEntry.size = getUpdateState(fileEntry.packageName, fileEntry.versionName);
        		        	if (mode == 0 ||
        		        			(mode == 1 && fileEntry.size == 1) ||
        		        			(mode == 2 && fileEntry.packageName.equals(packageFilter))) {
        		        		list.add(fileEntry);
        		        		if (mode == 2)
        		        			break;
        		        	}
        		        }
        			} else {
        	        	for (int i = 0; i < AppGlobals.fileItems.size(); i++) {
        	        		fileEntry = AppGlobals.fileItems.get(i);
		        			if (mode == 0 ||
		        					(mode == 1 && fileEntry.size == 1) ||
		        					(mode == 2 && fileEntry.packageName.equals(packageFilter))) {
	        	        		list.add(fileEntry);
	        	        		if (mode == 2)
	        	        			break;
		        			}
        	        	}
        			}
        			handler.sendEmptyMessage(2);
        			loadIcons();
        		} catch (Exception e) {
        			handler.sendEmptyMessage(5);
        		}
            }
        }, 0);	
	}
	
	/**
	 * Returns 0 when the package is in neither list or either list is missing. Returns 1 when an
	 * installed copy is older than version, and 2 when internalApps holds it at the same or a
	 * newer version. A gogoApps match is checked second and overrides: -1 when up to date there, 1
	 * when older. Example: internalApps has 1.0 and the catalog says 1.1, compareVersions gives
	 * -1, so the state is 1.
	 */
	private static int getUpdateState(String packageName, String version) {
		// 0: normal, 1: need to update, 2: already latest.
		if (AppGlobals.internalApps == null || AppGlobals.gogoApps == null)
			return 0;
		int state = 0;
		for (int i = 0; i < AppGlobals.internalApps.size(); i++) {
			if (packageName.equals(AppGlobals.internalApps.get(i).packageName)) {
				if (compareVersions(AppGlobals.internalApps.get(i).versionName,version) < 0)
					state = 1;
				else
					state = 2;
				break;
			}
		}
		for (int i = 0; i < AppGlobals.gogoApps.size(); i++) {
			if (packageName.equals(AppGlobals.gogoApps.get(i).packageName)) {
				if (compareVersions(AppGlobals.gogoApps.get(i).versionName,version) < 0)
					state = 1;
				else
					state = -1;
				break;
			}
		}
		return state;
	}

	/**
	 * Used in mode 2, where items holds at most one entry; OK downloads items.get(0), and Cancel
	 * also closes this dialog.
	 */
	private void showUpdateConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("更新提示");
		builder.setMessage("检查到应用新版本，是否立即更新？");
		builder.setPositiveButton(R.string.string_main_ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (items != null && items.size() > 0)
					downloadApk(items.get(0).packageName, items.get(0).apkUrl);
			}			
		});
		builder.setNegativeButton(R.string.string_main_cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				cancel();
			}			
		});
		builder.show();
	}
	
	/**
	 * Downloads missing icons one by one on its own timer thread, posting 0 after each so the list
	 * redraws with it. The first failure ends the loop and leaves later icons empty. Message 3 is
	 * posted at the end in either case, which hides the wait bar. The loop also stops once cancel
	 * has set items to null.
	 */
	public void loadIcons() {
		final ArrayList<FileEntry> list = items;
		imageTimer = new Timer();		 
        imageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
        		if (list != null) {
					int size = list.size();
					for (int i = 0; i < size && items != null; i++) {
						if (list.get(i).icon == null) {
							try {
								HttpURLConnection connection = (HttpURLConnection)new URL(list.get(i).iconUrl).openConnection();
								connection.setConnectTimeout(3000);
								connection.connect();
								list.get(i).icon = Drawable.createFromStream(connection.getInputStream(), "");
								handler.sendEmptyMessage(0);
								connection.disconnect();
							} catch (Exception e) {
								break;
							}
						}
					}
				}
				handler.sendEmptyMessage(3);
            }
        }, 50);
	}
	
	public void setSelectedPosition(int position) {
		// Tapping the selected row again clears the selection to -1; any other row becomes
		// selected.
		adapter.selectedPosition = adapter.selectedPosition == position ? -1 : position;
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	/**
	 * isEnter false means a touch was released without confirming, so only the idle background for
	 * the entry's state is restored. Key presses pass a null view and skip styling. State 2
	 * launches the installed app, -1 does nothing, and 0 or 1 downloads the package.
	 */
	public void onItemClick(View v, Boolean isEnter, int position) {
		System.out.println("click");
		if (v != null) {
			if (!isEnter) {
				// released without confirming: only restore the button look
				v.setBackgroundResource(
						items.get(position).size == 0 ? R.drawable.buttondownload2 :
						items.get(position).size == 1 ? R.drawable.buttonupdate2 : R.drawable.buttonlauch2);
				return;
			} else {
				v.setBackgroundResource(R.drawable.buttonlauch1);
			}
		}

		if (items.get(position).size == 2) {
			activity.launchApp(items.get(position).packageName);
		} else if (items.get(position).size != -1) {
			downloadApk(items.get(position).packageName, items.get(position).apkUrl);
		}
	}
	
	public void setPackageFilter(String filter) {
		packageFilter = filter;
	}
	
	/**
	 * Shows the progress dialog and fetches url on a timer thread into
	 * history/appbox/<appName>.apk under the app root, creating both folders as needed. Progress
	 * reaches handler as message 4, completion as 1 and any failure as 6. downloadCanceled is
	 * cleared here and polled between reads to stop the transfer early.
	 */
	public void downloadApk(final String appName, final String url) {
		if (progressDialog == null)
			progressDialog = new DownloadProgressDialog(activity, activity);
		progressDialog.show();
		activity.downloadCanceled = false;
		downloadTimer = new Timer();                
        downloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	try {
            		apkPath = AppGlobals.getRootPath();
	    			apkPath += "/history";
	    			File folderFile = new File(apkPath);
	    			if (!folderFile.exists()) {
	    				folderFile.mkdir();
	    			}
	    			apkPath += "/appbox";
	    			folderFile = new File(apkPath);
	    			if (!folderFile.exists()) {
	    				folderFile.mkdir();
	    			}
	    			apkPath += "/" + appName + ".apk";
	    			File file = new File(apkPath);
	    			File parentFile = file.getCanonicalFile().getParentFile();
	    			// Resolving the canonical parent rejects names such as ../x that would put the
	    			// file outside appbox.
	    			if (parentFile == null || !parentFile.equals(folderFile.getCanonicalFile())) {
	    				throw new IOException("Invalid package name: " + appName);
	    			}
	    			file.createNewFile();
	    			
					HttpClient httpClient = new DefaultHttpClient();   
					 HttpGet httpGet = new HttpGet(url);  
					 try {
						 HttpResponse response = httpClient.execute(httpGet);
						 HttpEntity entity = response.getEntity();
						 long length = entity.getContentLength();  
						 // getContentLength is -1 when the server sends no length, and -1/1024
						 // makes totalKb 0.
						 totalKb = length/1024;
						 downloadedKb = 0;
						 handler.sendEmptyMessage(4);
						 InputStream is = entity.getContent();
						 
						 FileOutputStream fileOutputStream = null;
						 try {
						 if (is != null) {
							 fileOutputStream = new FileOutputStream(file);

							 byte[] buf = new byte[1024];  
							 int ch = -1;
							 int processed = 0;
							 
							while ((ch = is.read(buf)) != -1 && !activity.downloadCanceled) {
								fileOutputStream.write(buf, 0, ch);
								processed += ch;
								// Counts whole kilobytes and carries the remainder: reads of 700
								// and 700 bytes give one kilobyte with 376 bytes carried. With a
								// 1024-byte buffer the carry stays under 2048, so one step per
								// read is enough.
								if (processed >= 1024) {
									processed -= 1024;
									downloadedKb++;						 	
								}
								// Checked after every read, so several reads that share one
								// multiple of 5 can each post an update.
								if (downloadedKb % 5 == 0)
									handler.sendEmptyMessage(4);
							}
						 }
						 fileOutputStream.flush();
						 } finally {
						 if (fileOutputStream != null) {
							 fileOutputStream.close();  
						 }

					  // 下载完成 
						 if (is != null)
							 is.close();
						 }
					  } catch (ClientProtocolException e) {
						 e.printStackTrace();  
						 throw e;
					  } catch (IOException e) {
				          e.printStackTrace();
				          throw e;
					  }
	               	  // Reached after a finished or stopped transfer; handler case 1 opens the
	               	  // installer only if downloadCanceled is still false.
	               	  handler.sendEmptyMessage(1);
        		} catch (Exception e) {
                	e.printStackTrace();
                	handler.sendEmptyMessage(6);
        		}
        		
            }
        }, 50);
	}
	
	/**
	 * The first call, while items is null, creates the adapter and starts loading. Later calls
	 * recompute every entry's state and redraw without fetching.
	 */
	public void refreshList() {
		if (items == null) {
			waitBar.setVisibility(View.VISIBLE);
			adapter = new AppListAdapter(this, activity);
			loadItems();
		} else {
			for (int i = 0; i < items.size(); i++) {
				items.get(i).size = getUpdateState(items.get(i).packageName, items.get(i).versionName);
			}
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
			if (listView.getAdapter() != adapter)
				listView.setAdapter(adapter);

			listView.setVisibility(View.VISIBLE);
		}
	}
	
	public void showWithMode(int mode) {
		super.show();
		// Hidden before refreshList, which shows it again only when a load starts.
		waitBar.setVisibility(View.GONE);
		this.mode = mode; // 0: whole list, 1: just for update, 2: for a specific app.
		refreshList();
		String title = null;
		if (mode == 0)
			title = "灵机官方应用盒子";
		else if (mode == 1)
			title = "可升级应用";
		else if (mode == 2)
			title = "查看应用的升级状态";
		titleView.setText(title);
	}
	
	/**
	 * Timer.cancel does not interrupt a task that is already running; the icon loop ends early by
	 * checking items for null, and the download loop by checking downloadCanceled.
	 */
	@Override
	public void cancel() {
		super.cancel();
    	if (imageTimer != null) {
    		imageTimer.cancel();
    		imageTimer = null;
    	}
    	if (downloadTimer != null) {
    		downloadTimer.cancel();
    		downloadTimer = null;
    	}
    	if (loadTimer != null) {
    		loadTimer.cancel();
    		loadTimer = null;
    	}
    	items = null;
    	adapter.setItems(null);
    	adapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean dispatchKeyEvent (KeyEvent event) {
		if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER ||
				event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 ||
				event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) &&
				event.getAction() == KeyEvent.ACTION_UP) {
			int currentPosition = listView.getSelectedItemPosition();
			if (currentPosition >= 0) {
				onItemClick(null, true, currentPosition);
			}
            return true;
		}
        return super.dispatchKeyEvent(event);
	}

    /**
     * Codes posted by the worker threads: 0 icon loaded, 1 download finished, 2 list loaded, 3
     * icon pass done, 4 download progress, 5 list load failed, 6 download failed.
     */
    public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				waitBar.setVisibility(View.GONE);
				break;
			case 0:
				if (items != null && items.size() > 0) {
					adapter.setItems(items);
					if (listView.getAdapter() != adapter)
						listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();					
				}
				listView.setVisibility(View.VISIBLE);
				break;
			case 1:
				if (progressDialog != null) {
					progressDialog.cancel();
				}
				if (!activity.downloadCanceled) {
					File apkFile = new File(apkPath);  
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The package-archive MIME type lets the system installer handle the saved
					// file.
					intent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
					activity.startActivity(intent);							
				}
				break;
			case 2:
				if (items != null && items.size() > 0) {
					adapter.setItems(items);
					System.out.println(items.size());
					adapter.notifyDataSetChanged();
					listView.setAdapter(adapter);
					listView.setVisibility(View.VISIBLE);
					// In mode 2 the single result decides what follows: an update prompt when its
					// state is 1, otherwise a notice, after which the dialog closes.
					if (mode == 2 && items.size() > 0) {
						if (items.get(0).size == 1)
							showUpdateConfirm();
						else {
							SettingDevice.showAlert(activity, "提示", "此应用已经是最新的版本了。");
							cancel();
						}
					}
				} else {
					listView.setVisibility(View.VISIBLE);
				}
				break;
			case 4:
				if (progressDialog != null)
					progressDialog.progressText.setText("应用共" + totalKb + "KB, 已下载" + downloadedKb + "KB...");		
				break;				
			case 5:
				waitBar.setVisibility(View.GONE);
				SettingDevice.showAlert(activity, "网络连接异常", "无法连接上网络，请重试！");
				break;
			case 6:
				if (progressDialog != null)
					progressDialog.cancel();
				SettingDevice.showAlert(activity, "网络连接异常", "下载失败，请检查网络连接，然后重新下载！");				
				break;
			default:
				break;
			}
		}
    };
    
}
