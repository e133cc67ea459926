/*
 * Runs three scripted, step-by-step tutorials in which the on-screen robot talks the user through
 * the book list, the song list and the play screen. Each start method finds the robot view, starts
 * its timer, shows it at its speech centre and installs a listener. The number passed last to each
 * speak or speakAt call is the step id the listener's branches match, so each step's callback says
 * the next line and chains the tour. The robot and the last anchor point are static and shared by
 * all three tours. stopGuide, resumeGuide and settingsChanged act on whichever robot is current.
 */
package gogo.gogomusic.robot;

import android.app.Activity;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.filebrowser.ActivityMain;
import gogo.gogomusic.filebrowser.ActivitySpectrum;
import gogo.gogomusic.player.ActivityPlayForm;
import gogo.gogomusic.player.PlayManager;

/**
 * 小精灵帮助类*/
public class RobotGuide {
	/**引导小精灵对象*/
	private static SmartRobot robot=null;
	/**上次引导的位置*/
	private static int[] lastPos=null;
	
	/** 显示小精灵的乐谱列表操作引导 */
	public static void startMainGuide(final Activity activity) {
		// Every tour is gated by this config flag. The play tour's last step clears it, so after
		// that none of the three tours starts again for this config object.
		if (!AppConfig.getInstance(activity).isRobotGuide)
			return;
		robot = (SmartRobot) activity.findViewById(R.id.smartRobot1);
		final ActivityMain fm = (ActivityMain) activity;// 取得乐谱列表界面代理类
		robot.startTimer();// 启动小精灵
		// The robot's speech-centre point is reused as the place to show it, so it first appears
		// where it will talk.
		lastPos = robot.getSpeekCenterPos();// 获取当前精灵坐标点
		robot.requestEnableScreen(false);
		robot.showAt(lastPos[0], lastPos[1]);// 将精灵显示在屏幕中心位置
		// 让精灵说一段会，并设置回调事件
		robot.speak("大家好，我是小音！现在我为大家讲解如何快速进入智能陪练系统弹琴。", null, null, 1);
		// Step chain for this tour: message 1 says the second line as step 2, message 2 points at
		// the book as step 3, and a click on step 3 ends the tour.
		robot.setOnRobotEvent(new RobotEventListener() {

			public void onRightClick(int pos) {
			}

			public void onPointerClick(int pos) {
				// Ending the tour nulls the robot so that stopGuide, resumeGuide and
				// settingsChanged become no-ops until another tour starts.
				if (pos == 3) {
					robot.finishCurrent();
					fm.openSpectrum(AppGlobals.getTitles()[0]);// 进入我的乐谱
					robot.hide();
					robot = null;
				}
			}

			public void onMessageAction(int msg) {
				if (msg == 1) {
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					robot.speak("我现在所在界面称为陪练系统主界面，将乐谱分为８个分类，用手指点可进入该类书目列表。", null, null,
							2);
				} else if (msg == 2) {
					// A fresh array is all zeros, so the bubble lands at (100, 100) on screen, not
					// relative to the robot.
					lastPos = new int[2];
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					robot.speakAt("请现在用手指点击红色圈圈的书本。", null, null, lastPos[0] + 100, lastPos[1] + 100,
							3);
				}
			}

			@Override
			public void onLongClick(int pos) {
			}

			@Override
			public void onLeftClick(int pos) {
			}
		});
	}

	/** 显示小精灵的试奏界面引导 */
	public static void startPlayGuide(final Activity activity, final PlayManager playback) {
		if (!AppConfig.getInstance(activity).isRobotGuide)
			return;
		robot = (SmartRobot) activity.findViewById(R.id.smartRobot1);
		final ActivityPlayForm playForm = (ActivityPlayForm) activity;// 取得乐谱播放页面代理类
		robot.startTimer();// 启动小精灵
		lastPos = robot.getSpeekCenterPos();// 获取当前精灵坐标点
		robot.requestEnableScreen(false);
		robot.showAt(lastPos[0], lastPos[1]);// 将精灵显示在屏幕中心位置
		// 设置回调事件
		robot.setOnRobotEvent(new RobotEventListener() {

			public void onRightClick(int pos) {
			}

			// Step chain: 1, then 2 (menu), then 3 (settings dialog), then 40, then 4, then 50,
			// then 5, then 6, then 7. Clicks and message callbacks alternate as the tour moves on.
			public void onPointerClick(int pos) {
				if (pos == 2) {
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					// With a zeroed array the bubble goes to x = 80, y = 20.
					lastPos = new int[2];
					if (lastPos[0] < 0)lastPos[0] = 0;
					robot.speakAt("这个就是操作菜单，请点击＂设置＂进入陪练选项设置窗口。", null, null, 80,
							lastPos[1] + 20, 3);
				} else if (pos == 3) {
					playForm.setupDialogSet();
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					robot.speak("如何您需要陪练系统对您演奏进行评分纠错，那么您需要打开这陪练功能。", null, null, 40);
				} else if (pos == 4) {
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					playForm.dialogSet.showOptionDialog(5);
					robot.speak("您还可以在这里打开节拍器和陪练示范音", null, null, 50);
					robot.holdCurrent();
				} else if (pos == 6) {
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					playForm.showDialog();
					lastPos = new int[2];
					// Reads the replay button's screen position so the pointer sits 25 px right of
					// and below its top-left corner.
					playForm.replayButton.getLocationOnScreen(lastPos);
					robot.speakAt("恭喜您，已经学会了基本的操作，现在只要点击重新开始按钮就可以开始练习了的。", null, null, lastPos[0] + 25,
							lastPos[1] + 25, 7);
				} else if (pos == 7) {
					// The last step hides the robot, restarts the score and clears the config flag
					// so the tour does not run again.
					robot.hide();
					playback.restartScore(false);// 重新开始
					robot = null;
					AppConfig.getInstance(activity).isRobotGuide = false;// 取消精灵引导
				}
			}

			public void onMessageAction(int msg) {
				if (msg == 1) {
					// The array is zeroed, so the pointer goes to the fixed point (30, 46).
					lastPos = new int[2];
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					robot.speakAt("设置选项在菜单里，第一步需要打开菜单。请用手指点击圈圈处", null, null, 30,
							lastPos[1] + 46, 2);
				} else if (msg == 40) {
					lastPos = new int[2];
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					// The option dialog was opened in step 3, so its score button can be located
					// before pointing at it.
					playForm.dialogSet.openScoreButton.getLocationOnScreen(lastPos);
					robot.speakAt("陪练系统默认是没有打开，第一次使用，需要您选择难易度", null, null, lastPos[0] + 20,
							lastPos[1] + 20, 4);
				} else if (msg == 5) {
					lastPos = new int[2];
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					playForm.dialogSet.returnButton.getLocationOnScreen(lastPos);
					robot.speakAt("设置完成后，请点击右上角关闭按钮，系统将自动保存您的设置。", null, null, lastPos[0] + 20,
							lastPos[1] + 20, 6);
				} else if (msg == 50) {
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					robot.speak("但是请您务必注意，如果在评分过程打开节拍器或示范音的话，请您将音箱接入到陪练机器人，否则机器内部声音将会影响评分准确性。",
							null, null, 5);
				}

			}

			@Override
			public void onLongClick(int pos) {
			}

			@Override
			public void onLeftClick(int pos) {
			}
		});
		// The opening line is step 1; its message callback starts the chain above.
		robot.speak("现在已经打开一首乐谱了，第一次进入乐谱的时候，有必要按照您的习惯进行一些基本设置。请放心，这些设置很简单，而且只需要设置一次。",
				null, null, 1);
	}

	/** 显示小精灵的乐谱有表界面引导 */
	public static void startSpectrumGuide(final Activity activity) {
		if (!AppConfig.getInstance(activity).isRobotGuide)
			return;
		robot = (SmartRobot) activity.findViewById(R.id.smartRobot1);
		final ActivitySpectrum spectrum = (ActivitySpectrum) activity;// 取得乐谱列表界面代理类
		robot.startTimer();// 启动小精灵
		lastPos = robot.getSpeekCenterPos();// 获取当前精灵坐标点
		robot.requestEnableScreen(false);
		robot.showAt(lastPos[0], lastPos[1]);// 将精灵显示在屏幕中心位置
		// 设置回调事件，再让精灵说一段话
		robot.setOnRobotEvent(new RobotEventListener() {

			public void onRightClick(int pos) {
			}

			// Step chain: 1 points at listHintPos as step 2, a click shows the song list and says
			// step 3, and 3 points at spectrumHintPos as step 4. A click on step 4 opens the first
			// song.
			public void onPointerClick(int pos) {
				if (pos == 2) {
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					robot.speak("很不错，现在你看到的是曲谱列表。", null, null, 3);
					spectrum.showSongList(0);//切换列表显示
				} else if (pos == 4) {
					robot.finishCurrent();
					robot.hide();
					robot = null;
					spectrum.openSongAt(0);
				}
			}

			public void onMessageAction(int msg) {
				if (msg == 1) {
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					robot.speakAt("现在请您用手点击红色圈圈处进行尝试", null, null, listHintPos[0],
							listHintPos[1], 2);
				} else if (msg == 3) {
					robot.finishCurrent();// 取消当前事件来，可以继续后继动画了
					robot.speakAt("我们还是赶紧先打开一首曲子，同样也是点击红色圈圈处。", null, null,
							spectrumHintPos[0], spectrumHintPos[1], 4);
				}
			}

			@Override
			public void onLongClick(int pos) {
			}

			@Override
			public void onLeftClick(int pos) {
			}
		});
		robot.speak("这里就是书本列表界面，我们仍然用手指触摸操作，想要快速打开一本书，只需轻轻地点击一下书本。",
				null, null, 1);
	}

	/**
	 * 隐藏并释放精灵
	 */
	public static void stopGuide() {
		// Safe to call when no tour is running, because robot is only dereferenced when non-null.
		if (robot != null)
			robot.hide();
		robot = null;
	}

	/** A setting was chosen: the step held for it ends. */
	static void settingsChanged() {
		// Package-private, so only classes in this package can end a held step.
		if (robot != null)
			robot.finishCurrent();
	}

	/**
	 * 恢复精灵动画
	 */
	public static void resumeGuide() {
		// Restarts the animation timer of the current robot; does nothing once a tour has ended
		// and nulled it.
		if (robot != null)
			robot.startTimer();
	}

	/**
	 * These are fixed screen points for the song-list tour. Static initializers run when the class
	 * is initialized, before any of its methods, so declaring them last still sets them before
	 * use.
	 */
	private static int[] listHintPos = new int[] { 100, 200 };
	private static int[] spectrumHintPos = new int[] { 50, 100 };

}
