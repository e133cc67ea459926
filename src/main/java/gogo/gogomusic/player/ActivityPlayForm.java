/*
 * Shows a score, loads it in the background and routes touch, seek-bar and key input to a
 * PlayManager. onResume finds the song path from the launching intent or AppGlobals, opens the
 * data and key streams through openStreams, reads the header into the title views, and schedules
 * LoadTask(0) on a Timer. The task reads the whole score off the UI thread and posts message 1 (or
 * 3 on failure) to messageHandler, which binds the canvas, applies the stored speed, enables the
 * controls and runs any pending command. startStaticScore and startFullPlay flip portraitMode and
 * reload through LoadTask(1), which posts 12. The flags paused, restarting, finishing and
 * loadError are shared by these steps and gate input while a load is running.
 */
package gogo.gogomusic.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrevex.ring.R;

import app.device.link.DeviceConnector;
import device.link.core.remote.net.DeviceEvents;
import app.device.link.DeviceNet;
import device.link.core.remote.net.LocalStreamSource;
import device.link.core.remote.net.RemoteSource;
import app.device.link.SharedState;
import device.link.core.remote.ui.ActivityHolder;
import device.link.core.session.Config;
import app.violin.ViolinSoundControl;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.DemoStreamSource;
import gogo.gogomusic.common.Logger;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.filebrowser.ActivityHistory;
import gogo.gogomusic.filebrowser.ActivityMain;
import gogo.gogomusic.filebrowser.ActivityRegist;
import gogo.gogomusic.filebrowser.ActivitySpectrum;
import gogo.gogomusic.filebrowser.ConfigReader;
import gogo.gogomusic.robot.RobotGuide;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.pitch.Listener;
import gogo.gogomusic.pitch.PlaybackEngine;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityPlayForm extends Activity {
	/**
	 * Set to true in onResume when the activity was opened by ACTION_VIEW or the custom action,
	 * and false for a normal in-app launch; being static, it can be read without an instance.
	 */
	public static boolean fromExternalIntent;

	public DialogSet dialogSet;
	private MenuDialog menu;
	/**
	 * Created in onCreate before initViews, which hands it to the canvas; exitPlayer sets it to
	 * null, and the listeners, onPause and onResume return early when they see null.
	 */
	public PlayManager player;

	public TextView titleView;
	public TextView authorView;
	public TextView buildingView;
	public TextView dateView;
	public TextView copyrightView;
	public ImageButton playButton;
	public SeekBar playSeekBar;
	public SeekBar volumeSeekBar;
	public TextView speedShowView;
	public TextView progressShowView;
	public ImageButton backSpeedButton;
	public ImageButton replayButton;

	/**
	 * 用户输入速度或进度的按钮
	 */
	public ImageButton speedInputButton;
	public ImageButton progressInputButton;

	/**
	 * 智能数字输入的浮动面板
	 */
	private SmartNumInput numInput;

	public PaintCanvas paintCanvas;
	protected RelativeLayout logoLayout;
	protected RelativeLayout bottomLayout;

	/**
	 * Fourteen images decoded in initViews; finish recycles them and drops the array.
	 */
	protected Bitmap[] discBitmaps;
	/**
	 * Filled once by LoadTask(0), with six piano images or thirteen violin frames, and kept across
	 * reloads; finish recycles them.
	 */
	protected Bitmap[] pianoBitmaps;

	/**
	 * Set by onPause unless finishing and cleared at the end of onResume; while it is true, key
	 * presses are swallowed and a pending LoadTask returns without reading.
	 */
	protected boolean paused = false;
	/**
	 * True from a view-mode switch until message 1, 3 or 12 arrives; touches and keys are
	 * swallowed meanwhile, and onResume treats it like a first start.
	 */
	protected boolean restarting = false;
	/**
	 * Makes exitPlayer run once, and makes messages 1 and 3 drop without touching views that are
	 * being torn down.
	 */
	public boolean finishing = false;
	/**
	 * True when the preferred landscape file could not be opened and the plain song path was used
	 * instead; LoadTask(0) may then switch to landscape after reading.
	 */
	private boolean fromDemo = false;

	/**
	 * Read by the touch and key handlers: while it is true, canvas drags are not sent to the
	 * engine, the number inputs ignore taps, and the play and stop buttons stop instead of
	 * starting.
	 */
	protected boolean recording = false;
	/**
	 * Holds the Timer of the pending LoadTask; the handler clears it after a load, and
	 * stopPlayback and exitPlayer cancel it.
	 */
	private Timer timer;



	/**
	 * Opened by openStreams and consumed by LoadTask, which closes both streams and sets them back
	 * to null.
	 */
	private DataInputStream songStream;
	/**
	 * Null in shared or link mode, where the score arrives as a single stream.
	 */
	private DataInputStream songKeyStream;

	/**
	 * 只有状态 8 时控件全部可用；状态 4 时仍启用基本的播放控件
	 */
	protected void setControlsEnabled(int mode) {
		// Any mode other than 8 first disables every control; for example 2 during onResume and 16
		// after a failed load leave everything off.
		boolean enabled = (8 == mode);

		playSeekBar.setEnabled(enabled);
		volumeSeekBar.setEnabled(enabled);
		playButton.setEnabled(enabled);
		backSpeedButton.setEnabled(enabled);
		replayButton.setEnabled(enabled);
		speedInputButton.setEnabled(enabled);
		progressInputButton.setEnabled(enabled);
		demoMusicButton.setEnabled(enabled);

		// Canvas dragging follows mode 8 alone, so in mode 4 the score cannot be dragged even
		// though the play controls work.
		touchEnabled = enabled;

		// This runs after the blanket disable above, so in mode 4 these four buttons end up
		// enabled.
		if (mode == 4) {
			volumeSeekBar.setEnabled(true);
			backSpeedButton.setEnabled(true);
			replayButton.setEnabled(true);
			playButton.setEnabled(true);
		}
	}

	/**
	 * Created lazily; onResume may also create it directly when it must show the menu.
	 */
	protected MenuDialog getMenu() {
		if (menu == null) {
			menu = new MenuDialog(this);
		}

		return menu;
	}

	/**
	 * A single listener serves the canvas and every button; the canvas is recognised by identity
	 * and the buttons by view id. Returning false leaves the event to the view's own handling.
	 */
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// While a reload is running, or before the PlayManager exists, the event is consumed
			// and ignored.
			if (restarting) {
				return true;
			}

			if (player == null) {
				return true;
			}



			if (v == paintCanvas) {

				// When a remote device is linked, canvas touches are passed on untouched.
				if ((Config.linkCount > 0)
						&& (Config.linkHandle != null)) {
					return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// The down point is kept so that later moves can send deltas relative to the
					// previous event.
					seekStartValue = (int) event.getX();
					lastTouchY = (int) event.getY();
					if (!recording && touchEnabled) {
						PlaybackEngine se = player.player;
						if (se != null) {
							se.moveCursor(seekStartValue, lastTouchY);
						}
					}

					hideNumInput();
					break;

				case MotionEvent.ACTION_MOVE:
					int x, y;
					// With dragging off, only the last point is tracked; a move of zero in both
					// axes returns before the stored point is updated.
					if (recording || !touchEnabled) {
						x = (int) event.getX();
						y = (int) event.getY();
						if (x - seekStartValue == 0
								&& y - lastTouchY == 0) {
							return false;
						}

					} else {
						// In portrait, moves below the visible score height are ignored.
						if (portraitMode) {
							if (event.getY() > paintCanvas.getViewHeight()) {
								return false;
							}
						}
						x = (int) event.getX();
						y = (int) event.getY();

						if (x - seekStartValue == 0 && y - lastTouchY == 0) {
							return false;
						}

						PlaybackEngine se = player.player;

						if (se != null) {
							// The engine gets the step since the previous event: moving from x=100
							// to x=130 sends dragMove(30, dy), and seekStartValue then becomes
							// 130.
							se.dragMove(x - seekStartValue, y - lastTouchY);
						}

					}

					seekStartValue = x;
					lastTouchY = y;

					break;

				// Release passes the release point to dragStart; when dragging is off and
				// recording is running in shared mode, a tap on the canvas stops it and brings
				// back the bottom bar.
				case MotionEvent.ACTION_UP:
					if (!recording && touchEnabled) {
						PlaybackEngine se = player.player;

						if (se != null) {
							se.dragStart((int) event.getX(), (int) event
									.getY());
						}
					} else {
						if (recording || player.recordingActive) {
							if (SharedState.enabled) {
								player.stop(true);

								showBottomBar();
							}
						}
					}
				}

				return false;
			} else {

				// Each button shows its pressed drawable on down and restores it on up; the action
				// runs on up.
				switch (v.getId()) {
				case R.id.playformButtonBackSpeed:
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						backSpeedButton
								.setBackgroundResource(R.drawable.buttonspeedback2);
						break;
					case MotionEvent.ACTION_UP:

						backSpeedButton
								.setBackgroundResource(R.drawable.buttonspeedback1);

						PlaybackEngine se = player.player;

						if (se != null) {
							// seekTo(0) stores a speed of 0 for this song, which applyInitialSpeed
							// later treats as out of range and replaces with the engine's
							// getLength value; in shared mode the 0 is posted to the device
							// instead.
							if (se.getFrameRateValue() != 0) {
								seekTo(0);
							}
							// The speed bar then shows getLength, the same default that
							// applyInitialSpeed falls back to.
							player.player.resetFrameRate();
							showSpeed(player.player.getLength());
							player
									.showTip(R.string.string_play_speed_back);
						}
						break;
					}
					break;
				case R.id.playformButtonReplay:
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						replayButton
								.setBackgroundResource(R.drawable.buttonreplay2);

						break;
					case MotionEvent.ACTION_UP:
						replayButton
								.setBackgroundResource(R.drawable.buttonreplay1);

						// Message 27 is handled by PlayManager's uiHandler; onReplayRequest posts
						// the same code.
						player.uiHandler.sendEmptyMessage(27);
						break;
					default:
						break;
					}
					break;
				case R.id.playformImageButtonPlay:
					// A disabled play button consumes the event; an enabled one acts only on
					// ACTION_UP.
					if (!playButton.isEnabled()) {
						return true;
					}
					if (event.getAction() != MotionEvent.ACTION_UP) {
						break;
					}

					// In play mode 1 the play button behaves like replay; otherwise it toggles
					// between starting playback and stop(true), depending on recording.
					if (AppConfig.playMode == 1) {
						player.uiHandler.sendEmptyMessage(27);
					} else {
						if (!recording) {

							// The engine's listener is cleared before playback starts.
							player.player.setListener((Listener) null);
							player.play();
						} else {
							player.stop(true);
						}
					}

					break;
				case R.id.playformInputNumSpeed:
					// The speed and progress inputs are ignored while recording; on release they
					// toggle the number panel, with type 1 for speed and type 0 for progress.
					if(!speedInputButton.isEnabled() || recording){
						return true;
					}

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						speedInputButton.setBackgroundResource(R.drawable.buttonspeed2);
						break;
					case MotionEvent.ACTION_UP:
						speedInputButton.setBackgroundResource(R.drawable.buttonspeed1);
						showNumInput(1);
						break;
					}
					break;
				case R.id.playformInputNumProgress:
					if (!progressInputButton.isEnabled() || recording) {
						return true;
					}

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						progressInputButton.setBackgroundResource(R.drawable.buttonprogress2);
						break;
					case MotionEvent.ACTION_UP:{
						progressInputButton.setBackgroundResource(R.drawable.buttonprogress1);
						showNumInput(0);
						break;
					}
					}
					break;
				case R.id.playformImageButtonStop:

					// The stop button toggles: while recording it calls stop(false), otherwise
					// play(); the drawable set afterwards depends on oemStyle. onKeyUp sends a
					// synthetic ACTION_UP here to stop recording.
					if (event.getAction() == MotionEvent.ACTION_UP) {

						if (recording) {
							player.stop(false);
							if (AppConfig.oemStyle) {
								stopButton
										.setBackgroundResource(R.drawable.pianopauseo);
							} else {
								stopButton
										.setBackgroundResource(R.drawable.pianopause);
							}
						} else {

							player.play();
							if (AppConfig.oemStyle) {
								stopButton
										.setBackgroundResource(R.drawable.pianoplayo);
							} else {
								stopButton
										.setBackgroundResource(R.drawable.pianoplay);
							}
						}

					}

					break;
				case R.id.playformListenDemoMusic:{
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The pressed drawable depends on whether the trial track is already
						// playing.
						if(player.trialPlaying){
							demoMusicButton.setBackgroundResource(R.drawable.volume_mute1);
						}else{
							demoMusicButton.setBackgroundResource(R.drawable.volume_sound1);
						}
						break;

					// Release toggles the trial track; in shared or remote mode the remote source
					// is stopped, or sent the engine's track bytes, so it follows the local state.
					case MotionEvent.ACTION_UP:{
						if (player.trialPlaying) {
							player.stopTrial();
							if(SharedState.enabled || AppConfig.remoteEnabled ){
								player.sourceConfig.stop();
							}
							demoMusicButton.setBackgroundResource(R.drawable.volume_sound);
						} else {
							player.startTrial();

							if(SharedState.enabled || AppConfig.remoteEnabled ){
								player.sourceConfig.sendBytes(player.player.getTrackBytes(true));
							}
							demoMusicButton.setBackgroundResource(R.drawable.volume_mute);
						}
						break;
					}
					}
					break;
				}
				// Views not listed here fall through to their default handling.
				default:
					return false;
				}
				return false;
			}
		}
	};
	/**
	 * Both bars act only between onStartTrackingTouch and onStopTrackingTouch, so the setProgress
	 * calls made by updateProgress and showSpeed do not feed back into the engine.
	 */
	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// seeking is true only while the user holds a bar.
			if (!seeking) {
				return;
			}


			if (seekBar == playSeekBar) {
				if (recording) {
					return;
				}


				// The percentage maps to a frame index: with 200 tracks and progress 25 the
				// renderer seeks to 50 and the view shows 51, because the display is 1-based.
				int frameIndex = (player.player.getTrackSize() * progress / 100);

				player.player.getRenderer().seekTo(frameIndex);

				progressShowView.setText(""
						+ (player.player.getRenderer().getCurrentIndex() + 1));
			} else if (seekBar == volumeSeekBar) {

				// This bar holds speed, offset by 15: progress 0 means 15 and progress 85 means
				// 100; showSpeed applies the inverse.
				player.player.setFrameRate(progress + 15);
				speedShowView.setText(String.valueOf(progress + 15));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seeking = true;

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (seeking && seekBar == volumeSeekBar) {

				// On release the chosen speed is saved for the song through seekTo; this happens
				// before seeking is cleared, so a release outside a drag saves nothing.
				seekTo(seekBar.getProgress() + 15);
			}

			seeking = false;
		}
	};

	/**
	 * 是否正在拖动进度条
	 */
	private boolean seeking = false;

	/**
	 * Created on the main thread and so bound to its looper; LoadTask posts 1, 12 or 3 here from
	 * the Timer thread so that views are touched only on the UI thread.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// A failed load shows the read error, leaves every control disabled (16 is neither 4
			// nor 8) and clears restarting so keys work again.
			case 3:
				if (finishing) {
					return;
				} else {
					player.showTip(R.string.string_play_read_ss_error);
				}

				timer = null;
				setControlsEnabled(16);
				restarting = false;
				break;
			case 1:
				if (finishing) {
					return;
				}
				// loadError may already have been set by the header checks in onResume; message 1
				// then turns into 3 without binding the canvas.
				if (loadError) {
					messageHandler
							.sendEmptyMessage(3);
					return;
				}

				try {
					paintCanvas.setVisibility(View.VISIBLE);
					paintCanvas.setSong(player.player);


					// In shared mode the orientation is decided again from the screen: a width of
					// 800 dp or more, or a height over 1000 px, gives landscape unless
					// forcePortrait is set. For example, 1280 px at density 1.5 is 853 dp, so
					// landscape.
					if(SharedState.enabled) {
						portraitMode = true;
						AppConfig.screenDpWidth = (int)( SettingDevice.getScreenWidth() / SettingDevice.getDensity());
						if (AppConfig.screenDpWidth >= 800) {
							portraitMode = false;
						}

						if(SettingDevice.getScreenHeight() >1000)
						{
							portraitMode = false;
						}

						if(AppConfig.forcePortrait)
						{
							portraitMode =true;
						}

					}
					// Both the engine and the canvas use 0 for portrait and 1 for landscape; the
					// first frame is drawn from index 0.
					player.player.setStateMode(portraitMode ? 0 : 1);
					System.gc();

					paintCanvas.setViewMode(portraitMode ? 0 : 1);
					player.player.getRenderer().seekTo(0);
					paintCanvas.drawFrame();
				} catch (Exception exp) {
					loadError = true;
					exp.printStackTrace();
					messageHandler.sendEmptyMessage(3);
					return;
				}

				try {
					logoLayout.setVisibility(View.GONE);
					// Failures while setting the speed and progress are only logged, so the load
					// still finishes and controls get enabled.
					applyInitialSpeed();
					updateProgress(0, 1);

				} catch (Exception exp) {
					Logger.log("playform", "startnormal");
				}
				// setLooping is called with loopEnabled and then setAudioMode with tempo, so the tempo call
				// runs last.
				player
						.player
						.setLooping(
								player.settings.loopEnabled );
				player
						.player
						.setAudioMode(
								player.settings.tempo );

				setControlsEnabled(8);
				// When the player was opened from the spectrum screen, the song's index file gets
				// its play count and device id updated and saved, and that screen is told.
				if(spectrumActivity != null)
				{
					ScoreIndexFile mc= new ScoreIndexFile(player.songPath,ActivityPlayForm.this);
					mc.incrementPlayCount();
					mc.updateDeviceId();
					mc.save();
					spectrumActivity.onPlayerUpdate(mc);
				}
				timer = null;
				restarting = false;

				// pendingCommand was chosen in onResume; "file" matches no branch here, so a plain
				// open only starts the guide.
				if (pendingCommand != null) {
					if ("cmd".equals(pendingCommand)) {
						player.loadDelayInfo(pendingCommandArg);

					} else if ("play".equals(pendingCommand)) {
						player.play();

					} else if ("left".equals(pendingCommand)) {
						player.playDemo(1);

					} else if ("right".equals(pendingCommand)) {
						player.playDemo(2);

					} else if ("example".equals(pendingCommand)) {
						player.playDemo(0);

					} else if ("history".equals(pendingCommand)) {
						player.playRecord(player.currentFile);

					} else if ("flag".equals(pendingCommand)) {
						player.replayRecord();

					}
				}
				RobotGuide.startPlayGuide(ActivityPlayForm.this, player);

				break;
			// Same binding as message 1, but without the loadError check, the shared-mode
			// orientation step, the index-file update or pending commands; it follows a view-mode
			// switch.
			case 12:

				try {
					paintCanvas.setVisibility(View.VISIBLE);
					paintCanvas.setSong(player.player);
					player.player.setStateMode(portraitMode ? 0 : 1);
					System.gc();

					paintCanvas.setViewMode(portraitMode ? 0 : 1);
					player.player.getRenderer().seekTo(0);
					paintCanvas.drawFrame();
				} catch (Exception exp) {
					loadError = true;
					exp.printStackTrace();
					messageHandler.sendEmptyMessage(3);
					return;
				}

				try {
					logoLayout.setVisibility(View.GONE);
					applyInitialSpeed();
					updateProgress(0, 1);
				} catch (Exception exp) {
					Logger.log("playform", "startnormal");
				}
				player
						.player
						.setLooping(
								player.settings.loopEnabled );

				player
						.player
						.setAudioMode(
								player.settings.tempo );

				setControlsEnabled(8);
				timer = null;
				restarting = false;
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reset to 0 whenever showBottomBar restores the bar.
	 */
	public int bottomOffset = 0;

	/**
	 * 后台读取曲谱：0 为首次打开，1 为切换完整谱与静态谱后重新读取
	 */
	class LoadTask extends TimerTask {
		private int mode = 0;

		public LoadTask(int mode) {
			this.mode = mode;
		}

		/**
		 * Runs on the Timer thread; any outcome is reported to messageHandler instead of touching
		 * views directly.
		 */
		@Override
		public void run() {
			// If the activity was paused before the delay ran out, nothing is read and nothing is
			// posted.
			if (paused) {
				return;
			}

			player.initCommandView();
			switch (mode) {
			case 0:
				if (songStream != null) {

					try {
							// Version codes below 100 read without the key stream through
							// DemoStreamSource, and only this branch clears loadError; a version
							// code of exactly 100 takes the key-stream branch.
							if (SettingDevice.loadVersionCode(ActivityPlayForm.this) < 100) {
								Logger.log("Encrypt", "demo");
								player.player.readPlaylist(songStream,
										null, new DemoStreamSource());
								loadError = false;
							} else {
								Logger.log("Encrypt", "dec");

								// && binds tighter than ||, so this reads as shared mode, or a
								// live link; both get the LocalStreamSource decoder, other cases
								// get SmartEncrypt bound to the song path.
								if(SharedState.enabled || (Config.linkCount > 0) && (Config.linkHandle != null)) {
									player.player.readPlaylist(songStream, songKeyStream,
											new LocalStreamSource());
								}else{
									player.player.readPlaylist(songStream, songKeyStream,
											new SmartEncrypt(ActivityPlayForm.this,player.songPath));
								}

								// For a fallback-opened file, flag 3, or a base height of 270 or
								// more with a single track, switches the view to landscape before
								// message 1 applies it.
								if(fromDemo){
									if((PlaybackEngine.getFlag() == 3)||
											((BaseScoreView.getBaseHeight() >= 270)&&(player.player.getTrackCount() == 1)))
									{
										portraitMode = false;
									}
								}
							}

						// Images are loaded once; flag 3 takes the 13-frame violin set, other
						// flags take six piano images chosen by oemStyle or shared mode.
						if (pianoBitmaps == null) {
							if(PlaybackEngine.getFlag() != 3){
								pianoBitmaps = new Bitmap[6];
								if (AppConfig.oemStyle) {
									pianoBitmaps[0] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.pianoo1);
									pianoBitmaps[1] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.pianoo2);
									pianoBitmaps[2] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.pianoo3);
									pianoBitmaps[3] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.pianoo4);
									pianoBitmaps[4] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.pianoo5);
									pianoBitmaps[5] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.pianoo6);
								} else if(SharedState.enabled) {
									// In shared mode the six piano images come from assets; openFd
									// checks each file, then it is read with a single read into a
									// 3000-byte buffer and decoded from the bytes returned.
									AssetManager am = getAssets();
									int n = 0;
									int pid = 0;
									byte[] data = new byte[3000];
									while (n < 6) {
										pid = n + 1;
										AssetFileDescriptor fd = am.openFd("scccmd/piano" + (pid)
												+ ".png");
										if (fd != null) {
											fd.close();
											DataInputStream din = new DataInputStream(am
													.open("scccmd/piano" + (pid)
															+ ".png"));
											// length is the count that read returned, and only
											// that many bytes are decoded.
											int length = din.read(data);
											pianoBitmaps[n] = BitmapFactory
													.decodeByteArray(data, 0,
															length);
											din.close();
										}
										n = pid;
									}
								} else {
									pianoBitmaps[0] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.piano1);
									pianoBitmaps[1] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.piano2);
									pianoBitmaps[2] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.piano3);
									pianoBitmaps[3] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.piano4);
									pianoBitmaps[4] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.piano5);
									pianoBitmaps[5] = BitmapFactory
											.decodeResource(getResources(),
													R.drawable.piano6);
								}}else{
									pianoBitmaps = new Bitmap[13];
									ViolinFrames.loadFrames(pianoBitmaps,getResources());
									
								}
						}
						// Flag 3 also turns sync on or off from the flagN setting and passes the
						// decoder's key parts to ViolinSoundControl.
						if (PlaybackEngine.getFlag()==3) {
							player.player.getController()
									.setSyncEnabled(player.settings.flagN);
							ViolinSoundControl.setKeys(SmartEncrypt.getKeyPart1(), SmartEncrypt.getKeyPart2(), ActivityPlayForm.this);
						}

						player.loadCommandImages();
					} catch (Exception e) {

						try {
							songStream.close();

							if(songKeyStream != null) {
								songKeyStream.close();
							}
						} catch (IOException e2) {

						}
						loadError = true;
						messageHandler
								.sendEmptyMessage(3);

						e.printStackTrace();
						return;
					}

					try {
						songStream.close();
						if(songKeyStream != null) {
							songKeyStream.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}

					// Message 1 is posted only after the streams are closed.
					messageHandler
							.sendEmptyMessage(1);

				} else {
					Logger.log("Encrypt", "null");
					loadError = true;
					messageHandler
							.sendEmptyMessage(3);

				}

				// Cleared in both branches so the next openStreams starts from null.
				songStream = null;
				songKeyStream = null;

				break;
			case 1:

				// Landscape reads the companion file with "x" appended unless singleScoreFile is
				// set or the flag is 3; for example "/a/b/song.ss" becomes "/a/b/song.ssx".
				String path = player.songPath;

				if (!portraitMode && (!AppConfig.singleScoreFile)&& (PlaybackEngine.getFlag() != 3)) {
					path += "x";
				}

				openStreams(path);
				try {

					// The cache file sits in a "flag" subfolder with "p" appended: "/a/b/song.ssx"
					// gives "/a/b/flag/song.ssxp". A path without "/" makes substring throw
					// StringIndexOutOfBoundsException, which this catch does not handle.
					BaseScoreView.setCacheFile(new File(path.substring(0, path.lastIndexOf("/")) + "/flag" + path.substring(path.lastIndexOf("/")) + "p"));
					player.player.loadFromStreams(songStream, songKeyStream,
							new SmartEncrypt(ActivityPlayForm.this,path));

					player.loadCommandImages();

					if (PlaybackEngine.getFlag() == 3) {
						player.player.getController()
								.setSyncEnabled(player.settings.flagN);
						ViolinSoundControl.setKeys(SmartEncrypt.getKeyPart1(), SmartEncrypt.getKeyPart2(), ActivityPlayForm.this);
					}
				} catch (IOException e) {
					e.printStackTrace();
					messageHandler
							.sendEmptyMessage(3);
					return;
				} finally {
					try {
						if (songStream != null) {
							songStream.close();
						}
						if (songKeyStream != null) {
							songKeyStream.close();
						}
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					songStream = null;
					songKeyStream = null;
				}

				// Message 12 is posted only after the read succeeds; a failed read posts 3.
				messageHandler
						.sendEmptyMessage(12);
				break;
				default:
				break;
			}
		}

	}

	/**
	 * In shared or link mode this blocks the calling thread, polling every 100 ms for up to 10 s
	 * until SharedState.stream is set (songStream stays null if it is not); there is then no key
	 * stream and filePath becomes "tmp".
	 * Otherwise both streams come from storage, and callers test songStream for null.
	 */
	private void openStreams(String path) {
		// As in LoadTask, && binds tighter than ||: shared mode, or a live link.
		if (SharedState.enabled || (Config.linkCount > 0)
				&& (Config.linkHandle != null)) {
			DataInputStream stream;
			for (int wait = 0; (stream = SharedState.stream) == null && wait < 100; wait++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			songStream = stream;

			songKeyStream = null;

			player.filePath = "tmp";

		} else {

			// Outside shared mode filePath records the exact path opened, including any "x"
			// suffix.
			songStream = AppGlobals.openStream(this, path);
			songKeyStream = AppGlobals.openDataFile(path);

			player.filePath = path;
		}
	}

	/**
	 * Puts the screen back to its pre-load look: bar shown, logo visible, speed 15 (speed bar at
	 * 0), progress showing 1, and playSide 0.
	 */
	private void resetPlayState() {
		showBottomBar();
		SettingDevice.initScreenMetrics(this);

		logoLayout.setVisibility(View.VISIBLE);
		showSpeed(15);
		updateProgress(0, 1);
		player.playSide = 0;
	}

	/**
	 * Set by the header checks in onResume and by failed reads in LoadTask; message 1 turns into 3
	 * while it is set, and exitPlayer clears it.
	 */
	public boolean loadError = false;
	
	/**
	 * Written by the helper thread in applyInitialSpeed and read after its 300 ms wait.
	 */
	private int cachedProgress;
	/**
	 * Shared mode starts from getLength and asks the device for a stored speed on a helper thread,
	 * waiting 300 ms on the UI thread; a reply that comes later is not applied by this call, and
	 * only a positive first value replaces the default.
	 */
	private void applyInitialSpeed() {
		if (SharedState.enabled) {
			cachedProgress = player.player.getLength();

			new Thread(){
				@Override
				public void run(){

					int[] values;
					values = DeviceNet.loadSettings();
					if ((values != null) && (values[0] > 0)){
						cachedProgress = values[0];
					}
				}
			}.start();
		
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		    
			// This value is applied as the frame rate even when it is the getLength default.
			int tempo = cachedProgress;

			player.player.setFrameRate(tempo);

			showSpeed(tempo);

		} else {
			// Otherwise the speed comes from the extra field of the song's index file, which
			// seekTo writes.
			ScoreIndexFile converter = new ScoreIndexFile(player.songPath,
					ActivityPlayForm.this);

			int tempo = converter.extra;

			// Only speeds from 15 to 300 are applied: 120 sets the frame rate to 120, while 0
			// (after a reset) leaves the rate alone and just shows getLength.
			if (tempo >= 15 && tempo <= 300) {
				player.player.setFrameRate(tempo);

				tempo = converter.extra;
			} else {
				tempo = player.player.getLength();
			}

			showSpeed(tempo);
		}
	}

	/**
	 * Needs setContentView and the PlayManager first, both done in onCreate; it looks up the
	 * views, decodes the disc images and attaches the shared listeners.
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {

		playButton = (ImageButton) findViewById(R.id.playformImageButtonPlay);
		authorView = (TextView) findViewById(R.id.playformTextViewAuthor);
		buildingView = (TextView) findViewById(R.id.playformTextViewBuilding);
		dateView =(TextView) findViewById(R.id.playformTextViewDate);
		titleView = (TextView) findViewById(R.id.playformTextViewTitle);
		copyrightView = (TextView) findViewById(R.id.playformTextViewCopyright);
		playSeekBar = (SeekBar) findViewById(R.id.playformSeekBarPlay);
		volumeSeekBar = (SeekBar) findViewById(R.id.playformSeekBarVolume);
		speedShowView = (TextView) findViewById(R.id.playformTextViewSpeedShow);
		progressShowView = (TextView) findViewById(R.id.playformTextViewProgressShow);
		numInput = (SmartNumInput) findViewById(R.id.smartNumInput);
		paintCanvas = (PaintCanvas) findViewById(R.id.playformSurfaceView);
		paintCanvas.setKeepScreenOn(true);
		backSpeedButton = (ImageButton) findViewById(R.id.playformButtonBackSpeed);
		replayButton = (ImageButton) findViewById(R.id.playformButtonReplay);

		logoLayout = (RelativeLayout) findViewById(R.id.playformRelativeLayoutLogo);
		discBitmaps = new Bitmap[14];

		discBitmaps[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.dis1);
		discBitmaps[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.dis2);
		discBitmaps[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.dis3);
		discBitmaps[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.dis4);
		discBitmaps[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.dis5);
		discBitmaps[5] = BitmapFactory.decodeResource(getResources(),
				R.drawable.dis6);
		discBitmaps[6] = BitmapFactory.decodeResource(getResources(),
				R.drawable.wrong);
		discBitmaps[7] = BitmapFactory.decodeResource(getResources(),
				R.drawable.right);
		discBitmaps[8] = BitmapFactory.decodeResource(getResources(),
				R.drawable.star);
		discBitmaps[9] = BitmapFactory.decodeResource(getResources(),
				R.drawable.blankm);
		discBitmaps[10] = BitmapFactory.decodeResource(getResources(),
				R.drawable.blankms);
		discBitmaps[11] = BitmapFactory.decodeResource(getResources(),
				R.drawable.checkup);
		discBitmaps[12] = BitmapFactory.decodeResource(getResources(),
				R.drawable.checkdown);
		discBitmaps[13] = BitmapFactory.decodeResource(getResources(),
				R.drawable.wrongnote);

		speedInputButton = (ImageButton) findViewById(R.id.playformInputNumSpeed);
		progressInputButton = (ImageButton) findViewById(R.id.playformInputNumProgress);
		bottomLayout = (RelativeLayout) findViewById(R.id.playformLinearLayoutButtom);
		stopButton = (ImageButton) findViewById(R.id.playformImageButtonStop);
		demoMusicButton = (ImageButton)  findViewById(R.id.playformListenDemoMusic);

		demoMusicButton.setOnTouchListener(touchListener);
		stopButton.setOnTouchListener(touchListener);
		speedInputButton.setOnTouchListener(touchListener);
		progressInputButton.setOnTouchListener(touchListener);
		playButton.setOnTouchListener(touchListener);
		paintCanvas.setOnTouchListener(touchListener);
		playSeekBar.setOnSeekBarChangeListener(seekBarListener);
		volumeSeekBar.setOnSeekBarChangeListener(seekBarListener);
		backSpeedButton.setOnTouchListener(touchListener);
		replayButton.setOnTouchListener(touchListener);


		// The canvas gets the PlayManager, so player must already exist here.
		paintCanvas.setActivityPlayForm(player);
		if (SharedState.enabled) {
			playButton.setVisibility(View.GONE);
			replayButton.setVisibility(View.GONE);
			backSpeedButton.setVisibility(View.GONE);
			stopButton.setVisibility(View.GONE);
		}

		if(AppConfig.simpleLayout){
			copyrightView.setVisibility(View.GONE);
			buildingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Used by exitPlayer and by the view-mode switches; cancelling the timer drops a LoadTask that
	 * has not run yet.
	 */
	private void stopPlayback() {
		if (bottomLayout != null) {
			showBottomBar();
		}
		hideNumInput();
		player.stopSources(true);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		System.gc();
	}

	/**
	 * 隐藏数字输入框
	 */
	protected void hideNumInput() {
		if (numInput != null) {
			numInput.hide();
		}
	}

	/**
	 * Changes the rate and shows a message, without saving it or moving the speed bar.
	 */
	public void setTempo(int tempo) {
		player.player.setFrameRate(tempo);

		player.showMessageLater("节奏设置为 " + tempo);
	}

	/**
	 * Converts a position to a percentage: 30 of 120 sets the bar to 25 and the label to 31. A
	 * length of zero or below is ignored, which also avoids dividing by zero.
	 */
	public void updateProgress(int nprogress, int length) {
		if (length <= 0) {
			return;
		}
		int progress = nprogress * 100 / length;
		playSeekBar.setProgress(progress);

		progressShowView.setText("" + (nprogress + 1));
	}

	public void onNotice(String msg) {

	}

	/**
	 * The boolean maps to scoreMode 2 or 0, and the settings are saved under the current user.
	 */
	public void applyLoopSetting(boolean loop) {
		player.settings.scoreMode = loop ? 2 : 0;

		PlayerConfig.save(AppGlobals.getSession(this).getUserId(),
				player.settings);
	}

	/**
	 * Hides dialogSet if it exists.
	 */
	public void showDialog() {
		if (dialogSet != null) {
			dialogSet.hideView();
		}
	}

	/**
	 * 显示或隐藏数字输入框
	 */
	protected void showNumInput(int type) {
		// A second tap while the panel is showing hides it.
		if(numInput.getVisibility() == View.VISIBLE){
			numInput.hide();
			return;
		}
		
		// -1 is RelativeLayout.TRUE and 0 removes a rule, so type 0 pins the panel left and type 1
		// pins it right; any other type keeps the previous alignment.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) numInput.getLayoutParams();
		if(type == 0){
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		}else if(type == 1){
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		}
		numInput.show(type, this);
		numInput.setLayoutParams(lp);
	}
	


	/**
	 * Copies twelve values from the dialog into the settings, reapplies loop and audio mode on the
	 * engine, redraws and saves; onKeyUp calls it when the dialog is closed with back.
	 */
	public void applyDialogSettings() {
		player.settings.assign(dialogSet.getCount(),
				dialogSet.getTempoLinePos(), dialogSet.getOpenRecordState(),
				dialogSet.getShowNum(), dialogSet.getOpenTempo(),
				dialogSet.getOpenScore(), dialogSet.getSupportUsb(),
				dialogSet.getOpenScreen(), dialogSet.getTempoNum(),
				dialogSet.getScoreVolume(), dialogSet.getIsAutoPlay(),
				dialogSet.getIsFollow());


		// The global theme follows the dialog's getSupportUsb value.
		AppGlobals.currentTheme = dialogSet.getSupportUsb();

		PlaybackEngine se = player.player;
		if (se != null) {
			se.setLooping(player.settings.loopEnabled );
			player.player.setAudioMode(player.settings.tempo);
		}

		// Sync and the violin keys are reset only when the auto-play choice changed.
		if (dialogSet.getIsChangedAutoPlay()) {
			player.player.getController().setSyncEnabled(player.settings.flagN);
			if(PlaybackEngine.getFlag() == 3){
				ViolinSoundControl.setKeys(SmartEncrypt.getKeyPart1(), SmartEncrypt.getKeyPart2(), this);
			}
		}

		player.recordFlag = player.settings.flagN;

		if (paintCanvas != null) {
			paintCanvas.drawFrame();
		}

		PlayerConfig.save(AppGlobals.getSession(this).getUserId(),
				player.settings);
	}

	/**
	 * Despite the name, this stores a speed: shared mode posts it to the device, a live link drops
	 * it, and otherwise it is written to the extra field of the song's index file, which
	 * applyInitialSpeed reads on the next load.
	 */
	public void seekTo(int speed) {
		if (SharedState.enabled) {
			DeviceNet.postSetting(speed);
			return;
		}

		// A live link keeps no per-song speed.
		if ((Config.linkCount > 0)
				&& (Config.linkHandle != null)) {
			return;
		}

		if (player == null) {
			return;
		}
		String id = player.songPath;

		if ((id == null) || SharedState.enabled ) {
			return;
		}

		// A song with no path saves nothing.
		ScoreIndexFile converter = new ScoreIndexFile(id, ActivityPlayForm.this);

		converter.extra = speed;
		converter.save();
	}

	/**
	 * Runs once, guarded by finishing. Stops playback, releases the PlayManager and any remote
	 * source, pops this activity from the AppGlobals stack, and starts the class of the new top
	 * activity with a fade.
	 */
	public void exitPlayer() {
		if ((!finishing)) {
			finishing = true;

			// With a live link the bottom bar is left alone; sources and the timer are still
			// stopped.
			if ((Config.linkCount > 0)
					&& (Config.linkHandle != null)) {

				player.stopSources(true);

				if (timer != null) {
					timer.cancel();
					timer = null;
				}

				System.gc();
			} else {
				playButton.setBackgroundResource(R.drawable.buttonplaypause1);

				stopPlayback();
			}

			RobotGuide.stopGuide();
			player.songPath = null;
			pendingCommand =null;
			loadError = false;
			restarting = false;
			player.settings = null;
			player.release();


			if((SharedState.enabled || AppConfig.remoteEnabled) && player.sourceConfig != null)
			{
				player.sourceConfig.stop();
				player.sourceConfig.release();
				player.sourceConfig = null;
			}

			paused = false;
			// Removes consecutive copies of this activity from the top of the stack before
			// choosing where to go back to.
			while (AppGlobals.getTopActivity() == this) {
				AppGlobals.popActivity();
			}
			// When the stack is empty afterwards, finish is called without starting another
			// screen.
			if (AppGlobals.getTopActivity() != null) {
				Intent it = new Intent();
				it.setClass(this, AppGlobals.getTopActivity().getClass());
				startActivity(it);
				overridePendingTransition(R.anim.out_alpha,
						R.anim.enter_alpha);
			}

			finish();
			// Cleared after finish so later callbacks see null and return early.
			player =null;
			System.gc();
		}
	}

	/**
	 * Inverse of the speed-bar mapping: 15 sets progress 0 and 100 sets progress 85.
	 */
	public void showSpeed(int speed) {
		volumeSeekBar.setProgress(speed - 15);

		speedShowView.setText("" + speed);
	}

	/**
	 * The static view needs the companion "x" file unless singleScoreFile is set or the flag is 3;
	 * without it a message is shown and nothing changes.
	 */
	public void startStaticScore() {
		String path = this.player.songPath + ((AppConfig.singleScoreFile || (PlaybackEngine.getFlag()==3)) ? "" :"x");
		File f =new File(path);
		if(!f.exists()){
			player.showMessage("未能找到配套的静态谱，请访问官网获取最新曲谱!");
			return;
		}else{

			restarting = true;
			// metronomeEnabled is the setting that onResume copies into portraitMode, so saving
			// false keeps landscape on the next open; LoadTask(1) runs 10 ms later.
			portraitMode = false;
			player.settings.metronomeEnabled = false;
			PlayerConfig.save(
					AppGlobals.getSession(this).getUserId(), player.settings);

			stopPlayback();
			player.resetPlayer();

			timer = new Timer();
			timer.schedule(new LoadTask(1), 10);

		}
	}

	/**
	 * Mirror of startStaticScore for portrait, with no file check because the base song path is
	 * used.
	 */
	public void startFullPlay() {

		portraitMode = true;
		restarting = true;
		player.settings.metronomeEnabled = true;
		PlayerConfig.save(
				AppGlobals.getSession(this).getUserId(), player.settings);

		stopPlayback();
		player.resetPlayer();

		timer = new Timer();
		timer.schedule(new LoadTask(1), 10);
	}



	/**
	 * Chooses the layout, creates the PlayManager and runs the version and registration checks
	 * before initViews.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SettingDevice.setFullScreen(this);

		// The config is read once per process, from assets and the history folder.
		if(!AppConfig.configLoaded){
			AppConfig.loadConfig(new ConfigReader(getAssets()), new File(AppGlobals.getHistoryDir()));
		}

		// Shared mode uses the large layout only when both sides exceed 1400 px.
		if (SharedState.enabled) {
			setContentView(SettingDevice.getScreenHeight() > 1400
					&& SettingDevice.getScreenWidth() > 1400 ? R.layout.activityplayformsccll
					: R.layout.activityplayformscc);

			// A width from 1200 to 1300 px over 800 dp counts as a large screen and sets the base
			// score width to 200.
			if ((SettingDevice.getScreenWidth() <= 1300)
					&& (SettingDevice.getScreenWidth() >= 1200)) {
				AppConfig.screenDpWidth = (int) (SettingDevice
						.getScreenWidth() / SettingDevice.getDensity());
				if (AppConfig.screenDpWidth > 800) {
					AppConfig.largeScreen = true;
					BaseScoreView.baseWidth = 200;
				}
			}

		} else {
			setContentView(AppConfig.oemStyle ? R.layout.activityplayformoem
					: (AppConfig.simpleLayout ? R.layout.activityplayformbexsm
							: R.layout.activityplayform));
		}
		this.getWindow().setBackgroundDrawable(null);
		SettingDevice.initScreenMetrics(this);
		AppConfig.screenWidth = SettingDevice.getScreenWidth();
		AppConfig.screenHeight = SettingDevice.getScreenHeight();

		// Must exist before initViews, which passes it to the canvas.
		player = new PlayManager(this);

		int version = SettingDevice.loadVersionCode(this);
		
		// Above 100 the encryption check runs: 0 opens registration, a negative result shows the
		// illegal-entry tip, and both finish before initViews.
		if (version > 100) {
			int encStatus = SettingDevice.verifyEncryption(this);
			if (encStatus <= 0) {

				if (encStatus == 0) {
					player.showTip(R.string.string_play_not_regist_error);
					Intent it = new Intent(this, ActivityRegist.class);
					startActivity(it);

					overridePendingTransition(R.anim.out_alpha,
							R.anim.enter_alpha);
				} else {
					player.showTip(R.string.string_play_illage_entry);
				}
				
				finish();
				return;
			}
		} else {
			// Versions up to 100 play the bundled demo path.
			player.songPath = "flash/smarchscale/demo/test.ss";
		}
		initViews();
	}

	/**
	 * Keys are ignored while restarting, paused or finishing; a back or escape press that is not a
	 * repeat closes the topmost thing in order: menu, settings dialog, recording, then the player.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (restarting || paused) {
			return true;
		}

		if (finishing) {
			return true;
		}

		// Other keys go to the default handling.
		if (((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_ESCAPE))
				&& (event.getRepeatCount() == 0)) {

			if ((menu != null) && (menu.isShowing())) {
				menu.hide();

			} else if ((dialogSet != null) && (dialogSet.isVisible())) {
				// Closing the settings with back applies them first.
				applyDialogSettings();
				dialogSet.hideView();
			} else {
				if (keyCode==KeyEvent.KEYCODE_ESCAPE&& player.recordingActive) {
					player.stop(true);

					showBottomBar();

					if (paintCanvas != null) {
						paintCanvas.drawFrame();
					}
				} else {
					// Recording is stopped through the same branch as a stop-button release, then
					// message 34 is posted, the same code onStopRequest posts.
					if (recording) {
						if(touchListener !=null){
							touchListener.onTouch(this.stopButton, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
						}
						if(paintCanvas !=null){
							paintCanvas.drawFrame();
						}
						player.uiHandler.sendEmptyMessage(34);
					} else {
						exitPlayer();
					}
				}
			}

			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Set by setControlsEnabled and true only in mode 8.
	 */
	private boolean touchEnabled = false;

	private int seekStartValue;
	private int lastTouchY;

	/**
	 * One of "cmd", "play", "left", "right", "example", "history", "flag" or "file", chosen in
	 * onResume and handled after message 1.
	 */
	private String pendingCommand = null;
	private String pendingCommandArg = null;
	/**
	 * Tracks the bottom bar so toggleFullScreen and showBottomBar can tell which way to go.
	 */
	private boolean bottomHidden = false;
	public ImageButton stopButton;
	public ImageButton demoMusicButton;
	/**
	 * Unless finishing, marks the activity paused and stops playback, the trial track and any
	 * remote source; the session time is added when settings exist.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (player == null) {
			return;
		}

		// paused makes onResume skip the full reload.
		if (!finishing) {
			paused = true;

			if (player != null) {

				player.stop(true);
				player.stopTrial();

				if(SharedState.enabled || AppConfig.remoteEnabled )
				{
					if(player.sourceConfig != null){
						player.sourceConfig.stop();
					}
				}

				demoMusicButton.setBackgroundResource(R.drawable.volume_sound);
			}
			System.gc();
		}

		// Settings are cleared by exitPlayer, so no time is counted after exit.
		if ((player != null) && (player.settings != null)) {
			SettingDevice.accumulateSessionTime();
		}
		System.out.println("onPause()");
	}

	/**
	 * The stop button shows in portrait or when the renderer has a view, except with flag 3 or
	 * shared mode.
	 */
	public void hideBottomBar() {
		if ((bottomLayout == null) || (player == null)
				|| (player.player == null)) {
			return;
		}

		// In landscape without a renderer view the stop button stays hidden.
		if (portraitMode
				|| player.player.getRenderer().hasView()) {

			if ((PlaybackEngine.getFlag() == 3)||SharedState.enabled) {
				stopButton.setVisibility(View.GONE);
			} else {
				stopButton.setVisibility(View.VISIBLE);

				if (AppConfig.oemStyle) {
					stopButton
							.setBackgroundResource(R.drawable.pianoplayo);
				} else {
					stopButton
							.setBackgroundResource(R.drawable.pianoplay);
				}
			}
		} else {

			stopButton.setVisibility(View.GONE);
		}

		RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) bottomLayout
				.getLayoutParams();

		// A -60 px bottom margin slides the bar below the screen edge as it becomes invisible.
		rll.bottomMargin = -60;

		bottomLayout.setLayoutParams(rll);
		bottomLayout.setVisibility(View.INVISIBLE);
		bottomHidden = true;
	}

	/**
	 * super.finish runs first; the bitmaps are then recycled and ActivityHolder is cleared.
	 */
	@Override
	public void finish() {
		super.finish();
		if (discBitmaps != null) {
			for (int n = 0; n < discBitmaps.length; n++) {
				if (discBitmaps[n] != null) {
					discBitmaps[n].recycle();
				}
			}
			discBitmaps = null;
		}

		if (pianoBitmaps != null) {
			for (int n = 0; n < pianoBitmaps.length; n++) {
				if (pianoBitmaps[n] != null) {
					pianoBitmaps[n].recycle();
				}
			}
			pianoBitmaps = null;
		}

		ActivityHolder.activity = null;

	}

	/**
	 * Posts 34, the same code the back key uses to stop recording.
	 */
	public void onStopRequest() {
		player.uiHandler.sendEmptyMessage(34);
	}

	/**
	 * Posts 27, the same code as the replay button.
	 */
	public void onReplayRequest() {
		player.uiHandler.sendEmptyMessage(27);
	}

	public boolean isBottomHidden() {
		return bottomHidden;
	}

	public void showBottomBar() {


		// With a live link the bar is kept hidden: a call while it is shown hides it instead.
		if ((Config.linkCount > 0)
				&& (Config.linkHandle != null)) {
			if (!bottomHidden) {
				hideBottomBar();
				stopButton.setVisibility(View.GONE);
			}
			return;
		}

		RelativeLayout.LayoutParams rll = (RelativeLayout.LayoutParams) bottomLayout
				.getLayoutParams();
		rll.bottomMargin = 0;

		bottomLayout.setLayoutParams(rll);
		bottomLayout.setVisibility(View.VISIBLE);
		bottomHidden = false;

		bottomOffset = 0;
	}

	/**
	 * Index of the first age bucket that has records, or 5 for none; kept in a field because the
	 * dialog's click handler reads it later.
	 */
	private int freeSlotIndex = 5;
	/**
	 * With counts {0, 0, 3, ...} the index becomes 2 and the dialog offers deleting those 3
	 * records.
	 */
	protected void checkStorageAndOfferDelete() {
		int[] counts = ActivityHistory.countRecordsByAge(this);
		freeSlotIndex = 5;
		for (int i = 0; i < counts.length; i++) {
			if (counts[i] > 0) {
				freeSlotIndex = i;
				break;
			}
		}
		
		if (freeSlotIndex < 5) {
			new AlertDialog.Builder(this)
					.setMessage(
							"你的设备存储容量不足80M了，无法进行录音。你想现在删除"
									+ ActivityHistory.AGE_LABELS[freeSlotIndex] + counts[freeSlotIndex] + "条)来扩大存储空间么？")
					.setTitle("警告")
					.setPositiveButton("删除",
							new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							
							// Deletes records older than the day count set for the chosen bucket.
							ActivityHistory.pruneRecordsOlderThan(ActivityHistory.DELETE_DAYS[freeSlotIndex], ActivityPlayForm.this);
							
							dialog.dismiss();
						}
					}).setNegativeButton("取消", null).show();
		}else{
			player.showMessage("你的设备存储空间不足80M,无法提供录音功能，请删除不必要的文件后，再重试！");
		}
	}

	/**
	 * The dialog is looked up once and refilled from the current settings on each call.
	 */
	public void setupDialogSet() {
		if (dialogSet == null) {
			dialogSet = (DialogSet) findViewById(R.id.dialogSet1);
		}

		PlayerConfig s = player.settings;
		dialogSet.setup(this, s.tempo, s.loopEnabled,
				s.tempoEnabled, s.recordEnabled, s.scoreMode, s.startIndex, s.inputMode,
				s.shadowEnabled, s.countdown, s.maxCount, s.flagN,
				s.sectionLoop,s.scoreHidden);

		dialogSet.show();
	}

	/**
	 * Copied from metronomeEnabled in onResume; true gives view mode 0 and the base file, false
	 * gives view mode 1 and the "x" file.
	 */
	public boolean portraitMode = true;
	/** Beats since the view last followed the play position; PlayManager counts them. */
	public int beatCount = 0;

	/** Command 12: the score takes the whole screen, or the bottom bar comes back. */
	public void toggleFullScreen() {
		if (isBottomHidden()) {
			showBottomBar();
		} else {
			hideBottomBar();
		}
	}

	/** Command 3 in portrait: change to the static (paged) view. */
	public void showPortraitModes() {
		startStaticScore();
	}

	/** Command 3 in landscape: change to the scrolling view. */
	public void showLandscapeModes() {
		startFullPlay();
	}

	/** Command 7: choose the demo, both hands, left or right. */
	public void showDemoMenu() {
		new AlertDialog.Builder(this).setItems(new String[] { "双手示范", "左手示范", "右手示范" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						player.playDemo(which);
					}
				}).show();
	}

	/** Commands 15 and 16: the keyboard hint, already switched in DeviceState, is drawn or taken away. */
	public void showKeyboard(boolean show) {
		// The argument is not used; the canvas just redraws.
		paintCanvas.drawFrame();
	}

	/**
	 * A first start, or a restart, reads the header and schedules LoadTask(0); a resume after a
	 * pause only redraws.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Publishes this activity through ActivityMain.mainActivity.
		ActivityMain.mainActivity =this;

		if(AppConfig.deviceEventsEnabled){
			DeviceEvents.getInstance().register(this);
		}

		if (player == null) {
			finish();
			return;
		}
		if(!AppGlobals.storageExists()&&!SharedState.enabled){
			finish();
			return;
		}
		// A song path is chosen only if none is set yet, so returning from a pause keeps the same
		// song.
		if (player.songPath == null) {
			Intent intent = getIntent();
			String action = intent.getAction();
			// ACTION_VIEW loads the user's settings and lets the intent choose the pending
			// command; the custom action carries a "cmd" extra for loadDelayInfo.
			if (Intent.ACTION_VIEW.equals(action)) {
					fromExternalIntent = true;
				Uri uri = intent.getData();
				player.settings = PlayerConfig.load(AppGlobals.getSession(this).getUserId());
				pendingCommand = player.settings.applyIntent(intent);
				player.songPath = uri.getPath();
			} else if ("gogo.gogomusic.NEWACTION".equals(action)) {
					fromExternalIntent = true;
				Uri uri = intent.getData();


				pendingCommand = "cmd";
				pendingCommandArg = intent.getStringExtra("cmd");
				player.songPath = uri.getPath();

			} else {
				fromExternalIntent = false;
				player.songPath = AppGlobals.getUrl("musicpath");
				// In-app starts take the path from AppGlobals and replay a recording when
				// StartFromHistory is present.
				boolean startFromHistory =(AppGlobals.getUrl("StartFromHistory")!=null);
				if(startFromHistory){
					player.currentFile = AppGlobals.getUrl("RecordPath");
					pendingCommand = "history";
				} else {
					pendingCommand = "file";
				}
			}
		}

		if ((player.songPath == null) || (player.songPath.length() == 0)) {
			finish();
			return;
		}

		// Only a start that is not paused, or a restart, loads; restarts are not pushed onto the
		// activity stack again.
		if (!paused || restarting) {
			if(!restarting)
			{
				if(AppGlobals.getTopActivity()!=null&& ActivitySpectrum.class.equals(AppGlobals.getTopActivity().getClass())){
					spectrumActivity =	(ActivitySpectrum)AppGlobals.getTopActivity();
				}
				AppGlobals.pushActivity(this);
			}
			setControlsEnabled(2);

			resetPlayState();
			
			if ((player.settings == null)) {
				player.settings = PlayerConfig.load(
						AppGlobals.getSession(this).getUserId());
			}

			// simpleLayout and a live link force landscape over the saved choice.
			portraitMode = player.settings.metronomeEnabled;

			if (AppConfig.simpleLayout) {
				portraitMode = false;
			}

			if(Config.linkCount > 0 && Config.linkHandle !=null){
				portraitMode = false;
			}

			// Reset before the canvas mode is set and the streams are opened.
			player.resetPlayer();

			paintCanvas.setViewMode((!(portraitMode)) ? 1 : 0);

			String path = player.songPath;

			// Landscape prefers the "x" file unless singleScoreFile is set.
			if (!portraitMode
					&& (!AppConfig.singleScoreFile)) {
				path = path + "x";
			}

			fromDemo = false;
			openStreams(path);

			// When that file cannot be opened, portrait and the base path are tried, and fromDemo
			// records the fallback for LoadTask.
			if(songStream ==null){
					portraitMode = true;
					fromDemo = true;
					openStreams(player.songPath);
			}

			if (songStream != null) {

				try {
					player.player.readHeader(songStream);

					if(!SharedState.enabled) {

						if (AppConfig.remoteEnabled) {
							player.sourceConfig = (new RemoteSource(
									new RemoteSourceListener(ActivityPlayForm.this), DeviceConnector.loadLocalHost()));
						}

						if (!((Config.linkCount > 0)
								&& (Config.linkHandle != null))) {
							BaseScoreView.setCacheFile(new File(player.songPath.substring(0, player.songPath.lastIndexOf("/")) + "/flag" + player.songPath.substring(player.songPath.lastIndexOf("/")) + "p"));
						}
					}else{
						player.sourceConfig = (new RemoteSource(
								new RemoteSourceListener(ActivityPlayForm.this), DeviceConnector.loadLocalHost()));

					}
					// A header whose index differs from the expected value marks loadError unless
					// the version code is at least 1000, so message 1 will become 3.
					if (player.player.getIndex() != 83886080) {
						if (SettingDevice.loadVersionCode(this) < 1000) {
							loadError = true;
						}
					}
					authorView.setText(player.player.getArtist());
					copyrightView.setText(player.player.getUrl());
					dateView.setText(player.player.getLyrics());
					titleView.setText(player.player.getTitle());
					buildingView.setText(player.player.getAlbum());
					
				} catch (Exception e) {
					e.printStackTrace();
					loadError = true;
				}
			} else {
				loadError = true;
				
			}

			ActivityHolder.activity = this;

			timer = new Timer();
			System.out.println("onstart");

			// The load is delayed 300 ms with a link, 500 ms when replaying from history and 2000
			// ms otherwise.
			if ((Config.linkCount > 0)
					&& (Config.linkHandle != null)) {
				timer.schedule(new LoadTask(0), 300);
			} else {
				if("history".equals(pendingCommand)){
					timer.schedule(new LoadTask(0), 500);
				}else{
					timer.schedule(new LoadTask(0), 2000);
				}
			}
		}

		SettingDevice.resumeDevice(this);
		
		// After a pause the score is redrawn 200 ms later from a Timer thread.
		if (paused && !restarting) {
			if (paintCanvas != null) {
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						paintCanvas.setSong(player.player);
						paintCanvas.drawFrame();
					}
				}, 200);
				
			}
		}
		
		paused = false;

		if ((player != null) && (player.settings != null)) {
			SettingDevice.startSession();

			// With shadowEnabled, an expired session opens the menu.
			if ((player.settings.shadowEnabled)
					&& SettingDevice.isSessionExpired()) {
				if (menu == null) {
					menu = new MenuDialog(this);
				}
				menu.show();
			}
		}
		System.out.println("onResume()");
	}
    
	/**
	 * Set in onResume when the activity below was the spectrum screen; it gets the updated index
	 * file after each first load.
	 */
	public ActivitySpectrum spectrumActivity;
}
