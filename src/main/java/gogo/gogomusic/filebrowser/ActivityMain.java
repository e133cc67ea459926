/*
 * Runs the app's home screen. A timed startup sequence loads configuration, creates the data
 * folders under the root path and may show an OEM logo. It then builds the menu and decides which
 * screen the user goes to. Background work runs on Timer threads (StartupTask, DeviceCheckTask and
 * the delayed MIDI start) and reaches the UI through numbered handler messages, which the main
 * thread runs in the order they were posted. Touches, hardware function keys and D-pad focus all
 * lead to touchListener or updateMenuIcon, which put parameters into AppGlobals' URL values and
 * start other screens. USB MIDI, Bluetooth and update callbacks arrive through the implemented
 * listener interfaces and mostly post handler messages that open status dialogs.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import app.checker.MidiEngine;
import app.classroom.Config;
import app.device.link.BluetoothCallback;
import app.device.link.RingSync;
import app.device.link.ScoreCallback;
import app.device.state.StateListener;
import app.midi.usb.UsbMidiDevice;
import app.update.ResourceUpdater;
import app.update.UpdateListener;
import app.usb.DeviceListener;
import app.usb.UsbMidi;

import gogo.gogomusic.common.ActivityBrowser;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.RequestClient;
import gogo.gogomusic.common.FileUtils;
import gogo.gogomusic.common.Logger;
import gogo.gogomusic.common.PlayerConfig;
import gogo.gogomusic.common.DeviceInfo;
import gogo.gogomusic.common.NativeLibExtractor;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.player.ActivityPlayForm;
import gogo.gogomusic.robot.RobotGuide;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.FeatureSupport;
import gogo.gogomusic.pitch.Initializer;
import gogo.gogomusic.pitch.PlaybackController;
import gogo.gogomusic.pitch.UpdateChecker;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One object serves as the listener for USB MIDI, Bluetooth, score, update, state and
 * account-dialog callbacks, so those callbacks share this screen's fields and handler.
 */
public class ActivityMain extends ActivityDownLoad implements ConnectionListener, DeviceListener, BluetoothCallback, ScoreCallback, UpdateListener, StateListener, ActionCallback {
	
	/**
	 * Set to this instance in each onResume; showScoreDialog builds its dialog on this field
	 * rather than on this.
	 */
	public static Activity mainActivity = null;

	public Button homeButton, backButton, aboutButton, helpButton, historyButton, medalButton, collectButton, forumButton, searchButton;
	private ImageButton[] menuButtonList;
	private TextView currentUserText;
	private Timer startupTimer = null;
	/**
	 * Read from SettingDevice.loadVersionCode in onCreate. Above 100 it triggers the encryption
	 * check, and message 2 uses its range to pick the next screen.
	 */
	private int userLevel = 0;
	private Bitmap logoBitmap;
	/**
	 * Opaque colour parsed from the OEM LOGO.txt by StartupTask and applied by handler message 6.
	 */
	private int logoBackgroundColor;
	/**
	 * True after onPause until the next onStart or onResume. While set, key presses are swallowed,
	 * file selection is ignored and message 4 defers the update dialog.
	 */
	private boolean paused = false;
	/**
	 * Set by message 4 when an app update is listed. If the screen was paused at that moment,
	 * onResume shows the dialog later.
	 */
	private boolean updatePending = false;
	/**
	 * Index 0 to 7 into menuButtonList of the button that has key focus, or -1 before any D-pad
	 * key. moveFocus treats the buttons as two rows of four.
	 */
	private int focusIndex = -1;
	private SearchDialog searchDialog;
	private HintDialog hintDialog;
	private ProgressDialog updateProgressDialog;
	private String teacherInfo;
	/**
	 * Set when the encryption check fails. Message 2 then stops early, and exitApp tears down
	 * without asking.
	 */
	private boolean fatalError = false;
	/**
	 * Created on the device-check thread; message 4 later reads its code and rows.
	 */
	private RequestClient deviceCheck;
	private Timer deviceTimer;
	private AlertDialog connectDialog;
	private BluetoothDialog bluetoothDialog;

	/**
	 * Created lazily by startMidi or message 2. It is set to null when MIDI is skipped (violin
	 * mode or SDK below 13).
	 */
	private UsbMidiDevice midiDriver;

	// Maps the hardware function keys to touches on the menu buttons.
	private boolean handleKeyAsTouch(int keyCode, KeyEvent event) {
		boolean consumed = false;
		// Repeated key events are ignored and left unconsumed, so holding a key presses the button
		// only once. The key's action is copied into a synthetic MotionEvent. KeyEvent and
		// MotionEvent both use 0 for down and 1 for up, so key down and key up become press and
		// release of the button.
		if (event.getRepeatCount() == 0) {
			consumed = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_F1:
				this.touchListener.onTouch(homeButton, MotionEvent.obtain(0L, 0L, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
				break;
			case KeyEvent.KEYCODE_F2:
				this.touchListener.onTouch(collectButton, MotionEvent.obtain(0L, 0L, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
				break;
			case KeyEvent.KEYCODE_F3:
				this.touchListener.onTouch(searchButton, MotionEvent.obtain(0L, 0L, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
				break;
			case KeyEvent.KEYCODE_F4:
				this.touchListener.onTouch(historyButton, MotionEvent.obtain(0L, 0L, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
				break;
			case KeyEvent.KEYCODE_F5:
				this.touchListener.onTouch(medalButton, MotionEvent.obtain(0L, 0L, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
				break;
			case KeyEvent.KEYCODE_F6:
				this.touchListener.onTouch(forumButton, MotionEvent.obtain(0L, 0L, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
				break;
			case KeyEvent.KEYCODE_F7:
				this.touchListener.onTouch(helpButton, MotionEvent.obtain(0L, 0L, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
				break;
			case KeyEvent.KEYCODE_F8:
				// F8 is still reported as consumed when the about button is hidden; it just does
				// nothing.
				if (aboutButton.getVisibility() == View.VISIBLE) {
					this.touchListener.onTouch(aboutButton, MotionEvent.obtain(0L, 0L, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
				}
				break;
			default:
				// Any other key goes back to the framework unconsumed.
				consumed = false;
			}
		}
		return consumed;
	}

	@Override
	public void onPause() {
		super.onPause();
		this.paused = true;
		if (null != midiDriver) {
			// Releases the driver's USB interface while the screen is not in front.
			midiDriver.releaseUsbInterface();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registers this instance as mainActivity each time it comes to the front.
		mainActivity = this;
		// This check runs only after a real pause: if storage has disappeared in the meantime, the
		// screen closes instead of resuming.
		if (paused && !AppGlobals.storageExists()) {
			finish();
			return;
		}
		this.paused = false;
		// Player configuration is saved on each resume, except while an exit is in progress.
		if (null != AppGlobals.session && !this.exiting) {
			PlayerConfig.saveConfig(AppGlobals.session, this);
		}
		updateUserText();
		if (this.updatePending) {
			showUpdateDialog();
		}
		// moveFocus(-2) matches no direction, so it only redraws the highlight on the saved focus
		// index.
		if (focusIndex > -1) {
			moveFocus(-2);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// If AppGlobals has no top activity recorded, the screen closes at once.
		if (AppGlobals.getTopActivity() == null) {
			finish();
			return;
		}
		// If another screen type was on top, it is started again so that returning to the app
		// shows it rather than this menu.
		if (!(AppGlobals.getTopActivity().equals(this)) && (!(ActivityMain.class.equals(AppGlobals.getTopActivity().getClass())))) {
			startActivity(new Intent(ActivityMain.this, AppGlobals.getTopActivity().getClass()));
			overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
		}
		this.paused = false;
		this.exiting = false;
	}
	
	/**
	 * Returns false when the root path is empty or the root folder can't be created. mkdir creates
	 * only the last path level, so the root's parent must already exist.
	 */
	private boolean createDataFolders() {
		String rootPath = AppGlobals.getRootPath();
		if (rootPath.equals("")) {
			return false;
		}
		File musicFolder = new File(rootPath);
		if (!(musicFolder.exists())) {
			musicFolder.mkdir();
			if (!(musicFolder.exists()))
				return false;
		}
		// Creates one folder per title except the last. With a title count of 8, titles 0 to 6 get
		// folders.
		for (int titleIndex = 0; titleIndex < AppGlobals.getTitleCount() - 1; ++titleIndex) {
			File titleFolder = new File(rootPath + "/" + AppGlobals.getTitles()[titleIndex]);
			if (!(titleFolder.exists()))
				titleFolder.mkdir();
		}
		File folder = new File(rootPath + "/" + "history");
		if (!(folder.exists())) {
			folder.mkdir();
		}
		folder = new File(rootPath + "/" + "downloadss");
		if (!(folder.exists())) {
			folder.mkdir();
		}
		// The version file is written only after all the folders are in place.
		AppGlobals.writeVersionFile(this);
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SettingDevice.setFullScreen(this);
		SettingDevice.initScreenMetrics(this);
		// The same asset reader feeds FeatureSupport, native library extraction and AppConfig.
		ConfigReader assetSource = new ConfigReader(this.getAssets());
		FeatureSupport.init(assetSource);
		// FeatureSupport must be initialised before this line because feature 1 decides which
		// layout is inflated.
		setContentView(FeatureSupport.isSupported(1) ? R.layout.activitymain : R.layout.gw_activitymain);
		// The activity stack is reset so that this screen is its only entry.
		AppGlobals.clearActivityStack();
		AppGlobals.addActivity(this);
		NativeLibExtractor.extractLibZip(assetSource);
		SmartEncrypt.initEncrypt(this);
		this.fatalError = false;
		this.userLevel = SettingDevice.loadVersionCode(this);
		// Only levels above 100 go through the encryption check. A result of 0 opens registration
		// and closes this screen. A negative result shows an error whose OK button runs exitApp.
		// Both cases return before the startup timer is created.
		if (this.userLevel > 100) {
			int encryptState = SettingDevice.verifyEncryption(this);
			if (encryptState <= 0) {
				if (encryptState == 0) {
					startActivity(new Intent(ActivityMain.this, ActivityRegist.class));
					finish();
				} else {
					showMessage(R.string.string_error);
					this.fatalError = true;
				}
				return;
			}
		}
		AppConfig.loadConfig(assetSource, new File(AppGlobals.getHistoryDir()));
		loadFlagFile();
		checkOemMode();
		// Startup runs on a timer thread: after 1 s normally, or after 20 ms in the OEM editions.
		// The Bexsm edition also hides the start logo.
		this.startupTimer = new Timer();
		if (!AppConfig.oemEdition && !AppConfig.oemBexsm) {
			this.startupTimer.schedule(new StartupTask(), 1000L);
		} else {
			if (AppConfig.oemBexsm) {
				((ImageView) findViewById(R.id.mainviewstartlogo)).setVisibility(View.GONE);
			}
			this.startupTimer.schedule(new StartupTask(), 20L);
		}
	}

	private void shutdownSynth() {
		// Clears the receivers and the shared connection, so later code can't reach the old driver
		// through UsbMidi.
		UsbMidi.clearReceivers();
		UsbMidi.usbConnection = null;
	}
		
    private void loadFlagFile() {
    	File ledFile = AppGlobals.getLedFile();
        // The flag is reset first, so a missing file or any text other than exactly "1" leaves the
        // LED off.
        AppConfig.ledEnabled = false;
        if (ledFile.exists()) {
            if (FileUtils.readTextDefault(ledFile).equals("1")) {
            	AppConfig.ledEnabled = true;
            }
        }
    }
    
    private void checkOemMode() {
        // The OEM edition is switched on only when the longer screen side is 800 and the lesson
        // directory contains the base-stage folder. This method never clears the flag.
        AppConfig.screenWidth = SettingDevice.getLongerSide();
        if (AppConfig.screenWidth == 800) {
            File lessonDir = new File(AppGlobals.getLessonDir());
            if (lessonDir.exists()) {
                File baseStageDir = new File(lessonDir, "1.0基础阶段");
                if (baseStageDir.exists()) {
                	AppConfig.oemEdition = true;
                }
            }
        }
    }
	
	private void startMidi() {
		// An existing driver is reused, so repeated calls don't create a second one; the listener
		// is set again on each call.
		if (midiDriver == null) {
			this.midiDriver = new UsbMidiDevice(this);
		}
		midiDriver.setListener(this);
        Logger.log("ss.log", "createMIDIDriver");
        // Nothing happens when no USB MIDI device is available. Legacy models go through
        // connectOrPrompt. Other models ask for USB permission and publish the driver through
        // UsbMidi.usbConnection.
        if (this.midiDriver.isAvailable()) {
        	if (PlaybackController.isLegacyModel()) {
        		connectOrPrompt();
        	} else {
        		midiDriver.requestPermission();
                UsbMidi.usbConnection = midiDriver;
        	}
		}
	}

	private void connectOrPrompt() {
		// When hardware MIDI is allowed, the connection counts as made at once. Otherwise the
		// failure prompt appears only if Bluetooth is missing or switched off; with Bluetooth on,
		// nothing is shown here.
		if (PlaybackController.isHardwareMidiAllowed()) {
            onConnected();
        } else {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean hasBluetooth = bluetoothAdapter != null && bluetoothAdapter.isEnabled();
            if (!hasBluetooth) {
                showConnectFailure();
            }
		}
	}
	
	private void initViews() {
		// An empty root path only triggers an error dialog, whose OK button then runs exitApp;
		// view setup carries on.
		if (AppGlobals.getRootPath().length() <= 0) {
			showMessage(R.string.string_main_not_found_store);
		}
		// Looks up eight menu image buttons through AppGlobals' id table. The index order matches
		// the title, normal-icon and highlight-icon tables that updateMenuIcon and moveFocus use.
		this.menuButtonList = new ImageButton[8];
		for (int counter = 0; counter < this.menuButtonList.length; ++counter) {
			this.menuButtonList[counter] = ((ImageButton)findViewById(AppGlobals.getButtonIds()[counter]));
			
			this.menuButtonList[counter].setOnTouchListener(this.touchListener);
		}
		this.homeButton = ((Button)findViewById(R.id.mainbtnblackhome));
		this.aboutButton = ((Button)findViewById(R.id.mainbtnblackabout));
		this.backButton = ((Button)findViewById(R.id.mainbtnblackback));
		this.helpButton = ((Button)findViewById(R.id.mainbtnblackhelp));
		this.historyButton = ((Button)findViewById(R.id.mainbtnblackhistory));
		this.medalButton = ((Button)findViewById(R.id.mainbtnblackmedal));
		this.collectButton = ((Button)findViewById(R.id.mainbtnblackcollect));
		this.forumButton = ((Button)findViewById(R.id.mainbtnblackforum));
		this.searchButton = ((Button)findViewById(R.id.mainbtnblacksearch));
		this.currentUserText = ((TextView)findViewById(R.id.mainTextViewCurrentUser));
		
		this.homeButton.setOnTouchListener(this.touchListener);
		
		// Without feature 2 the about button is hidden, which is why F8 checks its visibility.
		if (FeatureSupport.isSupported(2)) {
			this.aboutButton.setOnTouchListener(this.touchListener);
		} else {
			this.aboutButton.setVisibility(View.GONE);
		}
		
		this.backButton.setOnTouchListener(this.touchListener);
		this.helpButton.setOnTouchListener(this.touchListener);
		this.historyButton.setOnTouchListener(this.touchListener);
		this.medalButton.setOnTouchListener(this.touchListener);
		this.collectButton.setOnTouchListener(this.touchListener);
		this.forumButton.setOnTouchListener(this.touchListener);
		this.searchButton.setOnTouchListener(this.touchListener);
		this.currentUserText.setOnTouchListener(this.touchListener);
	}

	private void scheduleMidiStart() {
		(new Timer()).schedule(new TimerTask() {
			@Override
			public void run() {
				startMidi();
			}
		}, 1500L);
	}
	
	/**
	 * One-shot startup work that runs off the UI thread and hands UI changes to the handler as
	 * messages 6, 1 and 2.
	 */
	class StartupTask extends TimerTask {

		private void initAssets() {
			ConfigReader assetSource =  new ConfigReader(getAssets());
			AppConfig.loadConfig(assetSource, new File(AppGlobals.getHistoryDir()));
			// Ring state is synced only outside violin mode, but security setup runs in both
			// modes. A 1 s pause follows before run continues.
			if (!AppConfig.violinEnabled) {
				RingSync.syncRingState(ActivityMain.this, ActivityMain.this, ActivityMain.this);
			}
			RingSync.initSecurity(ActivityMain.this);
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		private void loadLogo() {
			File musicFolder = new File(AppGlobals.getRootPath());
			if (musicFolder.exists()) {
				File oemFolder = new File(musicFolder, "OEM");
				if (oemFolder.exists()) {
					File logFile = new File(oemFolder, "LOGO.txt");
					if (logFile.exists()) {
						String colorText = FileUtils.readTextDefault(logFile);
						if (colorText != null) {
							int colorValue = 0;
							
							try {
								// Forces full alpha onto the hex RGB text: "1A2B3C" gives
								// 0xFF1A2B3C. Text that fails to parse leaves 0, which is fully
								// transparent.
								colorValue = 0xFF000000 | Integer.parseInt(colorText, 16);
							} catch (Exception ignored) {
							}
							logoBackgroundColor = colorValue;
						}
					}
					logFile = new File(oemFolder, "LOGO.png");
					if (logFile.exists()) {
						byte[] imageBytes = FileUtils.readBytes(logFile);
						if (imageBytes != null) {
							logoBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
							// Message 6 shows the bitmap on the UI thread. The 2 s sleep then
							// keeps it on screen before message 1 builds the menu. The sleep
							// happens whenever LOGO.png exists, even if reading it failed.
							handler.sendEmptyMessage(6);
						}
						try {
							Thread.sleep(2000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		@Override
		public void run() {
			// Guards against a second run. startupDone is set only after the folders exist, so if
			// folder creation fails, startup stops before any menu is built and the one-shot timer
			// does not retry.
			if (startupDone) {
				return;
			}
			initAssets();
			if (!createDataFolders()){
				return;
			}
			// Repeats the OEM check now that configuration has been reloaded and the folders
			// exist.
			checkOemMode();
			startupDone = true;
			Initializer.init();
			loadLogo();
			// Message 1 builds the menu before message 2 routes the user, because the handler runs
			// them in posting order.
			handler.sendEmptyMessage(1);
			handler.sendEmptyMessage(2);
		}
	}
	
	boolean startupDone = false;

	private void hideLogo() {
		((LinearLayout)findViewById(R.id.mainLinearLayoutLogo)).setVisibility(View.GONE);
	}
	
	private void hideDialog() {
        // Hides the Bluetooth prompt, but only if showConnectFailure created one.
        if (this.bluetoothDialog != null) {
        	this.bluetoothDialog.hide();
        }
	}
	
	private void exitApp() {
		this.exiting = true;
		RobotGuide.stopGuide();
		// The fatal-error and OEM cases tear down at once without asking. Otherwise a confirm
		// dialog saves the user name and config, disconnects MIDI, cancels the startup timer and
		// then tears down.
		if ((this.fatalError) || (AppConfig.oemEdition)) {
			AppGlobals.clearActivityStack();
			AppGlobals.reset();
			SettingDevice.resetSessionTimer(this);
			finish();
			shutdownSynth();
			MidiEngine.shutdown();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.string_main_exit);
			builder.setMessage(R.string.string_main_exit_config);
			builder.setPositiveButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					PlayerConfig.saveUserName(AppGlobals.getSession(ActivityMain.this).getUserName());
					PlayerConfig.saveConfig(AppGlobals.getSession(ActivityMain.this),ActivityMain.this);
				    AppGlobals.clearUrls();
					AppGlobals.clearActivityStack();
					AppGlobals.reset();
					SettingDevice.resetSessionTimer(ActivityMain.this);
					if (midiDriver != null) {
						midiDriver.disconnect();
					}
					finish();
					if (startupTimer != null) {
						startupTimer.cancel();
						startupTimer = null;
					}
					shutdownSynth();
				}
			});
			builder.setNegativeButton(R.string.string_main_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancelling clears the exiting flag, so key presses and config saving work
					// again.
					exiting = false;
				}
			});
			builder.show();
		}
		this.exiting = false;
	}
	
	private void showMessage(int id) {
		// Error dialog whose OK button leads into exitApp.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.string_main_error);
		builder.setMessage(id);
		builder.setPositiveButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				exitApp();
			}
		});
		builder.show();
	}
	
	private void showHintDialog() {
		this.hintDialog = new HintDialog(this);
		this.hintDialog.show();
	}
	
	private void showConnectFailure() {
		// With feature 3, the Bluetooth dialog is used and kept for hideDialog. Otherwise a plain
		// alert advises reconnecting or restarting.
		if (FeatureSupport.isSupported(3)) {
			this.bluetoothDialog = new BluetoothDialog(this);
			this.bluetoothDialog.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("连接失败");
			builder.setMessage("无法找到智能钢琴硬件，请尝试以下操作：\r\n1.尝试重新连接连线，并重新启动软件。\r\n2.尝试重启平板学习机。");
			builder.setNegativeButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}
	
	private void showUpdateDialog() {
		// Requires fileItems to have at least one entry, which message 4 checks before setting
		// updatePending. Clearing the flag stops onResume from showing the dialog again.
		AppUpdateDialog updateDialog = new AppUpdateDialog(this);
		updateDialog.setPackageFilter(AppGlobals.fileItems.get(0).packageName);
		updateDialog.showWithMode(2);
		this.updatePending = false;
	}
	
	/**
	 * Runs once on its own Timer thread as soon as message 2 schedules it, and posts message 4
	 * only when sendStrings returns 506.
	 */
	class DeviceCheckTask extends TimerTask {

		@Override
		public void run() {
			deviceCheck = new RequestClient();
			String instrument = "piano";
			// Sends "voilin" when that is the default instrument or violin mode is on; otherwise
			// it sends "piano".
			if (AppConfig.defaultInstrument.equals("voilin") || AppConfig.violinEnabled) {
				instrument = "voilin";
			}
			int result = deviceCheck.sendStrings(new String[] {
					SmartEncrypt.getAppKey(), SmartEncrypt.getSecret(),
					AppGlobals.getSession(ActivityMain.this).getUserName(), AppGlobals.getSession(ActivityMain.this).getUserId(), 
					AppGlobals.getHandle(ActivityMain.this).getValue(8) + "",
					AppGlobals.getHandle(ActivityMain.this).getScore() + "",
					SettingDevice.loadVersionName(ActivityMain.this),
					instrument
				});
			if (result == 506) {
				handler.sendEmptyMessage(4);
			}
		}
	}
	
	private void showRecordDialog() {
		new NewsDialog(this).show();
	}
	
	@Override
	public void onDeviceReady() {
		// With hardware MIDI allowed, only the flag is cleared. Otherwise message 8 hides the
		// Bluetooth prompt before message 7 shows the score dialog, ring info is requested in the
		// oemCrc build, and wirelessAccessory is set to true.
		if (PlaybackController.isHardwareMidiAllowed()) {
			AppConfig.wirelessAccessory = false;
		} else {
			handler.sendEmptyMessage(8);
			handler.sendEmptyMessage(7);
			if (AppConfig.oemCrc) {
				RingSync.requestRingInfo(ActivityMain.this);
			}
			AppConfig.wirelessAccessory = true;
		}
	}

	@Override
	public void onProgress(int progress) {
		// Only posts a signal. Message 10 reads the progress from ResourceUpdater.localIndex, not
		// from this argument.
		handler.sendEmptyMessage(10);
	}

	@Override
	public void onConnected() {
		// RingSync reports from its own thread: the dialogs below are made on the UI thread
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				public void run() {
					onConnected();
				}
			});
			return;
		}
		// Message 5 hides the hint dialog. A success alert follows when usbMicDevice is set;
		// otherwise NoDeviceDialog is shown.
		handler.sendEmptyMessage(5);
		if (AppConfig.usbMicDevice) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("连接成功");
			builder.setMessage("连接高精度拾音器成功，可以进行评分纠错！");
			builder.setPositiveButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			builder.show();
		} else {
			new NoDeviceDialog(this).show();
		}
	}

	@Override
	public void onConnectFailed() {
		// Hides the hint dialog before showing the failure alert.
		handler.sendEmptyMessage(5);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("连接失败");
		builder.setMessage("连接未成功，请尝试重新连接或者重新启动设备！");
		builder.setPositiveButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	public void onFileSelected(String path) {
		// Selections are ignored while paused. Otherwise the path is resolved against the root
		// folder and handed to the player as the "musicpath" value.
		if (this.paused) {
			return;
		}
		String dir = AppGlobals.getRootPath();
		File musicFile = new File(new File(dir), path);
		AppGlobals.clearUrls();
		AppGlobals.putUrl("musicpath", musicFile.getAbsolutePath());
		startActivity(new Intent(ActivityMain.this, ActivityPlayForm.class));
		overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
	}

	@Override
	public void onValueSelected(int id) {
		// ignore
	}

	@Override
	public void onApkReady(String apkLocalPath) {
		// ignore
	}

	@Override
	public void onUpdateNeeded() {
		handler.sendEmptyMessage(9);
	}

	public void openSpectrum(String param) {
		// A null title opens nothing. The spectrum screen reads its "param" value from AppGlobals.
		if (param != null) {
			AppGlobals.clearUrls();
			AppGlobals.putUrl("param", param);
			Intent intent = new Intent();
			intent.setClass(this, ActivitySpectrum.class);
			startActivity(intent);
			overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
		}
	}

	private void updateMenuIcon(int id, int state) {
		// Looks for id in the button id table; ids that aren't in it change nothing. Density above
		// 1.0 swaps the background, otherwise the image. ACTION_UP restores the normal icon and
		// opens the spectrum screen for the title at the same index: the button at index 2 opens
		// titles[2]. Other actions, such as move, change nothing.
		for (int i = 0; i < AppGlobals.getButtonIds().length; ++i) {
			if (AppGlobals.getButtonIds()[i] == id) {
				if (state == MotionEvent.ACTION_DOWN) {
					if (SettingDevice.getDensity() > 1.0D) {
						this.menuButtonList[i].setBackgroundResource(AppGlobals.getHighlightButtons()[i]);
					} else {
						this.menuButtonList[i].setImageResource(AppGlobals.getHighlightButtons()[i]);
					}
				} else if (state == MotionEvent.ACTION_UP) {
					if (SettingDevice.getDensity() > 1.0D) {
						this.menuButtonList[i].setBackgroundResource(AppGlobals.getNormalButtons()[i]);
					} else {
						this.menuButtonList[i].setImageResource(AppGlobals.getNormalButtons()[i]);
					}
					
					openSpectrum(AppGlobals.getTitles()[i]);
				}
			}
		}
	}
	
	/**
	 * Shared by every menu control and by handleKeyAsTouch. In student mode (studentNumber above
	 * 0), touches get no reaction. Each control shows its pressed image on ACTION_DOWN and acts on
	 * ACTION_UP, and the OEM edition uses its own images.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (Config.studentNumber > 0) {
				return false;
			}
			switch (v.getId()) {
			case R.id.mainbtnblackhome: 
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
	                if (AppConfig.oemEdition) {
	                	homeButton.setBackgroundResource(R.drawable.oemapp1);
		            } else {
		            	homeButton.setBackgroundResource(R.drawable.buttonblackhome1);
		            }
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (AppConfig.oemEdition) {
						homeButton.setBackgroundResource(R.drawable.oemapp2);
		            } else {
		            	homeButton.setBackgroundResource(R.drawable.buttonblackhome2);
		            }
					startActivity(new Intent(ActivityMain.this, ActivityAppBox.class));
					overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
				}
				break;
			case R.id.mainbtnblackabout:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (AppConfig.oemEdition) {
						aboutButton.setBackgroundResource(R.drawable.oemabout1);
					} else {
						aboutButton.setBackgroundResource(R.drawable.buttonblackabout1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (AppConfig.oemEdition) {
						aboutButton.setBackgroundResource(R.drawable.oemabout2);
					} else {
						aboutButton.setBackgroundResource(R.drawable.buttonblackabout2);
					}
					AboutDialog aboutDlg = new AboutDialog(ActivityMain.this, SettingDevice.loadVersionName(ActivityMain.this), SmartEncrypt.getSecret());
					aboutDlg.show();
				}
				break;
			case R.id.mainbtnblackback:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (AppConfig.oemEdition) {
						backButton.setBackgroundResource(R.drawable.oemexit1);
		            } else {
		            	backButton.setBackgroundResource(R.drawable.buttonblackback1);
		            }
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (AppConfig.oemEdition) {
						backButton.setBackgroundResource(R.drawable.oemexit2);
		            } else {
		            	backButton.setBackgroundResource(R.drawable.buttonblackback2);
		            }
					exitApp();
				}
				break;
			case R.id.mainbtnblackhelp:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (AppConfig.oemEdition) {
						helpButton.setBackgroundResource(R.drawable.oemhelp1);
		            } else {
		            	helpButton.setBackgroundResource(R.drawable.buttonblackhelp1);
		            }
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (AppConfig.oemEdition) {
						helpButton.setBackgroundResource(R.drawable.oemhelp2);
		            } else {
		            	helpButton.setBackgroundResource(R.drawable.buttonblackhelp2);
		            }
					Intent browserIntent = new Intent(ActivityMain.this, ActivityBrowser.class);
					AppGlobals.clearUrls();
					// The OEM help page is loaded in the OEM edition, the standard page otherwise.
					AppGlobals.putUrl("url", AppConfig.oemEdition ? "file:///android_asset/smart_help/main_page_oem_800.html" : "file:///android_asset/smart_help/main_page.html");
					startActivity(browserIntent);
		            overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
				}
				break;
			case R.id.mainbtnblackhistory:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (AppConfig.oemEdition) {
						historyButton.setBackgroundResource(R.drawable.oemlog1);
		            } else {
		            	historyButton.setBackgroundResource(R.drawable.buttonblackhistory1);
		            }
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (AppConfig.oemEdition) {
						historyButton.setBackgroundResource(R.drawable.oemlog2);
		            } else {
		            	historyButton.setBackgroundResource(R.drawable.buttonblackhistory2);
		            }
					Intent intent = new Intent();
				    intent.setClass(ActivityMain.this, ActivityHistory.class);
				    startActivity(intent);
					overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
				}
				break;
			case R.id.mainbtnblackmedal:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					medalButton.setBackgroundResource(R.drawable.buttonblackmedal1);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					medalButton.setBackgroundResource(R.drawable.buttonblackmedal2);
					Intent intent = new Intent(ActivityMain.this, ActivityMedal.class);
					startActivity(intent);
					overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
				}
				break;
			case R.id.mainbtnblackcollect:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (AppConfig.oemEdition) {
						collectButton.setBackgroundResource(R.drawable.oemcollect1);
		            } else {
		            	collectButton.setBackgroundResource(R.drawable.buttonblackcollect1);
		            }
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (AppConfig.oemEdition) {
						collectButton.setBackgroundResource(R.drawable.oemcollect2);
		            } else {
		            	collectButton.setBackgroundResource(R.drawable.buttonblackcollect2);
		            }
					AppGlobals.clearUrls();
					AppGlobals.putUrl("param", "collect");
					Intent intent = new Intent(ActivityMain.this, ActivitySpectrum.class);
					startActivity(intent);
					overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
				}
				break;
			case R.id.mainbtnblackforum:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
	            	forumButton.setBackgroundResource(R.drawable.buttonblackforum1);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
	            	forumButton.setBackgroundResource(R.drawable.buttonblackforum2);
                	// Opens the forum in an external viewer; if no activity accepts the intent,
                	// the in-app browser loads the same address. Either way addValue(1, 10) is
                	// then called on the handle. Without a network, the settings dialog appears
                	// instead.
                	if (SettingDevice.isNetworkAvailable(ActivityMain.this)) {
						try {
	                        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("http://forum.example"));
	                        startActivity(intent);
	                        overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
	                    } catch (Exception ex) {
	                        Intent browserIntent = new Intent(ActivityMain.this, ActivityBrowser.class);
	                        AppGlobals.clearUrls();
	                        AppGlobals.putUrl("url", "http://forum.example");
	                        startActivity(browserIntent);
	                        overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
	                    }
	                    AppGlobals.getHandle(ActivityMain.this).addValue(1, 10);
					} else {
						SettingDevice.showNetworkSettingsDialog(ActivityMain.this);
					}
				}
				break;
			case R.id.mainbtnblacksearch:
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (AppConfig.oemEdition) {
						searchButton.setBackgroundResource(R.drawable.oemsearch1);
					} else {
						searchButton.setBackgroundResource(R.drawable.buttonblacksearch1);
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (AppConfig.oemEdition) {
						searchButton.setBackgroundResource(R.drawable.oemsearch2);
					} else {
						searchButton.setBackgroundResource(R.drawable.buttonblacksearch2);
					}
					// The dialog is kept in searchDialog because searchClickListener reads the
					// keyword from it.
					searchDialog = new SearchDialog(ActivityMain.this, searchClickListener, false);
					searchDialog.show();
				}
				break;
			case R.id.mainTextViewCurrentUser:
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The user label opens the account dialog on release; that dialog's onAction
					// callback refreshes the label.
					new UserInfoDialog(ActivityMain.this, ActivityMain.this).show();
				}
				break;
			}
			// Runs for every control and action, but only ids in the menu table change icons or
			// open a screen. Returning false leaves the event to the view's own handling.
			updateMenuIcon(v.getId(), event.getAction());
			return false;
		}
	};
	
	View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An empty keyword keeps the dialog open. Otherwise the dialog closes and the keyword
			// goes to the spectrum screen under the "search" param.
			if ((searchDialog != null) && (searchDialog.getKeyword().length() > 0)) {
				searchDialog.cancel();
				String key = searchDialog.getKeyword();
				AppGlobals.clearUrls();
				AppGlobals.putUrl("param", "search");
				AppGlobals.putUrl("key", key);
				startActivity(new Intent(ActivityMain.this, ActivitySpectrum.class));
				overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
			}
		}
	};
	
	/** The account dialog changed the user. */
	@Override
	public void onAction() {
		updateUserText();
	}

	public void updateUserText() {
		String text = "";
		if (this.currentUserText != null) {
			// Does nothing until initViews has found the label, or while there is no session.
			if (null != AppGlobals.session) {
				if (Config.studentNumber > 0) {
					text = "当前用户: 学生<u>" + Config.studentNumber;
				} else {
					text = "当前用户: <u>" + AppGlobals.getSession(this).getUserName() + "</u>  金币: <u>" + AppGlobals.getHandle(this).getValue(8);
				}
				// The text is HTML, and this closing tag ends the underline opened in either
				// branch: student 12 ends as "<u>12</u>". The other branch shows the user name and
				// the handle's value 8.
				text += "</u>";
				this.currentUserText.setText(Html.fromHtml(text));
			}
		}
	}
	
	// Moves the highlight within the 4x2 grid of menu buttons.
	private void moveFocus(int keyCode) {
		// The first key only puts focus on button 0, whatever its direction.
		if (focusIndex == -1) {
			focusIndex = 0;
		} else {
			switch (keyCode) {
			// Indices 0 to 3 form the top row and 4 to 7 the bottom row. UP from 5 gives 1 and
			// DOWN from 2 gives 6. LEFT at 0 or 4, or RIGHT at 3 or 7, stays put. Any other code,
			// such as Enter or the -2 from onResume, keeps the index.
			case KeyEvent.KEYCODE_DPAD_UP:
				if (focusIndex > 3)
						focusIndex = focusIndex - 4;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (focusIndex < 4)
						focusIndex = focusIndex + 4;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (focusIndex != 0 && focusIndex != 4) {
					focusIndex = focusIndex - 1;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (focusIndex != 3 && focusIndex != 7) {
					focusIndex = focusIndex + 1;
				}
				break;
			}
		}

		// All eight icons go back to normal first, so only the focused one ends up highlighted.
		for (int i = 0; i < menuButtonList.length; ++i) {
			if (SettingDevice.getDensity() > 1.0D) {
				menuButtonList[i].setBackgroundResource(AppGlobals.getNormalButtons()[i]);
			} else {
				menuButtonList[i].setImageResource(AppGlobals.getNormalButtons()[i]);
			}
		}

		if (SettingDevice.getDensity() > 1.0D) {
			menuButtonList[focusIndex].setBackgroundResource(AppGlobals.getHighlightButtons()[focusIndex]);
		} else {
			menuButtonList[focusIndex].setImageResource(AppGlobals.getHighlightButtons()[focusIndex]);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Student mode swallows every key release.
		if (Config.studentNumber > 0) {
			return true;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// With focus set, Enter, L1 or D-pad centre releases the focused button, which opens
			// its spectrum screen through updateMenuIcon. Without focus, the first press only puts
			// focus on button 0. These aren't F-keys, so handleKeyAsTouch returns them unconsumed.
			if (focusIndex >= 0) {
				updateMenuIcon(AppGlobals.getButtonIds()[focusIndex], MotionEvent.ACTION_UP);
				return handleKeyAsTouch(keyCode, event);
			} else {
				moveFocus(keyCode);
				return handleKeyAsTouch(keyCode, event);
			}
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveFocus(keyCode);
			return handleKeyAsTouch(keyCode, event);
		default:
			return handleKeyAsTouch(keyCode, event);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Student mode and a paused or exiting screen swallow key presses. The first Back press
		// starts exitApp.
		if (Config.studentNumber > 0) {
			return true;
		}
		if (this.paused || this.exiting) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			exitApp();
			return true;
		} else {
			return handleKeyAsTouch(keyCode, event);
		}
	}

	/**
	 * Created on the UI thread during construction, so every message below runs there. The timer
	 * tasks and callbacks in this class reach the views through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder builder;
			switch (msg.what) {
			case 1:
				// The OEM layout replaces the whole view before any lookups. -1 is opaque white
				// for the logo area. initViews then wires the buttons of whichever layout is now
				// current.
				if (AppConfig.oemEdition) {
					setContentView(R.layout.activitymainoem);
				}
				LinearLayout logoLayout = ((LinearLayout) findViewById(R.id.mainLinearLayoutLogo));
				logoLayout.setBackgroundColor(-1);
				initViews();
				break;
			case 2:
				// The startup timer has already made its single run, so it is released here.
				if (startupTimer != null) {
					startupTimer.cancel();
					startupTimer = null;
				}
				if (fatalError) {
					return;
				}
				// Calls addValue(0, 10) on the handle once per startup. The device check starts
				// only when the network is available.
				AppGlobals.getHandle(ActivityMain.this).addValue(0, 10);
				if (SettingDevice.isNetworkAvailable(ActivityMain.this)) {
					deviceTimer = new Timer();
					deviceTimer.schedule(new DeviceCheckTask(), 0L);
				}
				// Routes by userLevel. Below 100, the player opens and this screen closes. From
				// 100 to 999, the spectrum screen opens for titles[3]. Above 1000, the logo is
				// hidden and the menu stays. Exactly 1000 neither opens a screen nor hides the
				// logo.
				if (userLevel < 100) {
					Intent playIntent = new Intent();
					playIntent.setClass(ActivityMain.this, ActivityPlayForm.class);
					startActivity(playIntent);
					finish();
				} else if (userLevel < 1000) {
					Intent intent = new Intent();
					intent.setClass(ActivityMain.this, ActivitySpectrum.class);
					AppGlobals.clearUrls();
					AppGlobals.putUrl("param", AppGlobals.getTitles()[3]);
					ActivityMain.this.startActivity(intent);
					overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
				}
				if (userLevel > 1000) {
					hideLogo();
				}
				updateUserText();
				RobotGuide.startMainGuide(ActivityMain.this);
				AppConfig.deviceModel = DeviceInfo.getModel();
				// rk30Device is true only when the model string is exactly "rk30sdk".
				if (AppConfig.deviceModel.equals("rk30sdk")) {
					AppConfig.rk30Device = true;
				} else {
					AppConfig.rk30Device = false;
				}
				// When UpdateChecker reports a newer version, the news dialog shows and MIDI
				// starts at once. Otherwise non-legacy devices with USB MIDI get the hint dialog
				// and a MIDI start 1.5 s later, and the rest go to connectOrPrompt. Violin mode or
				// an SDK below 13 leaves midiDriver null.
				if (UpdateChecker.needsUpdate(AppGlobals.getRootPath() + "/history", SettingDevice.loadVersionName(ActivityMain.this))) {
					showRecordDialog();
					if (!AppConfig.violinEnabled && DeviceInfo.getSdkVersion() >= 13) {
						startMidi();
					} else {
						midiDriver = null;
					}
				} else {
					Logger.log("ss.log", "getSDKVersion " + DeviceInfo.getSdkVersion());
					if (!AppConfig.violinEnabled && DeviceInfo.getSdkVersion() >= 13) {
						midiDriver = new UsbMidiDevice(ActivityMain.this);
						if (midiDriver.isAvailable()) {
							if (!PlaybackController.isLegacyModel()) {
								showHintDialog();
								scheduleMidiStart();
							} else {
								connectOrPrompt();
							}
						} else {
							connectOrPrompt();
						}
					} else {
						midiDriver = null;
					}
				}
				break;
			case 3:
				showMessage(R.string.string_error);
				break;
			case 4:
				// The app list is cached only while fileItems is still null, and only when the
				// device check's code is 100. An update counts as pending when the first listed
				// item has size 1.
				if (AppGlobals.fileItems == null) {
					if (deviceCheck.getCode() == 100) {
						AppUpdateDialog.cacheAppList(deviceCheck.rows, ActivityMain.this);
					}
				}
				if (AppGlobals.fileItems != null && AppGlobals.fileItems.size() > 0
						&& AppGlobals.fileItems.get(0).size == 1) {
					updatePending = true;
				}
				// A pending update is shown now only if the screen isn't paused; otherwise it
				// waits for onResume. Whenever no dialog is shown here,
				// ResourceUpdater.checkUpdate runs instead, with this activity as its listener.
				if ((!paused) && updatePending) {
					showUpdateDialog();
				} else {
					ResourceUpdater.checkUpdate(SettingDevice.loadVersionName(ActivityMain.this), ActivityMain.this,
																		100, SmartEncrypt.getSecret());
				}
				break;
			case 5:
				// Hides the hint dialog shown by message 2, if it exists.
				if (hintDialog != null) {
					hintDialog.hide();
				}
				break;
			case 6:
				((LinearLayout) findViewById(R.id.mainLinearLayoutLogo)).setBackgroundColor(logoBackgroundColor);
				ImageView logoImageView = ((ImageView) findViewById(R.id.mainviewstartlogo));
				logoImageView.setImageBitmap(logoBitmap);
				logoImageView.setVisibility(View.VISIBLE);
				break;
			case 7:
				showScoreDialog();
				break;
			case 8:
				hideDialog();
				break;
			case 9:
				builder = new AlertDialog.Builder(ActivityMain.this);
				builder.setTitle("资源更新");
				builder.setMessage("发现有新的乐曲文件可以更新，是否开始自动更新？");
				builder.setPositiveButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The bar's maximum is ResourceUpdater.remoteCount and it starts at 1.
						// Message 10 moves it each time onProgress is called.
						updateProgressDialog = new ProgressDialog(ActivityMain.this);
		                updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		                updateProgressDialog.setTitle("资源更新");
		                updateProgressDialog.setMessage("正在自动更新中，请勿退出！");
		                updateProgressDialog.setIcon(android.R.drawable.ic_dialog_alert);
		                updateProgressDialog.setCancelable(true);
		                updateProgressDialog.setCanceledOnTouchOutside(false);
		                updateProgressDialog.setMax(ResourceUpdater.remoteCount);
		                updateProgressDialog.show();
		                updateProgressDialog.setProgress(1);
						ResourceUpdater.downloadResources(SettingDevice.loadVersionName(ActivityMain.this), ActivityMain.this, 100, SmartEncrypt.getSecret());
					}
				});
				builder.setNegativeButton(R.string.string_main_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
					}
				});
				builder.show();
				break;
			case 10:
                // Requires the dialog created in message 9. When localIndex reaches remoteCount,
                // the text changes to a completion message.
                updateProgressDialog.setProgress(ResourceUpdater.localIndex);
                if(ResourceUpdater.localIndex == ResourceUpdater.remoteCount) {
                	updateProgressDialog.setMessage("更新完毕，请按返回键继续。");
                }
				break;
			case 11:
				builder = new AlertDialog.Builder(ActivityMain.this);
				builder.setTitle("发现老师的表扬信息");
				// Shows the text currently held in teacherInfo.
				builder.setMessage(teacherInfo);
				builder.setNegativeButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
					}
				});
				builder.show();
				break;
			case 12:
				builder = new AlertDialog.Builder(ActivityMain.this);
				builder.setTitle("连接成功");
				builder.setMessage("已经进入聆音智能教室");
				builder.setNegativeButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
					}
				});
				// The dialog is kept so that message 13 can close it.
				connectDialog = builder.show();
				break;
			case 13:
				// Closes the classroom dialog if it is open and hides the Bluetooth prompt.
				if (connectDialog != null) {
					connectDialog.cancel();
					connectDialog = null;
				}
				hideDialog();
				break;
			}
		}
	};

	public void showScoreDialog() {
		// Built on mainActivity, the instance resumed most recently, rather than on this.
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle("连接成功");
		builder.setMessage("连接无线精准评分配件成功，可以进行精准评分纠错！");
		builder.setPositiveButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
			}
		});
		builder.show();
	}

	@Override
	public String getUserName() {
		// Supplies the current session's user name to the interface's callers.
		return AppGlobals.getSession(this).getUserName();
	}

	@Override
	public void onIdle() {}

	@Override
	public void onHidden() {}

}
