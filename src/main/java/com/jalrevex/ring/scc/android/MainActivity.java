/*
 * An Android screen that hosts a JavaScript-enabled WebView with seven touch-handled buttons. In
 * onCreate it derives screen-size flags into the static ScreenConfig and starts a StatusMonitor
 * and DeviceDiscovery that share one StatusListener. setUrl and setTitle store a field and then
 * post an empty message to the activity's Handler. The static helpers act on a passed-in activity:
 * they clear the back-navigation flag, open the music player and send changed state values. The
 * Back key steps through PageHistory and closes the screen when no earlier page remains.
 */
package com.jalrevex.ring.scc.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevex.ring.R;
import com.jalrevex.ring.scc.core.DeviceDiscovery;
import com.jalrevex.ring.scc.core.PageHistory;
import com.jalrevex.ring.scc.core.PlayerState;
import com.jalrevex.ring.scc.core.StateCommands;
import com.jalrevex.ring.scc.core.StatusListener;
import com.jalrevex.ring.scc.core.StatusMonitor;
import com.jalrevex.ring.scc.core.StatusSource;

import gogo.gogomusic.common.DeviceInfo;
import gogo.gogomusic.common.PlayerConfig;
import gogo.gogomusic.player.ActivityPlayForm;
import gogo.gogomusic.player.PlayerStatusSource;
import gogo.gogomusic.ss.ScreenConfig;

public class MainActivity extends Activity {
	WebView webView;
	StatusSource statusSource;
	StatusMonitor statusMonitor;
	String title;
	private Button scanButton;
	private Button noWifiButton;
	private Button powerButton;
	TextView titleView;
	Button slmButton;
	Button deviceButton;
	Button appButton;
	Button userButton;
	ActivityHelper helper;
	StatusListener statusListener;
	/**
	 * Built with this activity; setTitle posts code 1 and setUrl posts code 2 to it.
	 */
	private Handler handler = new MainHandler(this);
	BackgroundTask worker;
	boolean resumed;
	boolean ready;
	public String url = null;

	/**
	 * Set in onKeyUp just before a history page is loaded, and cleared only through
	 * clearBackNavigating.
	 */
	boolean backNavigating = false;

	static void clearBackNavigating(MainActivity activity) {
		activity.backNavigating = false;
	}

	/**
	 * PlayerConfig is reset before "musicpath" is put, so entries from an earlier launch do not
	 * carry over; PlayerState.opened is a static flag set before the player starts.
	 */
	static void openPlayer(MainActivity activity) {
		PlayerState.opened = true;
		PlayerConfig.reset();
		PlayerConfig.put("musicpath", "tmp");
		activity.startActivity(new Intent(activity, ActivityPlayForm.class));
		activity.overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
	}

	// Sends the first state value that changed since the last call, or a default when there is no source
	static void sendStates(MainActivity activity) {
		if (activity.statusSource == null) {
			StateCommands.send(70);
		} else {
			int first = activity.statusSource.getFirstState();
			int second = activity.statusSource.getSecondState();
			int third = activity.statusSource.getThirdState();
			// The else-if chain sends at most one value per call. With all last values at -1 and
			// states 3, 5, 5, the first call sends 3 and the second sends 5. The third call sends
			// nothing, because the third state also equals 5.
			if (first != activity.lastStateA) {
				activity.lastStateA = first;
				StateCommands.send(first);
			} else if (second != activity.lastStateB) {
				activity.lastStateB = second;
				StateCommands.send(second);
			} else if (third != activity.lastStateC) {
				activity.lastStateC = third;
				StateCommands.send(third);
			}
		}
	}

	/**
	 * The message is empty, so the handler can only learn the new value from the field, which is
	 * written first.
	 */
	public final void setUrl(String val){
		url = val;
		handler.sendEmptyMessage(2);
	}
	public final void setTitle(String val){
		this.title = val;
		handler.sendEmptyMessage(1);
	}
	/**
	 * One listener instance serves all seven buttons and is assigned in onCreate.
	 */
	public View.OnTouchListener touchListener = new ButtonTouchListener(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		resumed = false;
		webView = (WebView) findViewById(R.id.webView);
		titleView = (TextView) findViewById(R.id.txtTitle);

		scanButton = (Button)findViewById(R.id.sccbtnscan);
		scanButton.setOnTouchListener(touchListener);

		noWifiButton = (Button) findViewById(R.id.sccbtnnowifi);
		noWifiButton.setOnTouchListener(touchListener);

		powerButton = (Button) findViewById(R.id.sccpower);
		powerButton.setOnTouchListener(touchListener);

		slmButton = (Button) findViewById(R.id.sccbtnslm);
		slmButton.setOnTouchListener(touchListener);
		deviceButton = (Button) findViewById(R.id.sccbtndevice);
		deviceButton.setOnTouchListener(touchListener);

		appButton = (Button) findViewById(R.id.sccbtnapp);
		appButton.setOnTouchListener(touchListener);

		userButton = (Button) findViewById(R.id.sccbtnuser);
		userButton.setOnTouchListener(touchListener);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		webView.setWebViewClient(new MainWebViewClient(this));
		statusSource = new PlayerStatusSource(this);

		helper = new ActivityHelper(this);
		statusListener = new MainStatusListener(this);
		DeviceInfo.init(this);
		// Truncating pixel width divided by density gives whole dp, e.g. 1080 / 2.75 = 392.7 →
		// 392.
		ScreenConfig.widthDp = (int) (DeviceInfo.getScreenWidth() / DeviceInfo.getDensity());
		ScreenConfig.screenHeight = DeviceInfo.getScreenHeight();
		// True only for heights in (900, 1200]. These static flags are only ever set here, never
		// cleared, so they persist across activity recreation.
		if (ScreenConfig.screenHeight > 900 && ScreenConfig.screenHeight <= 1200) {
			ScreenConfig.mediumHeight =true;
		}
		// Small when either dimension is at most 600 pixels.
		if (DeviceInfo.getScreenWidth() <= 600 || DeviceInfo.getScreenHeight() <= 600) {
			ScreenConfig.smallScreen = true;
		}

		// The monitor and device discovery report to the same listener, so it receives callbacks
		// from both.
		statusMonitor = new StatusMonitor(statusListener);
		statusMonitor.start();
		DeviceDiscovery.start(
				DeviceInfo.getDeviceAddress((Context) this),
				statusListener,
				1);
	}



	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	/**
	 * Only the Back key is consumed. The screen finishes only when PageHistory reports nothing to
	 * go back to, and every other key returns false.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	if (PageHistory.canGoBack()) {
	        		backNavigating = true;

					// The flag is raised before loadUrl, so it is already true when the page load
					// begins.
					webView.loadUrl(PageHistory.previousUrl());
	        	}
	        	else 
		            finish();
	            return true;
	      
	    }
	    return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_exit:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Clearing the flag lets the next onResume start a fresh ResumeThread.
		if (resumed)
			resumed = false;
	}


	@Override
	public void onResume()
	{
		super.onResume();
		// Guards against starting a second ResumeThread when onResume runs again without an
		// intervening onPause.
		if (resumed)
			return;
		resumed = true;
		new ResumeThread(this).start();
	}

	/**
	 * With -1 as the starting value, the first sendStates call sends the first state unless that
	 * state is itself -1.
	 */
	int lastStateA = -1;
	int lastStateB = -1;
	int lastStateC = -1;

}
