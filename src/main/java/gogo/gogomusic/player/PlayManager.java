/*
 * Runs the play screen's sessions: scored practice, demo playback, plain replay, record playback
 * and trial listening. The screen object is held in the static playForm. startScore first builds a
 * pitch analyzer with createAnalyzer, then an accompaniment Listener with createListener, then
 * starts the PlaybackEngine. playDemo uses only a Listener, and startReplay restarts the engine
 * with neither. Calls from other threads post codes to uiHandler. Code 3 (sent by onPlayFinished)
 * closes a run: it shows the ScoreDialog when pendingRestart is set and calls stop otherwise. The
 * flags stopped, busy, transitioning, pendingRestart and demoPlaying decide how play(), stop() and
 * the handler react. settings and player must be assigned before any session starts.
 */
package gogo.gogomusic.player;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.jalrevex.ring.scc.android.AndroidBridge;
import engine.core.checker.AppChecker;
import engine.core.checker.BasicChecker;
import engine.core.checker.DeviceChecker;
import engine.core.checker.ExternalChecker;
import engine.core.checker.MicChecker;
import app.checker.SmartChecker;
import engine.core.checker.SyncChecker;
import engine.core.checker.UsbChecker;
import engine.core.play.midi.FollowHelper;
import app.midi.usb.SequencePlayer;
import engine.core.usb.midi.UsbAuth;
import app.usb.UsbMidi;
import app.violin.ViolinChecker;
import gogo.gogomusic.common.ActivityBrowser;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.FileUtils;
import gogo.gogomusic.common.Logger;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.filebrowser.RecordInfo;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.AudioOutput;
import gogo.gogomusic.pitch.BaseScoreView;
import gogo.gogomusic.pitch.DelayedActions;
import gogo.gogomusic.pitch.Listener;
import gogo.gogomusic.pitch.PitchAnalyzer;
import gogo.gogomusic.pitch.PlaybackEngine;
import gogo.gogomusic.pets.android.ImageFrame;
import lib.app.bridge.device.type.Bridge;
import lib.app.ring.ad.Config;
import lib.app.ring.school.state.ServerState;
import app.device.link.SharedState;
import lib.app.ring.school.state.SourceConfig;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class PlayManager
{
	/**
	 * Static and assigned by every constructor, so the handler, dialogs and listeners of any
	 * instance all use the most recently constructed form.
	 */
	public static ActivityPlayForm playForm;

	/**
	 * Built lazily on the shared/external path of createListener and reused across runs; its
	 * filePath is overwritten each time an alternate audio file is found.
	 */
	private AudioFilePlayer recordPlayer;

	/**
	 * Ids registered by addActiveId and tested by isActive: 100 switches full screen after a
	 * natural end when launched by an external intent, and 101 does so on every stop. It stays
	 * null until the first id is added.
	 */
	private ArrayList<Integer> activeIds;

	/**
	 * 演奏方式:
	 * 0=双手
	 * 1=右手
	 * 2=左手
	 * 3=整曲
	 */
	public int playSide;

	/**
	 * Resource id kept for handler code 5, so showTipLater can be called off the UI thread.
	 */
	private int pendingTip;

	/**
	 * Text kept for handler code 26; set by showMessageLater.
	 */
	private String pendingMessage;

	/**
	 * Alternate accompaniment found next to filePath by createListener, either by findAltFile or
	 * by swapping the extension to .mp3/.wma; null when nothing was chosen.
	 */
	private String altFilePath;

	/**
	 * Score path from which the flag file, the video path and the record names are derived by
	 * cutting at the last '/' or '.'.
	 */
	public String songPath;

	public PlaybackEngine player;

	/**
	 * Read without a null check by most methods (stop is the exception), so it must be set before
	 * play, startScore or the handler codes run.
	 */
	public PlayerConfig settings;

	/**
	 * Created on first use by handler code 15 and cancelled by code 16, which hideWaitDialog
	 * posts.
	 */
	private WaitDialog waitDialog;

	private OptionsDialog optionsDialog;

	/**
	 * Whichever SequencePlayer subtype createListener or startNativePlayback built last;
	 * startNativePlayback reuses it instead of building a new one.
	 */
	private SequencePlayer playbackSource;

	/**
	 * stop(false) sets this field to null while it stops the sources, so the audio player keeps
	 * running across a non-clearing stop.
	 */
	private AudioPlayer audioFilePlayer;

	/**
	 * Trial player: startTrial creates it and stopTrial stops, releases and forgets it.
	 */
	private AudioPlayer listenPlayer;

	/**
	 * Handles PCM records: analysis or saving at the end of a mic-based run, loading in
	 * playRecord, and replay in onFinish.
	 */
	private AssetSource pcmPlayer;

	/**
	 * MIDI recorder. stopSources saves it on every stop, except in ad sessions, once it exists.
	 */
	private MidiRecorder midiPlayer;

	/**
	 * Built at the end of a scored run; while it is shown, canStart refuses and handler code 27
	 * restarts scoring.
	 */
	private ScoreDialog resultDialog;

	/**
	 * Created by initCommandView. onTick (with the metronome on), handler code 7 and updateCommand
	 * use it unchecked.
	 */
	private SoundEffects commandView;

	/**
	 * Analyzer of the current scored run. startScore sets it, stopSources ends it and sets it to
	 * null, and handler code 3 hands it the result dialog.
	 */
	private PitchAnalyzer activeSource;

	/**
	 * Media file whose base name (cut at the last '.') and parent directory are used to look for
	 * alternate audio.
	 */
	String filePath;

	/**
	 * Last range dialog opened by handleCommand(4); chapterClickListener reads its bars.
	 */
	private ChapterDialog chapterDialog;

	SourceConfig sourceConfig;

	/**
	 * Set by loadCommandImages when glyph 7 is swapped for the video icon; handleCommand(6) then
	 * opens the video.
	 */
	private boolean isVideo=false;

	/**
	 * startReplay sets it to true when the replay also records or plays a PCM record.
	 */
	public boolean recordingActive=false;

	/**
	 * playDemo sets it and stop(true) clears it. It picks the report value at the end of a run and
	 * makes play() resume instead of restarting scoring.
	 */
	public boolean demoPlaying=false;

	/**
	 * File passed to the accompaniment players; handleCommand(6) points it at the record file
	 * before playRecord.
	 */
	public String currentFile=null;

	/**
	 * True before the first start and after a natural end; play() starts fresh when it is set and
	 * resumes otherwise.
	 */
	private boolean stopped=true;

	/**
	 * Set by startScore so that the end-of-run message shows the result dialog instead of calling
	 * stop; cleared by stop and by that message.
	 */
	private boolean pendingRestart=false;

	/**
	 * Code reported once when a run ends: startScore sets 3, playDemo sets 2 except for whole-song
	 * playback, and -1 means report nothing.
	 */
	private int nextAction=-1;

	/**
	 * Set by onPlayFinished just before posting code 3 and cleared by that case, so play() and
	 * startReplay ignore requests in between.
	 */
	private boolean busy=false;

	/**
	 * Passed to setSyncEnabled by preparePlay; playRecord clears it while a record starts and then
	 * restores it from settings.recordEnabled.
	 */
	public boolean recordFlag=false;

	@SuppressLint("HandlerLeak")
	protected Handler uiHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 3 ends a run, 4 updates progress, 5/26 show a tip or message, 6 hides the bottom
			// bar, 7 ticks the metronome, 10 locks the speed controls, 11 handles low storage, 14
			// plays a record, 15/16 show or hide the wait dialog, 20–25 play/stop/demo/replay,
			// 27/28 start scoring, 32 opens options, 33 opens help, 34 stops.
			switch(msg.what)
			{
				case 3:
				{
					// Returning here leaves busy and stopped unchanged for a form that is closing.
					if(playForm.finishing)
					{
						return;
					}
					// The second report argument is 5 after a demo and 10 otherwise; nextAction is
					// reset so the action is reported only once.
					if(nextAction>=0)
					{
						AppGlobals.getHandle(playForm).report(nextAction,demoPlaying?5:10);
						nextAction=-1;
					}
					stopped=true;
					playForm.recording=false;

					// Ad-driven sessions end here with no result dialog and no stop call; only the
					// run state is dropped.
					if(Config.adId>0&&Config.adData!=null)
					{
						busy=false;
						pendingRestart=false;
						activeSource=null;
						return;
					}

					// A scored run ended. The analyzer gets the dialog through its concrete type
					// before it is shown, and show is wrapped because the window may no longer
					// accept dialogs.
					if(pendingRestart)
					{
						resultDialog=new ScoreDialog(playForm,songPath,player.getBufferSize(),playForm.spectrumActivity,PlayManager.this);
						if(activeSource!=null)
						{
							if(activeSource instanceof BasicChecker)
							{
								((BasicChecker)activeSource).setResultDialog(resultDialog);
							}
							else
							{
								((UsbChecker)activeSource).setResultDialog(resultDialog);
							}

							try
							{
								resultDialog.show();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						// Unscored runs end with a full clearing stop.
						stop(true);
						activeSource=null;
					}
					playForm.playSeekBar.setProgress(100);
					busy=false;

					// Reloads device settings, then redraws the shadow frame only when both the
					// per-song and the device switch allow it.
					SettingDevice.reload();
					if(settings.shadowEnabled&&SettingDevice.isEnabled())
					{
						playForm.paintCanvas.drawFrame();
					}

					// Checked before pendingRestart is cleared below, so the play-end marker is
					// written only for unscored runs started from an external intent.
					if(ActivityPlayForm.fromExternalIntent&&(pendingRestart==false))
					{
						AppGlobals.writePlayEnd(songPath);
						if(isActive(100))
						{
							toggleFullScreen();
						}
					}
					pendingRestart=false;
					break;
				}
				case 4:
				{
					if(playForm.finishing)
					{
						break;
					}
					try
					{
						// Progress is the renderer's current index against the track size;
						// exceptions are printed and the update is skipped.
						playForm.updateProgress(player.getRenderer().getCurrentIndex(),player.getTrackSize());
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				case 5:
				{
					showTip(pendingTip);
					break;
				}
				case 6:
				{
					// Hides the bar only while a run is going; in sync mode the score is also
					// scrolled back to the current position.
					if(!playForm.isBottomHidden()&&!stopped)
					{
						playForm.hideBottomBar();
						if(AppConfig.syncMode)
						{
							player.getRenderer().scrollToCurrent();
						}
					}
					break;
				}
				case 7:
				{
					if(!playForm.finishing)
					{
						commandView.playTempo();
					}
					break;
				}
				case 10:
				{
					playForm.volumeSeekBar.setEnabled(false);
					playForm.backSpeedButton.setEnabled(false);
					break;
				}
				case 11:
				{
					// Sent by onFinish when free space is at or below its threshold: playback
					// stops and the form offers to delete records.
					stop(true);
					playForm.checkStorageAndOfferDelete();
					break;
				}
				case 14:
				{
					playRecord(currentFile);
					break;
				}
				case 15:
				{
					if(playForm.finishing)
					{
						break;
					}
					try
					{
						if(waitDialog==null)
						{
							waitDialog=new WaitDialog(playForm);
						}
						if(waitDialog.isShowing()==false)
						{
							waitDialog.show();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				case 16:
				{
					try
					{
						if(waitDialog!=null)
						{
							if(waitDialog.isShowing())
							{
								waitDialog.cancel();
							}
						}
					}
					catch(Exception e)
					{
						;
					}
					break;
				}
				case 20:
				{
					play();
					break;
				}
				case 21:
				{
					stop(true);
					break;
				}
				case 22:
				{
					playDemo(0);
					break;
				}
				case 23:
				{
					playDemo(1);
					break;
				}
				case 24:
				{
					playDemo(2);
					break;
				}
				case 25:
				{
					// A bar range applies only when both ends were set. Both are reset afterwards,
					// so the next code 25 replays the whole saved flag unless new ends are set.
					if(pendingStart>=0&&pendingEnd>=0)
					{
						replayRange(pendingStart,pendingEnd);
					}
					else
					{
						replayRecord();
					}
					pendingEnd=-1;
					pendingStart=-1;
					break;
				}
				case 26:
				{
					showMessage(pendingMessage);
					break;
				}
				case 27:
				{
					// Ad config overrides the settings: follow mode maps to scoreHidden,
					// scoreEnabled to scoreMode 2 or 0, and playDemo to maxCount 3 or 0. Without
					// scoring it plays the two-hand demo and stops here.
					if(Config.adId>0&&Config.adData!=null)
					{
						settings.scoreHidden=Config.followMode;
						if(Config.scoreEnabled)
						{
							settings.scoreMode=2;
						}
						else
						{
							settings.scoreMode=0;
						}

						if(Config.playDemo)
						{
							settings.maxCount=3;
						}
						else
						{
							settings.maxCount=0;
						}

						player.setFrameRate(Config.frameRate);

						if(!Config.scoreEnabled)
						{
							playDemo(0);
							break;
						}
					}
					// A shown result means a retry: the dialog is cancelled, the handler thread
					// waits 500 ms, and scoring restarts with the same hand.
					if(resultDialog!=null&&resultDialog.shown)
					{
						resultDialog.cancel();
						try
						{
							Thread.sleep(500);
						}
						catch(InterruptedException e)
						{
							e.printStackTrace();
						}
						restartScore(false);
					}
					else
					{
						// Keyboard output is cleared first, then the run is scored or replayed
						// depending on scoreMode.
						player.setOutputData(null,null);
						if(settings.scoreMode>0)
						{
							startScore(0,true);
						}
						else
						{
							stopPlayback();
							startReplay();
						}
					}
					break;
				}
				case 28:
				{
					// Always scores both hands, whatever scoreMode says.
					player.setOutputData(null,null);
					startScore(0,true);
					break;
				}
				case 32:
				{
					try
					{
						if(optionsDialog==null)
						{
							optionsDialog=new OptionsDialog(playForm,PlayManager.this);
						}
						if(optionsDialog.isShowing()==false)
						{
							optionsDialog.show();
						}
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
				case 33:
				{
					// Opens the bundled no-connection page in the in-app browser.
					Intent intent=new Intent(playForm,ActivityBrowser.class);
					AppGlobals.clearUrls();
					AppGlobals.putUrl("url","file:///android_asset/smart_help/noconnection_page.html");
					playForm.startActivity(intent);
					playForm.overridePendingTransition(com.jalrevex.ring.R.anim.out_alpha,
							com.jalrevex.ring.R.anim.enter_alpha);
					break;
				}
				case 34:
				{
					// Stops with data cleared; the bar is shown afterwards only if a run is still
					// marked as going.
					stop(true);
					if(playForm.isBottomHidden()&&stopped==false)
					{
						playForm.showBottomBar();
					}
					break;
				}
			}
		}
	};

	/**
	 * Reentrancy guard held by stop while it tears down; playDemo, play and startReplay return at
	 * once while it is set.
	 */
	private boolean transitioning=false;

	/**
	 * True while the current run should produce a record; onFinish consumes and clears it.
	 */
	public boolean recording=false;

	/**
	 * Set by playRecord for .pcm records so that onFinish starts the PCM replay once and then
	 * clears it.
	 */
	public boolean pcmPlaying=false;

	public boolean trialPlaying=false;

	/**
	 * Bar bounds for handler code 25, given through setPendingStart/setPendingEnd; -1 means unset.
	 */
	private int pendingStart=-1,pendingEnd=-1;

	/**
	 * One Toast shared by showMessage and showTip, so a new text replaces the one on screen
	 * instead of queueing.
	 */
	private Toast toast=null;

	/**
	 * Range-replay handler. It turns the dialog's 1-based bar numbers into 0-based ones: entries
	 * "2" and "5" become 1 and 4 and are swapped to bar1=4, bar2=1. The end index is found for
	 * bar1 and the start is searched from bar2 up to that end. Non-numeric input throws and is
	 * ignored, and the dialog stays open.
	 */
	View.OnClickListener chapterClickListener=new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(chapterDialog!=null)
			{
				String barId1=chapterDialog.getStartBar();
				String barId2=chapterDialog.getEndBar();

				try
				{
					int bar1=Integer.parseInt(barId1)-1;
					int bar2=Integer.parseInt(barId2)-1;

					// 交换后 bar1 为较大的小节号
					if(bar1<=bar2)
					{
						int tmp=bar2;
						bar2=bar1;
						bar1=tmp;
					}

					// a run under way stops, so the bars are found in the score's own order
					stop(true);
					int end=player.getRenderer().findIndex(bar1);

					int start=player.getRenderer().findBeatIndex(bar2,end);

					// Both bars resolved: the range starts, and outside external and shared modes
					// the state is saved so that replayRecord can restore it later.
					if((start!=-1)&&(end!=-1))
					{
						player.seekAndStart(start,end);
						if((AppConfig.externalMode==false)&&(!SharedState.enabled))
						{
							saveFlag();
						}

						player.getRenderer().onMenuAction(4);
						chapterDialog.cancel();
					}
					else
					{
						// Either bar was not found in the score, so the dialog stays open behind
						// this alert.
						AlertDialog.Builder dlg=new AlertDialog.Builder(playForm);
						dlg.setTitle("提示");
						dlg.setMessage("输入小节号无效，请重新核对！");
						dlg.setPositiveButton(com.jalrevex.ring.R.string.string_main_ok,new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,int which)
							{
								dialog.cancel();
							}
						});
						dlg.show();
					}
				}
				catch(Exception e)
				{
					;
				}
			}
		}
	};

	/**
	 * Choice from handleCommand(1) in speed mode: 0 looks for a sibling "伴1" mp3, 1 for "慢1", 2
	 * for "慢2", and 3 uses the same base name with .mp3 or .wma.
	 */
	private int altMode=0;

	/**
	 * Filled by loadDelayInfo and handed out through getActionQueue.
	 */
	private ActionDialog playbackQueue;

	private AudioManager audioManager;

	/**
	 * Cached once at construction for getVolumePercent.
	 */
	private int maxVolume;

	/**
	 * Only wires the form and the audio service; player and settings are assigned later by the
	 * form.
	 */
	public PlayManager(ActivityPlayForm playForm)
	{
		PlayManager.playForm=playForm;

		playbackQueue=new ActionDialog(this);
		audioManager=(AudioManager)PlayManager.playForm.getSystemService(Context.AUDIO_SERVICE);
		maxVolume=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Seeks the range first, then tears down old sources and restarts as a plain replay, so the
	 * replay covers only that range.
	 */
	private void replayRange(int frame,int count)
	{
		player.seekAndStart(frame,count);
		stopPlayback();
		startReplay();
	}

	/**
	 * Picks the accompaniment, with null meaning none. In order: a MIDI output device; in shared
	 * or external mode the file, device or record player; a check of playType that sets playSide;
	 * when init is set, maxCount overriding playType; the shared/external record player; a USB
	 * native source; an audio file player; and finally a MIDI output player.
	 */
	private Listener createListener(int playType,boolean init)
	{
		if(AppConfig.useMidiOutput&&gogo.gogomusic.pitch.PlaybackController.hasMidiDevice())
		{
			playbackSource=new MidiOutputPlayer(this,currentFile,player);
			playbackSource.setPaused(false);
			playbackSource.playMode(player,playSide);
			return playbackSource;
		}

		if((SharedState.enabled)||AppConfig.externalMode)
		{
			if(Bridge.deviceType==1)
			{
				// When called from startScore with maxCount -1, no accompaniment is built.
				if(init&&(settings.maxCount==-1))
				{
					return null;
				}
				playbackSource=new FilePlayer(this,currentFile,player);

				((FilePlayer)playbackSource).currentPath=filePath;
				playbackSource.setPaused(false);
				playbackSource.playMode(player,playSide);
				return playbackSource;
			}
			else if(AppConfig.deviceMode)
			{
				playbackSource=new DevicePlayer(this,currentFile,player);
				((DevicePlayer)playbackSource).currentPath=filePath;
				playbackSource.setPaused(false);
				int mode=0;
				// Maps the accompaniment choice to a play mode: maxCount 0 gives 3 (whole), 1
				// gives 1, 2 gives 2, and any other value keeps 0.
				switch(settings.maxCount)
				{
				case 0:
					mode=3;
					break;
				case 1:
					mode=1;
					break;
				case 2:
					mode=2;
					break;
				}
				playbackSource.playMode(player,mode);
				return playbackSource;
			}
			else
			{
				if(recordPlayer==null)
				{
					recordPlayer=new AudioFilePlayer(sourceConfig,currentFile,player);
				}
				// In follow mode the record player is returned before any file or mode is set on
				// it.
				if(BaseScoreView.followEnabled)
				{
					return recordPlayer;
				}
			}
		}

		// Maps playType to playSide: -1 gives 3 (whole song), 0 gives 0 and needs example track
		// bytes, 1 gives 2 and needs a left hand, 2 gives 1 and needs a right hand. A missing part
		// shows a tip and returns null.
		switch(playType)
		{
		case -1:
			playSide=3;
			break;
		case 0:
			if(init&&(settings.maxCount==-1))
			{
				return null;
			}
			if(player.getTrackBytes(false)==null)
			{
				showTip(com.jalrevex.ring.R.string.string_play_no_example);
				return null;
			}
			playSide=0;
			break;
		case 1:
			if(player.hasLeftHand()==false)
			{
				showTip(com.jalrevex.ring.R.string.string_play_no_left_example);
				return null;
			}
			playSide=2;
			break;
		case 2:
			if(player.hasRightHand()==false)
			{
				showTip(com.jalrevex.ring.R.string.string_play_no_right_example);
				return null;
			}
			playSide=1;
			break;
		}

		if(init)
		{
			// For scoring, maxCount 0 means no accompaniment; 1, 2 and 3 rewrite playType to 2, 1
			// and 0. playSide is already fixed, so only the later source choice sees the new
			// value.
			switch(settings.maxCount)
			{
			case 0:
				return null;
			case 1:
				playType=2;
				break;
			case 2:
				playType=1;
				break;
			case 3:
				playType=0;
				break;
			}
		}

		// recordPlayer is non-null here because the shared/external branch above built it before
		// falling through.
		if((SharedState.enabled)||AppConfig.externalMode)
		{
			if(AppConfig.appMode)
			{
				recordPlayer.filePath=filePath;

				// With filePath "/x/song.mid", idx points at the '.' and the base is "/x/song".
				// altMode 1 then takes the first sibling mp3 whose name starts with "song慢1".
				int idx=filePath.lastIndexOf('.');
				altFilePath=null;
				switch(altMode)
				{
					case 0:
					{
						findAltFile(filePath.substring(0,idx)+"伴1");
						break;
					}
					case 1:
					{
						findAltFile(filePath.substring(0,idx)+"慢1");
						break;
					}
					case 2:
					{
						findAltFile(filePath.substring(0,idx)+"慢2");
						break;
					}
					case 3:
					{
						// Prefers the .mp3 next to the score and falls back to the .wma path; the
						// existence check below decides whether it is used.
						altFilePath=filePath.substring(0,idx)+".mp3";
						if(!(new File(altFilePath)).exists())
						{
							altFilePath=filePath.substring(0,idx)+".wma";
						}
						break;
					}
				}

				if(altFilePath!=null)
				{
					if((new File(altFilePath)).exists())
					{
						recordPlayer.filePath=altFilePath;
					}
				}
			}

			// maxCount 1, 2 and 3 give play modes 1, 2 and 0; any other value uses playSide.
			switch(settings.maxCount)
			{
				case 1:
				{
					recordPlayer.playMode(player,1);
					break;
				}
				case 2:
				{
					recordPlayer.playMode(player,2);
					break;
				}
				case 3:
				{
					recordPlayer.playMode(player,0);
					break;
				}
				default:
				{
					recordPlayer.playMode(player,playSide);
					break;
				}
			}

			// With speed mode on, the speed is read from the alternate file's name.
			// "song慢1_80.mp3" splits on '_' to "80.mp3", giving speed 80, a seek bar at 70 and the
			// label "80". A name without '_' resets to the original speed. Speed controls are then
			// locked and scoreHidden is turned off.
			if(AppConfig.appMode)
			{
				if(altFilePath!=null)
				{
					File f=new File(altFilePath);
					if(f.exists())
					{
						recordPlayer.filePath=altFilePath;

						if(AppConfig.speedMode==1)
						{
							playSide=0;

							// 文件名最后一段为速度值
							String[] tmp=f.getName().split("_");

							if((tmp!=null)&&(tmp.length>1))
							{
								int idx=tmp[tmp.length-1].indexOf('.');
								String speed=tmp[tmp.length-1].substring(0,idx);
								try
								{
									int frameSpeed=Integer.parseInt(speed);
									player.setFrameRate(frameSpeed);
									playForm.volumeSeekBar.setProgress(frameSpeed-10);
									playForm.speedShowView.setText(String.valueOf(frameSpeed));
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								player.setFrameRate(0);
								playForm.volumeSeekBar.setProgress(player.getLength()-10);
								playForm.speedShowView.setText(String.valueOf(player.getLength()));
							}
							uiHandler.sendEmptyMessage(10);
							settings.scoreHidden=false;
						}
					}
				}
			}
			return recordPlayer;
		}

		// USB native playback needs theme below 2 and USB not disabled, plus either a non-scoring
		// start with a device present or an existing USB connection.
		if((!init&&(AppGlobals.currentTheme<2)&&UsbMidi.isDeviceAvailable()&&(!AppConfig.disableUsb))
				||((AppGlobals.currentTheme<2)&&(!AppConfig.disableUsb)&&(UsbMidi.usbConnection!=null)))
		{
			startNativePlayback(playType);
			return playbackSource;
		}

		if(AppConfig.oemMode||(settings.inputMode!=1))
		{
			if(audioFilePlayer==null)
			{
				audioFilePlayer=new AudioPlayer();
			}

			// Whole-song playback (-1) plays the record file itself.
			if(playType==-1)
			{
				audioFilePlayer.setPath(currentFile);
			}

			if(AppConfig.appMode)
			{
				int idx=filePath.lastIndexOf('.');
				altFilePath=null;
				switch(altMode)
				{
					case 0:
					{
						findAltFile(filePath.substring(0,idx)+"伴1");
						break;
					}
					case 1:
					{
						findAltFile(filePath.substring(0,idx)+"慢1");
						break;
					}
					case 2:
					{
						findAltFile(filePath.substring(0,idx)+"慢2");
						break;
					}
					case 3:
					{
						altFilePath=filePath.substring(0,idx)+".mp3";
						if(!(new File(altFilePath)).exists())
						{
							altFilePath=filePath.substring(0,idx)+".wma";
						}
						break;
					}
				}

				if(altFilePath!=null)
				{
					File f=new File(altFilePath);
					if(f.exists())
					{
						audioFilePlayer.setPath(altFilePath);

						// Same file-name speed rule as the record-player branch above.
						if(AppConfig.speedMode==1)
						{
							playSide=0;

							// 文件名最后一段为速度值
							String[] tmp=f.getName().split("_");

							if((tmp!=null)&&(tmp.length>1))
							{
								int idxMp3=tmp[tmp.length-1].indexOf('.');
								String speed=tmp[tmp.length-1].substring(0,idxMp3);
								try
								{
									int frameSpeed=Integer.parseInt(speed);
									player.setFrameRate(frameSpeed);
									playForm.volumeSeekBar.setProgress(frameSpeed-10);
									playForm.speedShowView.setText(String.valueOf(frameSpeed));
								}
								catch(Exception e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								player.setFrameRate(0);
								playForm.volumeSeekBar.setProgress(player.getLength()-10);
								playForm.speedShowView.setText(String.valueOf(player.getLength()));
							}
							uiHandler.sendEmptyMessage(10);
							settings.scoreHidden=false;
						}
						// If the alternate fails to prepare, the generic prepare below is tried
						// with playType.
						if(audioFilePlayer.prepare(player,-1))
						{
							return audioFilePlayer;
						}
					}
				}
			}
			else
			{
				// Two-hand demos at original speed (frame rate 0), outside shared and ad sessions,
				// prefer a sibling .wma and then a .mp3. A file that fails to prepare falls
				// through to the generic prepare.
				if(playType==0&&player.getFrameRateValue()==0&&!SharedState.enabled&&!(Config.adId>0&&Config.adData!=null))
				{
					int idx=filePath.lastIndexOf('.');
					String wmafile=filePath.substring(0,idx)+".wma";
					if((new File(wmafile)).exists())
					{
						audioFilePlayer.setPath(wmafile);
						if(audioFilePlayer.prepare(player,-1))
						{
							return audioFilePlayer;
						}
					}
					else
					{
						String mp3file=filePath.substring(0,idx)+".mp3";
						if((new File(mp3file)).exists())
						{
							audioFilePlayer.setPath(mp3file);
							if(audioFilePlayer.prepare(player,-1))
							{
								return audioFilePlayer;
							}
						}
						else
						{
							System.out.println("can't find "+mp3file);
						}
					}
				}
			}

			return audioFilePlayer.prepare(player,playType)?audioFilePlayer:null;
		}

		// Reached for inputMode 1 without OEM mode: accompaniment goes out as MIDI.
		playbackSource=new MidiOutputPlayer(this,currentFile,player);
		playbackSource.setPaused(false);
		playbackSource.playMode(player,playSide);
		return playbackSource;
	}

	/**
	 * Scans filePath's directory for the first entry whose name starts with referPath's name and
	 * ends in ".mp3". File.listFiles has no guaranteed order, so when several match, any of them
	 * may be taken. altFilePath stays unchanged when none match.
	 */
	private void findAltFile(String referPath)
	{
		File refer=new File(referPath);
		File[] fl=(new File(filePath)).getParentFile().listFiles();
		String referName=refer.getName();
		for(File f:fl)
		{
			String fname=f.getName();
			if(fname.startsWith(referName)&&fname.endsWith(".mp3"))
			{
				altFilePath=f.getAbsolutePath();
				return;
			}
		}
	}

	/**
	 * Builds a source only when none exists: FilePlayer for device type 1, DevicePlayer in device
	 * mode, SequencePlayer for non-OEM with inputMode other than 1, otherwise MidiOutputPlayer. A
	 * reused source gets a new file only in OEM or inputMode 1.
	 */
	private void startNativePlayback(int playType)
	{
		if(playbackSource==null)
		{
			playbackSource=Bridge.deviceType==1?
					new FilePlayer(this,currentFile,player):
					AppConfig.deviceMode?
							new DevicePlayer(this,currentFile,player):
							(!AppConfig.oemMode&&(settings.inputMode!=1))?
									new SequencePlayer(this):
									new MidiOutputPlayer(this,currentFile,player);
		}
		else
		{
			if(AppConfig.oemMode||(settings.inputMode==1))
			{
				((MidiOutputPlayer)playbackSource).setSource(currentFile,player);
			}
		}

		// Whole-song playback loads the record file's bytes into a paused sequence; other types
		// play playSide from the score.
		if(-1==playType)
		{
			playbackSource.setPaused(true);
			playbackSource.loadSequence(FileUtils.readBytes(new File(currentFile)));
		}
		else
		{
			playbackSource.setPaused(false);
			playbackSource.playMode(player,playSide);
		}
	}

	/**
	 * Same steps as preparePlay plus AudioOutput.resume, used when continuing a paused run; keep
	 * the two in step.
	 */
	private void prepareResume()
	{
		playForm.setControlsEnabled(View.INVISIBLE);
		playForm.hideNumInput();
		if(stopped)
		{
			playForm.playSeekBar.setProgress(0);
		}
		playForm.playButton.setBackgroundResource(com.jalrevex.ring.R.drawable.buttonplaypause2);
		PlaybackEngine.stopFlag=false;

		playForm.recording=true;

		// When PlaybackEngine.getFlag() is 3, both the sync setting and the audio resume are
		// skipped.
		if(PlaybackEngine.getFlag()!=3)
		{
			player.getController().setSyncEnabled(recordFlag);
			AudioOutput.resume();
		}

		stopTrial();

		playForm.demoMusicButton.setBackgroundResource(com.jalrevex.ring.R.drawable.volume_sound);
	}

	private void preparePlay()
	{
		playForm.setControlsEnabled(View.INVISIBLE);
		playForm.hideNumInput();
		if(stopped)
		{
			playForm.playSeekBar.setProgress(0);
		}
		playForm.playButton.setBackgroundResource(com.jalrevex.ring.R.drawable.buttonplaypause2);
		PlaybackEngine.stopFlag=false;
		playForm.recording=true;

		if(PlaybackEngine.getFlag()!=3)
		{
			player.getController().setSyncEnabled(recordFlag);
		}

		stopTrial();

		playForm.demoMusicButton.setBackgroundResource(com.jalrevex.ring.R.drawable.volume_sound);
	}

	public void toggleFullScreen()
	{
		playForm.toggleFullScreen();
	}

	/**
	 * playType 播放方式：0=双手，1=左手，2=右手
	 */
	public void startScore(int playType,boolean replay)
	{
		// A jump range applies only when both ends are positive. The ends are turned to 0-based
		// and follow mode is switched off.
		if(AppConfig.jumpEnabled)
		{
			if((AppConfig.jumpStart>0)&&
					(AppConfig.jumpEnd>0))
			{
				player.seekFrame(AppConfig.jumpStart-1);
				player.seekFrames(AppConfig.jumpEnd-1);
				player.getRenderer().onMenuAction(4);
				BaseScoreView.followEnabled=false;
			}
		}

		if(AppConfig.appMode)
		{
			// In app mode playSide wins: 0 gives playType 0, 1 gives 2, and 2 gives 1. playSide 3
			// leaves playType as passed.
			switch(playSide)
			{
				case 0:
					playType=0;
					break;
				case 1:
					playType=2;
					break;
				case 2:
					playType=1;
					break;
			}
		}

		preparePlay();

		nextAction=3;

		// preparePlay has just set playForm.recording, so this call always tears down the previous
		// sources unless the form is restarting or failed to load.
		stopPlayback();

		// Shared mode turns recording off in the settings themselves, not just for this run.
		if(SharedState.enabled)
		{
			settings.recordEnabled=false;
		}

		if(settings.recordEnabled)
		{
			recording=true;
		}

		int resId=0;

		// Single hands show the keyboard output and hide the bar outside shared mode. In shared
		// mode, output appears only with the keyboard hint. Each case also picks its start tip.
		switch(playType)
		{
		case 1:
		{
			playSide=2;

			if(!SharedState.enabled)
			{
				player.setOutputData(playForm.paintCanvas,playForm.pianoBitmaps);
				playForm.hideBottomBar();
			}
			else
			{
				if(settings.keyboardHint)
				{
					player.setOutputData(playForm.paintCanvas,playForm.pianoBitmaps);
				}
			}
			if(recording)
			{
				resId=com.jalrevex.ring.R.string.string_play_start_left_score_record;
			}
			else
			{
				resId=com.jalrevex.ring.R.string.string_play_start_left_score;
			}
			break;
		}
		case 2:
		{
			playSide=1;
			if(!SharedState.enabled)
			{
				player.setOutputData(playForm.paintCanvas,playForm.pianoBitmaps);
				playForm.hideBottomBar();
			}
			else
			{
				if(settings.keyboardHint)
				{
					player.setOutputData(playForm.paintCanvas,playForm.pianoBitmaps);
				}
			}
			if(recording)
			{
				resId=com.jalrevex.ring.R.string.string_play_start_right_score_record;
			}
			else
			{
				resId=com.jalrevex.ring.R.string.string_play_start_right_score;
			}
			break;
		}
		default:
			playSide=0;
			if(SharedState.enabled)
			{
				if(settings.keyboardHint)
				{
					player.setOutputData(playForm.paintCanvas,playForm.pianoBitmaps);
				}
			}
			if(AppConfig.syncMode)
			{
				resId=com.jalrevex.ring.R.string.string_play_start_score_syn;
			}
			else
			{
				if(recording)
				{
					resId=com.jalrevex.ring.R.string.string_play_start_score_record;
				}
				else
				{
					resId=com.jalrevex.ring.R.string.string_play_start_score;
				}
			}
			break;
		}

		showTip(resId);

		// The analyzer is created before the listener because createAnalyzer sets
		// BaseScoreView.followEnabled, which createListener reads.
		activeSource=createAnalyzer();

		if(BaseScoreView.followEnabled)
		{
			playForm.hideBottomBar();
		}

		Listener listener=createListener(playType,true);

		player.setSpeed(settings.countdown);

		// A fresh start (replay true) resets progress; false continues through
		// restartWithCallback, as play() does when resuming.
		if(replay)
		{
			player.startWithCallback(activeSource,playSide);
			playForm.updateProgress(0,1);
		}
		else
		{
			player.restartWithCallback(activeSource,playSide);
		}
		player.setListener(listener);
		pendingRestart=true;

		uiHandler.sendEmptyMessage(10);

		// In shared mode the bar is hidden at once and the beat counter used by onTick restarts
		// from zero.
		if(SharedState.enabled)
		{
			uiHandler.sendEmptyMessage(6);
			playForm.beatCount=0;
		}
		stopped=false;
	}

	/**
	 * Each parsed row is a delay in its first column and an action text in its second; a
	 * non-numeric first column makes this method throw.
	 */
	protected void loadDelayInfo(String delayInfo)
	{
		String[][] parseResult=ActionDialog.parse(delayInfo);
		if(parseResult!=null)
		{
			for(int index=0;index<parseResult.length;index++)
			{
				playbackQueue.addAction(Integer.parseInt(parseResult[index][0]),parseResult[index][1]);
			}
		}
	}

	/**
	 * clearData also ends demo mode and shows the bar. Without it, audioFilePlayer is hidden from
	 * stopSources and restored, so file accompaniment keeps playing. Teardown is skipped while the
	 * form restarts or after a load error.
	 */
	public void stop(boolean clearData)
	{
		if(transitioning)
		{
			return;
		}

		transitioning=true;
		if(clearData)
		{
			demoPlaying=false;
			if((playForm.bottomLayout!=null)&&playForm.isBottomHidden())
			{
				playForm.showBottomBar();
			}
		}
		if((playForm.restarting||playForm.loadError))
		{
			;
		}
		else
		{
			AudioPlayer backup=audioFilePlayer;

			if(!clearData)
			{
				audioFilePlayer=null;
			}

			stopSources(false);

			if(player!=null)
			{
				player.reset();
			}

			audioFilePlayer=backup;

			playForm.hideNumInput();
			playForm.recording=false;
			pendingRestart=false;
			nextAction=-1;
			pcmPlaying=false;
			recording=false;

			playForm.setControlsEnabled(View.GONE);
			playForm.playButton.setBackgroundResource(com.jalrevex.ring.R.drawable.buttonplaypause1);

			System.gc();
		}
		transitioning=false;

		// Shadow redraw and the full-screen toggle for id 101 run even when teardown was skipped.
		SettingDevice.reload();
		if((settings!=null)&&settings.shadowEnabled&&SettingDevice.isEnabled())
		{
			playForm.paintCanvas.drawFrame();
		}

		if(isActive(101))
		{
			toggleFullScreen();
		}
	}

	/**
	 * Linear scan over the registered ids; false while no id has been added.
	 */
	public boolean isActive(int measure)
	{
		if(activeIds!=null)
		{
			for(int index=0;index<activeIds.size();index++)
			{
				if(activeIds.get(index).intValue()==measure)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called when the engine finishes; returns false on every path. A recorded run either signals
	 * low storage, has the PCM recorder analyze or save the take (mic input), or hands timing to
	 * the MIDI recorder. A pending PCM replay is started once.
	 */
	public boolean onFinish(int state,long us)
	{
		if(recording&&(!SharedState.enabled))
		{
			recording=false;
			stopped=false;
			if(settings.recordEnabled&&!((Config.adId>0)&&(Config.adData!=null)))
			{
				if(!SharedState.enabled&&(SettingDevice.getFreeSpace()<=80000L))
				{
					uiHandler.sendEmptyMessage(11);
				}
				else if(!AppConfig.externalMode&&!SharedState.enabled&&((!UsbMidi.isDeviceAvailable())||(settings.inputMode==1)))
				{
					int scoreMode=settings.scoreMode;
					if(scoreMode>0)
					{
						if(pcmPlayer==null)
						{
							pcmPlayer=new AssetSource(this,playForm);
						}

						pcmPlayer.setLength(player.getFrameRateValue());

						pcmPlayer.setSongPath(songPath);

						if(activeSource instanceof ViolinChecker)
						{
							((ViolinChecker)activeSource).setRecorder(pcmPlayer);
						}
						else if(activeSource instanceof SmartChecker)
						{
							((SmartChecker)activeSource).setRecorder(pcmPlayer);
						}
						else if(activeSource instanceof BasicChecker)
						{
							((BasicChecker)activeSource).setRecorder(pcmPlayer);
						}

						pcmPlayer.analyze();
					}
					else if(scoreMode==0)
					{
						if(pcmPlayer==null)
						{
							pcmPlayer=new AssetSource(this,playForm);
						}
						pcmPlayer.setSongPath(songPath);

						pcmPlayer.setLength(player.getFrameRateValue());
						pcmPlayer.saveRecord(songPath);
					}
				}
				else
				{
					if(midiPlayer==null)
					{
						midiPlayer=new MidiRecorder(this,playForm);
					}
					// State 5 keeps the recording flag and returns before the length and end time
					// are given to the recorder.
					if(state==5)
					{
						recording=true;
						return false;
					}
					midiPlayer.setLength(player.getFrameRateValue());
					midiPlayer.setEndTime(us);
					if(AppConfig.externalMode)
					{
						if(activeSource instanceof ExternalChecker)
						{
							((ExternalChecker)activeSource).setMidiRecorder(midiPlayer);
						}
					}
				}
			}
		}

		if(pcmPlaying)
		{
			pcmPlaying=false;

			stopped=false;
			if(pcmPlayer!=null)
			{
				pcmPlayer.replay(songPath,currentFile);
			}

			uiHandler.sendEmptyMessage(10);
		}
		return false;
	}

	/**
	 * For songPath "/a/b/song.mid" the flag goes to "/a/b/flag/song.midfg". The name keeps its
	 * leading '/', and loadFlag builds the same path. mkdir creates only the last directory level.
	 */
	public void saveFlag()
	{
		String flagDir=songPath.substring(0,songPath.lastIndexOf("/"))+"/flag";
		String flagName=songPath.substring(songPath.lastIndexOf("/"))+"fg";

		File dir=new File(flagDir);
		if(!dir.exists())
		{
			dir.mkdir();
		}

		File file=new File(flagDir+flagName);
		try
		{
			if(!file.exists())
			{
				file.createNewFile();
			}
			if(player!=null)
			{
				player.saveState(new DataOutputStream(new FileOutputStream(file)));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs a toolbar command: most choices open a single-choice dialog that only edits settings,
	 * playSide or altMode, and take effect on the next start. Only cases 2, 4 and 10 reach the
	 * final show with a dialog set; every other case returns first.
	 */
	public void handleCommand(int operationType)
	{
		Dialog dlg=null;

		switch(operationType)
		{
			case 1:
			{
				BaseScoreView.followEnabled=false;
				// In speed mode this command only picks the accompaniment type and plays nothing.
				if(AppConfig.speedMode==1)
				{
					new AlertDialog.Builder(playForm)
							.setTitle("请选择伴奏类型")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setSingleChoiceItems(new String[] {"原速伴奏","慢速伴奏1","慢速伴奏2","原速示范"},
								altMode,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,int which)
									{
										altMode=which;
									}
								})
							.setNegativeButton("确定",null).show();
					return;
				}
				if(!SharedState.enabled&&!AppConfig.appMode)
				{
					playDemo(0);
					return;
				}
				startScore(0,true);
				return;
			}
			case 2:
			{
				SelectHandDialog clefDialog=new SelectHandDialog(playForm,this);
				dlg=clefDialog;
				clefDialog.setConfig(settings);
				break;
			}
			case 3:
			{
				if(AppConfig.appMode)
				{
					// The checked row is 3 when scoreHidden is set, plus 1 for the right hand or 2
					// for the left. Example: scoreHidden with playSide 2 checks row 5. A pick sets
					// scoreHidden for rows 3 and up, and playSide from which%3.
					AlertDialog.Builder builder=new AlertDialog.Builder(playForm)
							.setTitle("请选择演奏模式")
							.setIcon(android.R.drawable.ic_dialog_info)
							.setSingleChoiceItems(
									new String[]
											{
													"双手纠错演奏模式", "右手纠错演奏模式", "左手纠错演奏模式",
													"双手识谱演奏模式", "右手识谱演奏模式", "左手识谱演奏模式",
													},
									(settings.scoreHidden?3:0)+(playSide==1?1:((playSide==2)?2:0)),
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog,int which)
										{
											settings.scoreHidden=(which>=3);
											switch(which%3)
											{
												case 0:
													playSide=0;
													break;
												case 1:
													playSide=1;
													break;
												case 2:
													playSide=2;
													break;
											}
										}
									}
							);
					builder.setNegativeButton("确定",null).show();
					return;
				}
				if(SharedState.enabled)
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(playForm)
							.setTitle("是否开启跟音模式")
							.setIcon(android.R.drawable.ic_dialog_info);
					int checked=settings.scoreHidden?1:0;
					String[] items;
					if(AppConfig.appMode)
					{
						items=new String[] {"关闭(关闭后按照节拍速度评分)","开启(开启后弹对才前进)"};
					}
					else
					{
						items=new String[] {"关闭(关闭后按照节拍速度评分)","开启(开启后弹对才前进)"};
						BaseScoreView.hintKeyboard=false;
					}
					builder.setSingleChoiceItems(items,checked,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							settings.scoreHidden=(which>=1);
							if(player.getIndex()>=17044496)
							{
								BaseScoreView.hintKeyboard=(which==2);
							}
						}
					});
					builder.setNegativeButton("确定",null).show();
					return;
				}
				if(playForm.portraitMode)
				{
					playForm.showPortraitModes();
				}
				else
				{
					playForm.showLandscapeModes();
				}
				return;
			}
			case 4:
			{
				if(player!=null)
				{
					dlg=chapterDialog=new ChapterDialog(playForm,chapterClickListener);
					break;
				}
				return;
			}
			case 5:
			{
				if(!SharedState.enabled&&!AppConfig.appMode)
				{
					if(player!=null)
					{
						replayRecord();
					}
					return;
				}
				AlertDialog.Builder builder=new AlertDialog.Builder(playForm)
					.setTitle("设置节拍器")
					.setIcon(android.R.drawable.ic_dialog_info)
					.setSingleChoiceItems(new String[] {"关闭节拍器","开启节拍器"},
						settings.metronomeEnabled?1:0,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,int which)
							{
								settings.metronomeEnabled=(which==1);
							}
						});
				builder.setNegativeButton("确定",null).show();
				return;
			}
			case 6:
			{
				// Opens the .wmv next to the score, or the .mp4 path when the .wmv does not exist,
				// as video/mp4 in an external viewer.
				if(isVideo)
				{
					String basePath=songPath.substring(0,songPath.lastIndexOf('.'));
					String videoPath=basePath+".wmv";
					if(!new File(videoPath).exists())
					{
						videoPath=basePath+".mp4";
						new File(videoPath);
					}
					Uri uri=Uri.parse(videoPath);
					Intent intent=new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,"video/mp4");
					playForm.startActivity(intent);
					return;
				}
				if(SharedState.enabled)
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(playForm)
						.setTitle("设置提示键盘")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setSingleChoiceItems(new String[] {"关闭提示键盘","开启提示键盘"},
							settings.keyboardHint?1:0,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									settings.keyboardHint=(which==1);
								}
							});
					builder.setNegativeButton("确定",null).show();
					return;
				}
				// The record path comes from the score's index file. A missing file becomes null,
				// and playRecord then shows the not-found tip.
				currentFile=new ScoreIndexFile(this.songPath,playForm).getTitle();
				if(currentFile!=null&&!new File(currentFile).exists())
				{
					currentFile=null;
				}
				playRecord(currentFile);
				return;
			}
			case 7:
			{
				if(!SharedState.enabled&&!AppConfig.appMode)
				{
					playForm.showDemoMenu();
					return;
				}
				AlertDialog.Builder builder=new AlertDialog.Builder(playForm)
					.setTitle("设置示范音")
					.setIcon(android.R.drawable.ic_dialog_info);
				// Rows map to maxCount through modes: both hands give 3, none gives 0, left only
				// gives 1, right only gives 2. An unmatched maxCount checks row 0.
				String[] items={"播放双手陪练音","不播放陪练音","仅播放左手","仅播放右手"};
				final int[] modes={3,0,1,2};
				int checked=0;
				for(int index=0;index<4;index++)
				{
					if(modes[index]==settings.maxCount)
					{
						checked=index;
						break;
					}
				}
				builder.setSingleChoiceItems(items,checked,new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog,int which)
					{
						settings.maxCount=modes[which];
					}
				});
				builder.setNegativeButton("确定",null).show();
				return;
			}
			case 8:
			{
				if(SharedState.enabled)
				{
					AlertDialog.Builder builder=new AlertDialog.Builder(playForm)
						.setTitle("设置评分的严格度")
						.setIcon(android.R.drawable.ic_dialog_info);
					// scoreMode 1, 2 and 3 match rows 0, 1 and 2; any other scoreMode shows row 0.
					String[] items={"评测时宽松","评测时普通","评测时严格"};
					int checked;
					if(settings.scoreMode==2)
					{
						checked=1;
					}
					else if(settings.scoreMode==3)
					{
						checked=2;
					}
					else
					{
						checked=0;
					}
					builder.setSingleChoiceItems(items,checked,new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							switch(which)
							{
								case 0:
									settings.scoreMode=1;
									break;
								case 1:
									settings.scoreMode=2;
									break;
								case 2:
									settings.scoreMode=3;
									break;
							}
						}
					});
					builder.setNegativeButton("确定",null).show();
				}
				return;
			}
			case 9:
			{
				if(AppConfig.appMode)
				{
					Uri uri=Uri.parse(songPath.substring(0,songPath.lastIndexOf('.'))+".mp4");
					Intent intent=new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(uri,"video/mp4");
					playForm.startActivity(intent);
				}
				return;
			}
			case 10:
			{
				dlg=new SongInfoDialog(playForm,
					playForm.titleView.getText(),
					playForm.authorView.getText(),
					playForm.buildingView.getText(),
					playForm.dateView.getText(),
					playForm.copyrightView.getText(),
					this.songPath);
				break;
			}
			case 11:
			{
				Intent intent=new Intent(playForm,ActivityBrowser.class);
				AppGlobals.clearUrls();
				String local;
				// App mode and the default and OEM variants load a bundled page in the in-app
				// browser; shared mode replaces the intent with an external web view.
				if(AppConfig.appMode)
				{
					local="file:///android_asset/smart_help/player_page_app.html";
					AppGlobals.putUrl("url",local);
				}
				else if(SharedState.enabled)
				{
					Uri uri=Uri.parse("http://www.music-help.example/web/help_app.html");
					intent=new Intent(Intent.ACTION_VIEW,uri);
				}
				else
				{
					if(AppConfig.oemMode)
					{
						local=(AppConfig.screenWidth==800)?"file:///android_asset/smart_help/player_page_oem_800.html"
								:"file:///android_asset/smart_help/player_page_oem.html";
					}
					else
					{
						local="file:///android_asset/smart_help/player_page.html";
					}
					AppGlobals.putUrl("url",local);
				}

				playForm.startActivity(intent);
				playForm.overridePendingTransition(com.jalrevex.ring.R.anim.out_alpha,com.jalrevex.ring.R.anim.enter_alpha);
				return;
			}
			case 12:
			{
				playForm.toggleFullScreen();
				return;
			}
			case 14:
			{
				if(player!=null)
				{
					player.reset();
				}
				return;
			}
			case 15:
			{
				BaseScoreView.hintKeyboard=true;
				playForm.showKeyboard(true);
				return;
			}
			case 16:
			{
				BaseScoreView.hintKeyboard=false;
				playForm.showKeyboard(false);
				return;
			}
			default:
				return;
		}
		dlg.show();
	}

	/**
	 * A .midi record plays as a whole-song demo, a .pcm record as a PCM replay, and any other path
	 * only resets the speed. Sync is off while the record starts and its info file (path plus "i")
	 * is loaded. A positive speed sets the frame rate with the seek bar 10 lower (90 gives 80); a
	 * negative speed returns before the controls are locked.
	 */
	public void playRecord(String recordPath)
	{
		if(recordPath!=null)
		{
			int speed;
			if(recordPath.endsWith(".midi"))
			{
				if(midiPlayer==null)
				{
					midiPlayer=new MidiRecorder(this,playForm);
				}
				midiPlayer.load(null,recordPath);
				showMessage("播放"+midiPlayer.getTitle()+"的演奏记录(MID)!");
				speed=midiPlayer.getSpeed();
				pcmPlaying=false;
				recordFlag=false;
				playDemo(-1);
				RecordInfo.load(recordPath+"i",player);
				recordFlag=settings.recordEnabled;
			}
			else if(!recordPath.endsWith(".pcm"))
			{
				speed=0;
			}
			else
			{
				stopPlayback();
				if(pcmPlayer==null)
				{
					pcmPlayer=new AssetSource(this,playForm);
				}
				pcmPlayer.load(null,recordPath);
				String title=pcmPlayer.getTitle();
				pcmPlaying=true;
				showMessage("播放"+title+"的演奏记录(PCM)!");
				speed=pcmPlayer.getSpeed();
				recordFlag=false;
				startReplay();
				RecordInfo.load(recordPath+"i",player);
				recordFlag=settings.recordEnabled;
			}
			if(speed>0)
			{
				player.setFrameRate(speed);
				playForm.volumeSeekBar.setProgress(speed-10);
				playForm.speedShowView.setText(String.valueOf(speed));
			}
			else
			{
				if(speed!=0)
				{
					return;
				}
				player.setFrameRate(0);
				playForm.volumeSeekBar.setProgress(player.getLength()-10);
				playForm.speedShowView.setText(String.valueOf(player.getLength()));
			}
			uiHandler.sendEmptyMessage(10);
		}
		else
		{
			showTip(com.jalrevex.ring.R.string.string_play_not_found_record);
		}
	}

	/**
	 * keepErrors goes to setLooping. playSide is mapped back to startScore's numbering (right 1
	 * gives 2, left 2 gives 1), and the new analyzer is set to the same channel.
	 */
	public void restartScore(boolean keepErrors)
	{
		player.setLooping(keepErrors);
		switch(playSide)
		{
			case 1:
				startScore(2,true);
				break;
			case 2:
				startScore(1,true);
				break;
			default:
				startScore(0,true);
				break;
		}
		activeSource.setChannel(playSide);
	}

	/**
	 * Chooses the pitch analyzer for the input in use and sets its strictness mode and the follow
	 * flag. Outside shared, external and device modes: SyncChecker in sync mode; mic input gives
	 * Violin, Smart or Basic checkers; a USB device gives Smart or Usb checkers. Follow mode is on
	 * only for USB with inputMode other than 1.
	 */
	public PitchAnalyzer createAnalyzer()
	{
		if(!SharedState.enabled&&!AppConfig.externalMode&&!AppConfig.deviceMode)
		{
			UsbAuth.init(SmartEncrypt.getAppKey(),SmartEncrypt.getAppSecret(),playForm);
			if(AppConfig.syncMode)
			{
				return new SyncChecker(this);
			}
			if(!SharedState.enabled&&!AppConfig.externalMode&&!AppConfig.deviceMode)
			{
				PitchAnalyzer analyzer;
				if(!UsbMidi.isDeviceAvailable())
				{
					if(settings.inputMode==1)
					{
						if(PlaybackEngine.getFlag()==3)
						{
							analyzer=new ViolinChecker(this);
						}
						else
						{
							analyzer=new SmartChecker(this);
						}
					}
					else
					{
						analyzer=new BasicChecker();
					}
					BaseScoreView.followEnabled=false;
				}
				else if((settings.inputMode==1)&&!AppConfig.oemMode)
				{
					analyzer=new SmartChecker(this);
				}
				else
				{
					analyzer=new UsbChecker(this);
					if((settings.inputMode!=1))
					{
						BaseScoreView.followEnabled=settings.scoreHidden;
					}
					else
					{
						BaseScoreView.followEnabled=false;
					}
				}
				analyzer.setSource(SmartEncrypt.getAppKey(),SmartEncrypt.getAppSecret(),playForm);
				// Follow (hidden-score) mode always uses mode 1; otherwise scoreMode passes
				// straight through.
				if(settings.scoreHidden)
				{
					analyzer.chooseMode(1);
				}
				else
				{
					analyzer.chooseMode(settings.scoreMode);
				}
				return analyzer;
			}
			PitchAnalyzer analyzer;
			if(AppConfig.appMode)
			{
				analyzer=new AppChecker(this);
			}
			else if(AppConfig.deviceMode)
			{
				if(!ServerState.available)
				{
					analyzer=new MicChecker(this);
				}
				else if(Bridge.deviceType==1)
				{
					analyzer=new DeviceChecker(this);
				}
				else
				{
					analyzer=new AppChecker(this);
				}
			}
			else
			{
				analyzer=new ExternalChecker(this);
			}
			// the SmartFFT key parts, handed on the way ActivityPlayForm hands them to the violin
			analyzer.setSource(SmartEncrypt.getKeyPart1(),SmartEncrypt.getKeyPart2(),playForm);
			analyzer.chooseMode(1);
			BaseScoreView.followEnabled=settings.scoreHidden;
			if(BaseScoreView.hintKeyboard)
			{
				FingerDialog hintDialog=new FingerDialog(playForm);
				player.getRenderer().setListener(hintDialog);
				hintDialog.show();
			}
			return analyzer;
		}
		// Shared, external or device modes: AppChecker in app mode. Device mode uses Mic without
		// the server, App without a bridge instance, and Device otherwise. External mode uses
		// External. Anything else uses Usb with a device present, else Mic.
		PitchAnalyzer analyzer;
		if(AppConfig.appMode)
		{
			analyzer=new AppChecker(this);
		}
		else if(AppConfig.deviceMode)
		{
			if(!ServerState.available)
			{
				analyzer=new MicChecker(this);
			}
			else if(AndroidBridge.instance==null)
			{
				analyzer=new AppChecker(this);
			}
			else
			{
				analyzer=new DeviceChecker(this);
			}
		}
		else if(AppConfig.externalMode)
		{
			analyzer=new ExternalChecker(this);
		}
		else if(UsbMidi.usbConnection!=null)
		{
			if(UsbMidi.isDeviceAvailable())
			{
				analyzer=new UsbChecker(this);
			}
			else
			{
				analyzer=new MicChecker(this);
			}
		}
		else
		{
			analyzer=new MicChecker(this);
		}
		// the SmartFFT key parts, handed on the way ActivityPlayForm hands them to the violin
		analyzer.setSource(SmartEncrypt.getKeyPart1(),SmartEncrypt.getKeyPart2(),playForm);
		// Strictness 2 and 3 pass through and every other scoreMode becomes 1.
		switch(settings.scoreMode)
		{
			case 2:
				analyzer.chooseMode(2);
				break;
			case 3:
				analyzer.chooseMode(3);
				break;
			default:
				analyzer.chooseMode(1);
				break;
		}
		BaseScoreView.followEnabled=settings.scoreHidden;
		// With the keyboard hint on, a finger dialog becomes the renderer's listener and is shown
		// for this run.
		if(BaseScoreView.hintKeyboard)
		{
			FingerDialog hintDialog=new FingerDialog(playForm);
			player.getRenderer().setListener(hintDialog);
			hintDialog.show();
		}
		if(settings.scoreHidden&&AppConfig.deviceMode)
		{
			FollowHelper helper=new FollowHelper();
			player.getRenderer().setFollowHelper(helper);
		}
		return analyzer;
	}

	public void updateCommand(int count)
	{
		commandView.playEffect(count);
	}

	/**
	 * For callers off the UI thread; the toast appears when handler code 26 runs.
	 */
	public void showMessageLater(String message)
	{
		pendingMessage=message;
		uiHandler.sendEmptyMessage(26);
	}

	/**
	 * sessionEnded also releases the engine, which stop and stopPlayback never request. The MIDI
	 * recorder saves on each call once it exists, using the frame rate or the song length when the
	 * rate is 0 (rate 0 with length 120 saves 120).
	 */
	public void stopSources(boolean sessionEnded)
	{
		if(SharedState.enabled==false)
		{
			if(pcmPlayer!=null)
			{
				pcmPlayer.stop();
				pcmPlayer.release();
			}
		}
		if(activeSource!=null)
		{
			activeSource.onEnd();
			activeSource=null;
		}
		if(audioFilePlayer!=null)
		{
			audioFilePlayer.stop();
		}
		if(midiPlayer!=null&&player!=null&&
				!((Config.adId>0)&&(Config.adData!=null)))
		{
			midiPlayer.save(songPath,(player.getFrameRateValue()==0)?player.getLength():player.getFrameRateValue());
		}

		if(playForm.loadError==false)
		{
			if(player!=null)
			{
				if(sessionEnded)
				{
					player.release();
				}
			}
		}
	}

	public DelayedActions getActionQueue()
	{
		return playbackQueue;
	}

	/**
	 * The listener is built before old sources are stopped. If it is null (hand missing or no
	 * example), the score replays without accompaniment. nextAction is 2 for every side except the
	 * whole song.
	 */
	public void playDemo(int playType)
	{
		if(transitioning)
		{
			return;
		}
		Listener listener=createListener(playType,false);
		nextAction=-1;
		stopPlayback();
		if(listener!=null)
		{
			preparePlay();
			player.setOutputData(playForm.paintCanvas,playForm.pianoBitmaps);
			playForm.hideBottomBar();
			player.setSpeed(settings.countdown);
			player.startWithMode(listener,playSide);
			stopped=false;
			playForm.updateProgress(0,1);
			demoPlaying=true;
			if(playSide!=3)
			{
				nextAction=2;
			}
		}
		else
		{
			startReplay();
		}
	}

	public void showMessage(String message)
	{
		if(!playForm.finishing)
		{
			try
			{
				if(toast==null)
				{
					toast=Toast.makeText(playForm,message,Toast.LENGTH_SHORT);
				}
				else
				{
					toast.setText(message);
				}
				toast.show();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public int getScoreType()
	{
		return settings!=null?settings.scoreMode:0;
	}

	protected void setPendingStart(int startBar)
	{
		pendingStart=startBar;
	}

	/**
	 * Music stream volume as a percentage of its maximum: 7 of 15 gives 46, truncated.
	 */
	public int getVolumePercent()
	{
		double volume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		double max=maxVolume;
		return (int)(volume*100.0/max);
	}

	protected void setPendingEnd(int endBar)
	{
		pendingEnd=endBar;
	}

	/**
	 * Ids are appended without a duplicate check.
	 */
	public void addActiveId(int accChapterIndex)
	{
		if(activeIds==null)
		{
			activeIds=new ArrayList<Integer>();
		}
		activeIds.add(Integer.valueOf(accChapterIndex));
	}

	/**
	 * Reads the file written by saveFlag. It returns true whenever the file exists, even with no
	 * player to restore into.
	 */
	public boolean loadFlag()
	{
		String flagPath=songPath.substring(0,songPath.lastIndexOf("/"))+"/flag"+
				songPath.substring(songPath.lastIndexOf("/"))+"fg";
		File file=new File(flagPath);
		if(file.exists())
		{
			try
			{
				if(player!=null)
				{
					player.restoreState(new DataInputStream(new FileInputStream(file)));
				}
				return true;
			}
			catch(FileNotFoundException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	public void initCommandView()
	{
		if(commandView==null)
		{
			commandView=new SoundEffects(playForm);
		}
	}

	public void showTipLater(int resId)
	{
		pendingTip=resId;
		uiHandler.sendEmptyMessage(5);
	}

	/**
	 * Loads the 18 score glyph images once; hasGlyphSet guards against a second load. Each asset
	 * is taken from a single read into a 10000-byte buffer. The folder depends on the mode: app
	 * mode probes bexsm/, OEM uses o-prefixed names, shared mode probes scccmd/, and everything
	 * else falls back to cmd/. Glyph 7 becomes the video icon when a video sits next to the score.
	 */
	public void loadCommandImages()
	{
		if(BaseScoreView.hasGlyphSet()==false)
		{
			ImageFrame[] smartBitmap=new ImageFrame[18];
			for(int index=0;index<smartBitmap.length;index++)
			{
				byte[] p_b=new byte[10000];
				int readLen=0;
				DataInputStream io=null;
				try
				{
					int cmdType=index;
					if(AppConfig.appMode)
					{
						boolean isNew;
						try
						{
							// openFd serves only as an existence probe; any exception it throws
							// selects the cmd/ fallback.
							if(AppConfig.appMode)
							{
								playForm.getAssets().openFd("bexsm/"+cmdType+".png").close();
								isNew=true;
							}
							else
							{
								playForm.getAssets().openFd("scccmd/"+cmdType+".png").close();
								isNew=true;
							}
						}
						catch(Exception e)
						{
							isNew=false;
						}
						if(isNew)
						{
							if(AppConfig.appMode)
							{
								io=new DataInputStream(playForm.getAssets().open("bexsm/"+cmdType+".png"));
							}
							else
							{
								io=new DataInputStream(playForm.getAssets().open("scccmd/"+cmdType+".png"));
							}
						}
						else
						{
							io=new DataInputStream(playForm.getAssets().open("cmd/"+cmdType+".png"));
						}
					}
					else if(AppConfig.oemMode)
					{
						io=new DataInputStream(playForm.getAssets().open("cmd/o"+cmdType+".png"));
					}
					else
					{
						if(SharedState.enabled==false)
						{
							if(cmdType==7)
							{
								if((Config.adId>0)&&(Config.adData!=null))
								{
									io=new DataInputStream(playForm.getAssets().open("cmd/"+cmdType+".png"));
									isVideo=false;
								}
								else
								{
									String videoPath=songPath.substring(0,songPath.lastIndexOf('.'))+".wmv";
									File f=new File(videoPath);
									if(!f.exists())
									{
										videoPath=songPath.substring(0,songPath.lastIndexOf('.'))+".mp4";
										f=new File(videoPath);
									}
									if(f.exists())
									{
										io=new DataInputStream(playForm.getAssets().open("cmd/v.png"));
										isVideo=true;
									}
									else
									{
										io=new DataInputStream(playForm.getAssets().open("cmd/"+cmdType+".png"));
										isVideo=false;
									}
								}
							}
							else
							{
								io=new DataInputStream(playForm.getAssets().open("cmd/"+cmdType+".png"));
							}
						}
						else
						{
							boolean isNew;
							try
							{
								playForm.getAssets().openFd("scccmd/"+cmdType+".png").close();
								isNew=true;
							}
							catch(Exception e)
							{
								isNew=false;
							}
							if(isNew)
							{
								io=new DataInputStream(playForm.getAssets().open("scccmd/"+cmdType+".png"));
							}
							else
							{
								io=new DataInputStream(playForm.getAssets().open("cmd/"+cmdType+".png"));
							}
						}
					}
					readLen=io.read(p_b);
					io.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				byte[] p_bitmap=new byte[readLen];
				System.arraycopy(p_b,0,p_bitmap,0,readLen);

				smartBitmap[index]=new ImageFrame();
				smartBitmap[index].setImage(p_bitmap);

				// Scales each glyph by half its size again: 40 pixels wide becomes 40 + 20 = 60.
				// The size is zeroed so the next setImage takes the new size.
				if(AppConfig.largeIcons)
				{
					// 放大到 1.5 倍
					p_bitmap=smartBitmap[index].render(p_bitmap,smartBitmap[index].getWidth()+(smartBitmap[index].getWidth()>>1),smartBitmap[index].getHeight()+(smartBitmap[index].getHeight()>>1));
					smartBitmap[index].setWidth(0);
					smartBitmap[index].setHeight(0);
					smartBitmap[index].setImage(p_bitmap);
				}
			}
			ImageFrame[] accBitmap=null;

			// Fifteen accidental images acc1–acc15 are loaded only when the engine flag is 3;
			// otherwise null is passed on.
			if(PlaybackEngine.getFlag()==3)
			{
				accBitmap=new ImageFrame[15];
				for(int index=0;index<accBitmap.length;index++)
				{
					byte p_b[]=new byte[10000];
					int readLen=0;
					try
					{
						DataInputStream io=new DataInputStream(playForm.getAssets().open("cmd/acc"+(index+1)+".png"));
						readLen=io.read(p_b);
						io.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
					byte[] p_bitmap=new byte[readLen];
					System.arraycopy(p_b,0,p_bitmap,0,readLen);

					accBitmap[index]=new ImageFrame();
					accBitmap[index].setImage(p_bitmap);
				}
			}

			BaseScoreView.initGlyphs(smartBitmap,accBitmap);
		}
	}

	public void showTip(int resId)
	{
		if(!playForm.finishing)
		{
			try
			{
				if(toast==null)
				{
					toast=Toast.makeText(playForm,resId,Toast.LENGTH_SHORT);
				}
				else
				{
					toast.setText(resId);
				}
				toast.show();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void showOptions()
	{
		uiHandler.sendEmptyMessage(32);
	}

	public void showNoConnection()
	{
		uiHandler.sendEmptyMessage(33);
	}

	/**
	 * busy is set before posting code 3, so starts are refused until the end-of-run case has run.
	 */
	public void onPlayFinished()
	{
		if(playForm.finishing==false)
		{
			busy=true;
			uiHandler.sendEmptyMessage(3);
		}
	}

	public void updateProgress()
	{
		uiHandler.sendEmptyMessage(4);
	}

	/**
	 * Counts beats only in landscape or with auto-scroll, because the && stops the increment
	 * otherwise. The bar is hidden on every sixth counted beat: the count reaches 6, which is
	 * greater than 5, and resets to 0.
	 */
	public void onTick()
	{
		if(settings.metronomeEnabled)
		{
			commandView.playTempo();
		}
		if((!playForm.portraitMode||player.isAutoScroll())&&++playForm.beatCount>5)
		{
			uiHandler.sendEmptyMessage(6);
			playForm.beatCount=0;
		}
	}

	/**
	 * Ignored while stopping, closing a run, after a load error or while already playing. From
	 * stopped it starts fresh. Otherwise it resumes: scored runs restart through startScore with
	 * playSide mapped back, and demos and plain replays call player.resume.
	 */
	public void play()
	{
		if(!transitioning&&!busy)
		{
			if(!playForm.loadError&&!playForm.recording)
			{
				if(stopped)
				{
					if(settings.scoreMode>0)
					{
						startScore(0,true);
					}
					else
					{
						stopPlayback();
						startReplay();
					}
				}
				else
				{
					prepareResume();
					playForm.paintCanvas.setSong(player);
					if(player!=null)
					{
						try
						{
							player.setSpeed(settings.countdown);
							if(settings.scoreMode>0&&!demoPlaying)
							{
								switch(playSide)
								{
									case 1:
										startScore(2,false);
										break;
									case 2:
										startScore(1,false);
										break;
									default:
										startScore(0,false);
										break;
								}
							}
							else
							{
								player.resume();
							}
						}
						catch(Exception e)
						{
							Logger.log("playform","play error");
						}
					}
					stopped=false;
				}
			}
		}
	}

	/**
	 * Needs a flag file saved by the range dialog; without one only a tip is shown.
	 */
	public void replayRecord()
	{
		if(!loadFlag())
		{
			showTip(com.jalrevex.ring.R.string.string_play_not_flag);
		}
		else if(settings.scoreMode>0)
		{
			startScore(0,true);
		}
		else
		{
			stopPlayback();
			startReplay();
		}
	}

	public void release()
	{
		if(commandView!=null)
		{
			commandView.release();
		}
		commandView=null;
		if(audioFilePlayer!=null)
		{
			audioFilePlayer.release();
		}
		if(listenPlayer!=null)
		{
			listenPlayer.release();
		}
		listenPlayer=null;
		audioFilePlayer=null;
	}

	/**
	 * Plain replay with no listener and no keyboard canvas. Recording follows
	 * settings.recordEnabled except during PCM playback, and recordingActive marks runs that
	 * record or play PCM.
	 */
	public void startReplay()
	{
		if(!transitioning&&!busy)
		{
			preparePlay();
			if(!pcmPlaying&&settings.recordEnabled)
			{
				recording=true;
				showTip(com.jalrevex.ring.R.string.string_play_start_record);
				uiHandler.sendEmptyMessage(10);
			}
			else
			{
				recording=false;
			}
			if(!recording&&!pcmPlaying)
			{
				recordingActive=false;
				showTip(com.jalrevex.ring.R.string.string_play_start_replay);
			}
			else
			{
				recordingActive=true;
			}
			if(player!=null)
			{
				try
				{
					player.setOutputData(null,playForm.pianoBitmaps);
					player.setListener((Listener)null);
					player.setSpeed(settings.countdown);
					player.restart();
				}
				catch(Exception e)
				{
					Logger.log("playform","restart error");
				}
			}
			playForm.updateProgress(0,1);
			stopped=false;
		}
	}

	/**
	 * Refuses only while the result dialog is shown. When USB MIDI is not ready it shows the wait
	 * dialog and still returns true.
	 */
	public boolean canStart()
	{
		if(resultDialog!=null&&resultDialog.shown)
		{
			return false;
		}
		if(!UsbMidi.isReady())
		{
			uiHandler.sendEmptyMessage(15);
		}
		return true;
	}

	/**
	 * Acts only while the form marks a run as going, and never releases the engine.
	 */
	public void stopPlayback()
	{
		if(!playForm.restarting&&!playForm.loadError&&playForm.recording)
		{
			if((playForm.bottomLayout!=null)&&playForm.isBottomHidden())
			{
				playForm.showBottomBar();
			}
			stopSources(false);
			playForm.hideNumInput();
			nextAction=-1;
		}
	}

	public void startTrial()
	{
		if(listenPlayer==null)
		{
			listenPlayer=new AudioPlayer();
		}
		listenPlayer.play(player,0);
		trialPlaying=true;
		showMessage("开始试听音乐");
	}

	/**
	 * Replaces the engine. The form is marked as restarting, so stop and stopPlayback skip
	 * teardown until that flag is cleared.
	 */
	public void resetPlayer()
	{
		player=new PlaybackEngine(playForm.paintCanvas,playForm.discBitmaps);
		playForm.restarting=true;
		playForm.recording=false;
		stopped=true;
		playForm.finishing=false;
		playForm.updateProgress(0,1);
		recordFlag=settings.recordEnabled;
	}

	/**
	 * Clears trialPlaying even when no trial player exists.
	 */
	public void stopTrial()
	{
		if(trialPlaying)
		{
			if(listenPlayer!=null)
			{
				listenPlayer.stop();
				listenPlayer.release();
				listenPlayer=null;
			}
		}
		trialPlaying=false;
	}

	public void hideWaitDialog()
	{
		uiHandler.sendEmptyMessage(16);
	}
}
