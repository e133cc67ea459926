/*
 * Shows eight medal categories, each with a score, a star grade, a medal picture and a world-rank
 * line, plus the user's coins and overall rank. onCreate binds the views into four parallel
 * eight-slot arrays, and onResume and onAction both call updateView. updateView redraws grades
 * from local scores and, when online, schedules a timer task on a background thread. That task
 * sets connector's code to -1, sends the request and, on a 506 reply, posts message 1 to handler,
 * which fills in the ranks on the UI thread when connector's code is 23. The timer and connector
 * are the state shared between the UI thread and these tasks.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.ring.R;

import app.device.link.DeviceNet;
import gogo.gogomusic.common.ActivityBrowser;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.RequestClient;
import gogo.gogomusic.common.PlayerConfig;
import gogo.gogomusic.common.SettingDevice;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityMedal extends Activity implements ActionCallback {

	/**
	 * Slot i of gradeImages, scoreTexts, medalImages and medalInfoTexts all belong to category i,
	 * 0 to 7, matching the rows of medalImageIds and coinThresholds.
	 */
	private ImageView[]				gradeImages;
	private TextView[]				scoreTexts;
	private ImageView[]				medalImages;
	private TextView[]				medalInfoTexts;
	/**
	 * One row per category with ten drawables per row, indexed by the 0 to 9 grade from gradeFor.
	 */
	private static final int[][]	medalImageIds	= {
			{ R.drawable.imglogin, R.drawable.imglogin1, R.drawable.imglogin2, R.drawable.imglogin3,
					R.drawable.imglogin4, R.drawable.imglogin5, R.drawable.imglogin6, R.drawable.imglogin7,
					R.drawable.imglogin8, R.drawable.imglogin9 },
			{ R.drawable.imgshare, R.drawable.imgshare1, R.drawable.imgshare2, R.drawable.imgshare3,
					R.drawable.imgshare4, R.drawable.imgshare5, R.drawable.imgshare6, R.drawable.imgshare7,
					R.drawable.imgshare8, R.drawable.imgshare9 },
			{ R.drawable.imglove, R.drawable.imglove1, R.drawable.imglove2, R.drawable.imglove3,
					R.drawable.imglove4, R.drawable.imglove5, R.drawable.imglove6, R.drawable.imglove7,
					R.drawable.imglove8, R.drawable.imglove9 },
			{ R.drawable.imgpractice, R.drawable.imgpractice1, R.drawable.imgpractice2, R.drawable.imgpractice3,
					R.drawable.imgpractice4, R.drawable.imgpractice5, R.drawable.imgpractice6, R.drawable.imgpractice7,
					R.drawable.imgpractice8, R.drawable.imgpractice9 },
			{ R.drawable.imgplay, R.drawable.imgplay1, R.drawable.imgplay2, R.drawable.imgplay3,
					R.drawable.imgplay4, R.drawable.imgplay5, R.drawable.imgplay6, R.drawable.imgplay7,
					R.drawable.imgplay8, R.drawable.imgplay9 },
			{ R.drawable.imgperfect, R.drawable.imgperfect1, R.drawable.imgperfect2, R.drawable.imgperfect3,
					R.drawable.imgperfect4, R.drawable.imgperfect5, R.drawable.imgperfect6, R.drawable.imgperfect7,
					R.drawable.imgperfect8, R.drawable.imgperfect9 },
			{ R.drawable.imgdifficult, R.drawable.imgdifficult1, R.drawable.imgdifficult2, R.drawable.imgdifficult3,
					R.drawable.imgdifficult4, R.drawable.imgdifficult5, R.drawable.imgdifficult6, R.drawable.imgdifficult7,
					R.drawable.imgdifficult8, R.drawable.imgdifficult9 },
			{ R.drawable.imgstudy, R.drawable.imgstudy1, R.drawable.imgstudy2, R.drawable.imgstudy3,
					R.drawable.imgstudy4, R.drawable.imgstudy5, R.drawable.imgstudy6, R.drawable.imgstudy7,
					R.drawable.imgstudy8, R.drawable.imgstudy9 } };

	/**
	 * Star pictures indexed by the same 0 to 9 grade and shared by all categories.
	 */
	private static final int[]		starImageIds	= { R.drawable.imgstar0, R.drawable.imgstar1, R.drawable.imgstar2,
			R.drawable.imgstar3, R.drawable.imgstar4, R.drawable.imgstar5, R.drawable.imgstar6, R.drawable.imgstar7,
			R.drawable.imgstar8, R.drawable.imgstar9 };

	/**
	 * Ten ascending score steps per category; gradeFor counts how many of them a score has passed.
	 */
	private static final int[][]	coinThresholds	= {
			{ 50, 150, 300, 500, 1000, 3000, 6000, 10000, 15000, 20000 },
			{ 30, 100, 200, 400, 700, 1000, 1500, 3000, 5000, 8000 },
			{ 50, 150, 300, 500, 1000, 2000, 4000, 7000, 10000, 15000 },
			{ 500, 1500, 3000, 5000, 10000, 20000, 40000, 70000, 100000, 150000 },
			{ 50, 150, 300, 500, 1000, 2000, 4000, 7000, 10000, 15000 },
			{ 50, 100, 200, 400, 600, 1000, 2000, 3000, 4000, 5000 },
			{ 50, 100, 200, 400, 600, 1000, 2000, 3000, 4000, 5000 },
			{ 50, 100, 200, 400, 600, 1000, 2000, 3000, 4000, 5000 } };

	private Button					backButton, helpButton, rankButton;
	private TextView				currentUserText, setNetText, totalRankText;

	/**
	 * Holds the one pending rank request; updateView cancels the old timer before making a new
	 * one, and onDestroy cancels it.
	 */
	private Timer					timer;

	/**
	 * 返回第一个未达到的阈值序号, 全部达到时为 9
	 */
	private int gradeFor(int neededIndex, long coin) {
		// Scans the row left to right, e.g. row 1 with score 150 passes 30 and 100 and stops at
		// 200, giving 2. Any score of at least the ninth step gives 9 whether or not it reaches
		// the tenth, so the result always indexes within the ten-entry drawable rows.
		for (int i = 0;; ++i) {
			if (i >= coinThresholds[neededIndex].length) {
				return 9;
			}
			if (coin < coinThresholds[neededIndex][i]) {
				return i;
			}
		}
	}

	/**
	 * The arrays are cleared here, so later callbacks such as showRankList must check them for
	 * null; popActivity undoes the pushActivity from onCreate.
	 */
	private void returnToMain() {
		gradeImages = null;
		scoreTexts = null;
		medalImages = null;
		medalInfoTexts = null;

		AppGlobals.popActivity();
		startActivity(new Intent(this, ActivityMain.class));
		this.finish();
		overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
	}

	/**
	 * One listener serves every clickable view: ACTION_DOWN swaps in the pressed background, and
	 * ACTION_UP restores it and runs the action. It always returns false.
	 */
	public View.OnTouchListener	touchListener	= new View.OnTouchListener() {

										@Override
										public boolean onTouch(View v, MotionEvent event) {
											Dialog dialog;
											switch (v.getId()) {
											case R.id.medalbtnblackback:
												switch (event.getAction()) {
												case MotionEvent.ACTION_DOWN:
													backButton.setBackgroundResource(R.drawable.buttonblackback1);
													break;
												case MotionEvent.ACTION_UP:
													backButton.setBackgroundResource(R.drawable.buttonblackback2);
													returnToMain();
													break;
												default:
													break;
												}
												return false;
											case R.id.medalbtnblackhelp:
												switch (event.getAction()) {
												case MotionEvent.ACTION_DOWN:
													helpButton.setBackgroundResource(R.drawable.buttonblackhelp1);
													break;
												case MotionEvent.ACTION_UP:
													helpButton.setBackgroundResource(R.drawable.buttonblackhelp2);
													Intent browser = new Intent(ActivityMedal.this, ActivityBrowser.class);
													AppGlobals.clearUrls();
													AppGlobals.putUrl("url",
															"file:///android_asset/smart_help/medal_page.html");
													startActivity(browser);
													overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
													break;
												default:
													break;
												}
												return false;
											case R.id.medalbtnblacktoprank:
												switch (event.getAction()) {
												case MotionEvent.ACTION_DOWN:
													rankButton.setBackgroundResource(R.drawable.buttonblackuprank1);
													break;
												case MotionEvent.ACTION_UP:
													rankButton.setBackgroundResource(R.drawable.buttonblackuprank2);
													// Without a network, the settings dialog is shown
													// instead of the rank dialog.
													if (!SettingDevice.isNetworkAvailable(ActivityMedal.this)) {
														SettingDevice.showNetworkSettingsDialog(ActivityMedal.this);
														break;
													}
													dialog = new RankDialog(ActivityMedal.this);
													dialog.show();
													break;
												default:
													break;
												}
												return false;
											case R.id.medalTextViewCurrentUser:
												if (event.getAction() != MotionEvent.ACTION_UP) {
													return false;
												}
												// The activity is passed as the callback, so
												// onAction can redraw once the dialog reports back.
												dialog = new UserInfoDialog(ActivityMedal.this, ActivityMedal.this);
												dialog.show();
												return false;
											case R.id.medalTextViewSetNet:
												if (event.getAction() != MotionEvent.ACTION_UP) {
													return false;
												}
												ActivityMedal.this.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
												overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
											default:
												break;
											}
											return false;
										}

									};

	/**
	 * F2 / F7 按键分别模拟排行按钮和帮助按钮
	 */
	private boolean handleKey(int keyCode, KeyEvent event) {
		// Held keys repeat, so only the first press and the release are forwarded. The synthetic
		// event reuses the key's action, and KeyEvent and MotionEvent both use 0 for down and 1
		// for up. As a result, onKeyDown gives the pressed look and onKeyUp runs the button's
		// action.
		if (event.getRepeatCount() != 0) {
			return false;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_F2:
			this.touchListener.onTouch(rankButton,
					MotionEvent.obtain(0, 0, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
			return true;
		case KeyEvent.KEYCODE_F7:
			this.touchListener.onTouch(helpButton,
					MotionEvent.obtain(0, 0, event.getAction(), 0, 0, 0, 0, 0, 0, 0, 0, 0));
			return true;
		default:
			return false;
		}
	}

	/**
	 * Timestamp sent with the user rank update in UserConnectTask.
	 */
	public static String currentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new java.util.Date(System.currentTimeMillis()));
	}

	/**
	 * Each category's score is graded separately for the star and the medal, and each score text
	 * gets the suffix 分.
	 */
	private void refreshGrades() {
		for (int i = 0; i < gradeImages.length; i++) {
			gradeImages[i].setBackgroundResource(starImageIds[gradeFor(i,
					AppGlobals.getHandle(this).getScore(i))]);
			medalImages[i].setBackgroundResource(medalImageIds[i][gradeFor(i,
					AppGlobals.getHandle(this).getScore(i))]);
		}
		for (int i = 0; i < scoreTexts.length; i++) {
			scoreTexts[i].setText(String.valueOf(AppGlobals.getHandle(this).getScore(i))
					+ "分");
		}
	}

	/**
	 * Shared with the timer tasks, which write its code and long values, and with handler, which
	 * reads them.
	 */
	private RequestClient	connector;

	@Override
	public void onResume() {
		super.onResume();
		// Without storage the screen closes before updateView would read any scores.
		if (!AppGlobals.storageExists()) {
			finish();
			return;
		}
		updateView();
	}

	@Override
	public void onAction() {
		updateView();
	}

	/**
	 * All network work is skipped until currentUserText is bound and a session exists, but
	 * refreshGrades runs in every case. The coin figure in the header is score slot 8, outside the
	 * eight categories.
	 */
	public void updateView() {
		if (currentUserText != null && AppGlobals.session != null) {
			currentUserText.setText(Html.fromHtml("当前用户: <u>"
					+ AppGlobals.getSession(this).getUserName() + "</u>  金币: <u>"
					+ AppGlobals.getHandle(this).getScore(8) + "</u>"));
			setNetText.setVisibility(View.GONE);
			if (SettingDevice.isNetworkAvailable(this)) {
				// A logged-in user (non-empty id) uploads rank data at once, while a guest only
				// fetches world rank after 100 ms. Either way the previous timer is cancelled, so
				// at most one request is pending.
				if (AppGlobals.getSession(this).getUserId() != null
						&& AppGlobals.getSession(this).getUserId().length() > 0) {
					showRank("连接中...");
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					timer.schedule(new UserConnectTask(), 0);
				}
				else {
					showRank("连接中...");
					if (timer != null) {
						timer.cancel();
					}
					timer = new Timer();
					timer.schedule(new GuestConnectTask(), 100);
				}
			}
			else {
				showRank("未连网");
				setNetText.setText(Html.fromHtml("<u>网络设置</u>"));
				setNetText.setVisibility(View.VISIBLE);
			}
		}
		refreshGrades();
	}

	/**
	 * Puts the same placeholder, e.g. 连接中... or 未连网, in red in the overall line and in all eight
	 * rank texts until showRankList replaces it.
	 */
	private void showRank(String info) {
		totalRankText.setText(Html.fromHtml("我的历史金币: <u>"
				+ AppGlobals.getHandle(this).getTotalCoins() + "</u> 全球总排名: " + info));
		for (int i = 1; i < 9; i++) {
			medalInfoTexts[i - 1].setText(info);
			medalInfoTexts[i - 1].setTextColor(0xFFF00000);
		}
	}

	/**
	 * ranks[0] is the overall rank and ranks[i] the rank for category i-1. Ranks are zero-based,
	 * so 4 displays as 第5名, and 0 means no place in the top 1000. A null result leaves the
	 * placeholders shown.
	 */
	private void showRankList(long[] ranks) {
		if (ranks == null) {
			return;
		}

		if (ranks[0] == 0) {
			totalRankText.setText(Html.fromHtml("我的历史金币: <u>"
					+ AppGlobals.getHandle(this).getTotalCoins() + "</u> 全球总排名: 1000名之后"));
		}
		else {
			totalRankText.setText(Html.fromHtml("我的历史金币: <u>"
					+ AppGlobals.getHandle(this).getTotalCoins() + "</u> 全球总排名: 第<u>" + (ranks[0] + 1) + "</u>名"));
		}
		for (int i = 1; i < ranks.length; i++) {
			// returnToMain may have cleared the arrays before the reply arrives.
			if (medalInfoTexts != null && medalInfoTexts[i - 1] != null) {
				if (ranks[i] == 0) {
					medalInfoTexts[i - 1].setText("1000名之后");
				}
				else {
					medalInfoTexts[i - 1].setText("第 " + (ranks[i] + 1) + " 名");
				}
				// Values from 1 to 9 are drawn gold and all others white.
				medalInfoTexts[i - 1].setTextColor(ranks[i] != 0 && ranks[i] < 10 ? 0xFFFFB200
						: 0xFFFFFFFF);
			}
		}
	}

	/**
	 * Created on the UI thread, so showRankList runs there even though the message comes from a
	 * timer thread.
	 */
	Handler	handler	= new Handler() {

						@Override
						public void handleMessage(Message msg) {
							// The code check lets only a successful reply through; each task
							// resets the code to -1 first, so a 23 from an earlier request is not
							// reused.
							if (msg.what == 1 && connector.getCode() == 23) {
								showRankList(connector.longValues);
							}
						}
					};

	/**
	 * connector is created at the end of this method, before onResume first schedules a task that
	 * uses it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SettingDevice.setFullScreen(this);
		setContentView(R.layout.activitymedal);

		backButton = (Button) findViewById(R.id.medalbtnblackback);
		helpButton = (Button) findViewById(R.id.medalbtnblackhelp);
		rankButton = (Button) findViewById(R.id.medalbtnblacktoprank);
		currentUserText = (TextView) findViewById(R.id.medalTextViewCurrentUser);
		totalRankText = (TextView) findViewById(R.id.medalTextViewMyTotalRank);
		setNetText = (TextView) findViewById(R.id.medalTextViewSetNet);

		setNetText.setOnTouchListener(touchListener);
		currentUserText.setOnTouchListener(touchListener);

		gradeImages = new ImageView[8];
		scoreTexts = new TextView[8];
		medalImages = new ImageView[8];
		medalInfoTexts = new TextView[8];

		gradeImages[0] = (ImageView) findViewById(R.id.imggrade1);
		gradeImages[1] = (ImageView) findViewById(R.id.imggrade2);
		gradeImages[2] = (ImageView) findViewById(R.id.imggrade3);
		gradeImages[3] = (ImageView) findViewById(R.id.imggrade4);
		gradeImages[4] = (ImageView) findViewById(R.id.imggrade5);
		gradeImages[5] = (ImageView) findViewById(R.id.imggrade6);
		gradeImages[6] = (ImageView) findViewById(R.id.imggrade7);
		gradeImages[7] = (ImageView) findViewById(R.id.imggrade8);
		scoreTexts[0] = (TextView) findViewById(R.id.medalgscore1);
		scoreTexts[1] = (TextView) findViewById(R.id.medalgscore2);
		scoreTexts[2] = (TextView) findViewById(R.id.medalgscore3);
		scoreTexts[3] = (TextView) findViewById(R.id.medalgscore4);
		scoreTexts[4] = (TextView) findViewById(R.id.medalgscore5);
		scoreTexts[5] = (TextView) findViewById(R.id.medalgscore6);
		scoreTexts[6] = (TextView) findViewById(R.id.medalgscore7);
		scoreTexts[7] = (TextView) findViewById(R.id.medalgscore8);
		medalImages[0] = (ImageView) findViewById(R.id.medalimg1);
		medalImages[1] = (ImageView) findViewById(R.id.medalimg2);
		medalImages[2] = (ImageView) findViewById(R.id.medalimg3);
		medalImages[3] = (ImageView) findViewById(R.id.medalimg4);
		medalImages[4] = (ImageView) findViewById(R.id.medalimg5);
		medalImages[5] = (ImageView) findViewById(R.id.medalimg6);
		medalImages[6] = (ImageView) findViewById(R.id.medalimg7);
		medalImages[7] = (ImageView) findViewById(R.id.medalimg8);
		medalInfoTexts[0] = (TextView) findViewById(R.id.medalimginfo1);
		medalInfoTexts[1] = (TextView) findViewById(R.id.medalimginfo2);
		medalInfoTexts[2] = (TextView) findViewById(R.id.medalimginfo3);
		medalInfoTexts[3] = (TextView) findViewById(R.id.medalimginfo4);
		medalInfoTexts[4] = (TextView) findViewById(R.id.medalimginfo5);
		medalInfoTexts[5] = (TextView) findViewById(R.id.medalimginfo6);
		medalInfoTexts[6] = (TextView) findViewById(R.id.medalimginfo7);
		medalInfoTexts[7] = (TextView) findViewById(R.id.medalimginfo8);

		backButton.setOnTouchListener(touchListener);
		helpButton.setOnTouchListener(touchListener);
		rankButton.setOnTouchListener(touchListener);

		PlayerConfig.saveUserName(AppGlobals.getSession(this).getUserName());
		PlayerConfig.bindSession(AppGlobals.getSession(this), this);

		// Paired with popActivity in returnToMain.
		AppGlobals.pushActivity(this);

		connector = new RequestClient();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves for the main screen and is consumed. Other keys go to handleKey, whose
		// result is ignored, and then to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			returnToMain();
			return true;
		}

		handleKey(keyCode, event);

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Stops a pending task from posting after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		handleKey(keyCode, event);

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Runs on the timer thread and uploads user id, name, time and rank data; only a 506 result
	 * posts message 1.
	 */
	class UserConnectTask extends TimerTask {

		@Override
		public void run() {
			connector.setCode(-1);
			if (connector.requestLongUpdate(
					AppGlobals.getSession(ActivityMedal.this).getUserId(),
					AppGlobals.getSession(ActivityMedal.this).getUserName(),
					currentTime(),
					AppGlobals.getHandle(ActivityMedal.this).getRankData()) == 506) {
				handler.sendEmptyMessage(1);
			}
		}

	}

	/**
	 * Guest path that asks for world rank with only the local rank data, using the same 506 result
	 * and message 1 as UserConnectTask.
	 */
	class GuestConnectTask extends TimerTask {

		@Override
		public void run() {
			connector.setCode(-1);
			if (DeviceNet.fetchWorldRank(connector,
					AppGlobals.getHandle(ActivityMedal.this).getRankData()) == 506) {
				handler.sendEmptyMessage(1);
			}
		}
	}
}
