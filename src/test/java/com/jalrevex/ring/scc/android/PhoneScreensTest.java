package com.jalrevex.ring.scc.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.device.link.SharedState;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pets.android.AquariumActivity;
import gogo.gogomusic.player.ActivityPlayForm;
import gogo.gogomusic.player.UsbPracticeTest;
import gogo.gogomusic.robot.RobotGuide;

import com.jalrevex.ring.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.ScoreServer;

/** The ways in from the launcher, walked by touch on a phone of 360 by 740 dp: each control is on the screen and takes its touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class PhoneScreensTest {
	@After
	public void tearDown() {
		ScoreServer.stop();
		SharedState.enabled = false;
		RobotGuide.stopGuide();
	}

	private static void idle() {
		// Runs the main-thread work queued so far, such as click handlers and dialogs posted from
		// other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fails unless each view is shown, has a size and lies wholly on the screen. */
	static void onScreen(View... views) {
		for (View v : views) {
			// Throws a resource not-found error if a view has no id.
			String name = v.getResources().getResourceEntryName(v.getId());
			assertTrue(name + " shown", v.isShown());
			int[] at = new int[2];
			v.getLocationOnScreen(at);
			assertTrue(name + " is " + v.getWidth() + "x" + v.getHeight(), v.getWidth() > 0 && v.getHeight() > 0);
			// Compares pixel positions with 360 and 740, which match the configured dp size only
			// at one pixel per dp, the default mdpi density.
			assertTrue(name + " at " + at[0] + "," + at[1], at[0] >= 0 && at[1] >= 0 && at[0] + v.getWidth() <= 360
					&& at[1] + v.getHeight() <= 740);
		}
	}

	/** Touches the middle of the view through its window, as a finger does: what covers it takes the touch instead. */
	static void tap(View v) {
		onScreen(v);
		tapAt(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** Touches the view's window at a place within the view. */
	static void tapAt(View v, float x, float y) {
		int[] at = new int[2];
		// Uses window coordinates, not screen ones, because the event goes to the root of the
		// view's own window, which may be a dialog's.
		v.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		View window = v.getRootView();
		// Both events share the down time, and the up comes 50 ms later: a short tap, not a long
		// press.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		idle();
	}

	private static Dialog latestDialog() throws InterruptedException {
		// Waits up to about 25 s for any dialog to exist and returns whichever was created last,
		// so an older dialog must be reset away first if it could be returned.
		for (int i = 0; i < 250 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void everyWayInFromTheLauncherIsOnTheScreenAndTakesItsTouch() throws Exception {
		ScoreServer server = ScoreServer.start();
		server.trustClients();
		java.io.InputStream demo = RuntimeEnvironment.getApplication().getAssets().open("demo/chenier740no1.ss");
		server.addScore(7, 1, "Chenier", demo.readAllBytes());
		demo.close();
		AppIndexActivity index = Robolectric.buildActivity(AppIndexActivity.class).setup().get();
		AlertDialog rationale = (AlertDialog) latestDialog();
		tap(rationale.getButton(AlertDialog.BUTTON_POSITIVE));
		assertNotNull(shadowOf(index).getLastRequestedPermission());
		shadowOf(index.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		index.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		// The intent the launcher starts is reused to build the shell, so the shell starts as the
		// launcher asked.
		Intent next = AppMainActivityTest.waitForStart(index);

		// first start: the terms, then the shell
		new File(AppGlobals.getScaleDir(index), "sn").delete();
		AppMainActivity.serialNumber = null;
		// Forgets the rationale dialog so latestDialog waits for the terms dialog instead of
		// returning at once.
		ShadowDialog.reset();
		AppMainActivity shell = Robolectric.buildActivity(AppMainActivity.class, next).setup().get();
		Dialog terms = latestDialog();
		onScreen(terms.findViewById(R.id.txtDoc), terms.findViewById(R.id.txtPri), terms.findViewById(R.id.btnUserPriNo));
		tap(terms.findViewById(R.id.btnUserPriYes));
		assertEquals(server.serials.get(0), AppMainActivity.serialNumber);

		onScreen(shell.findViewById(R.id.txtTitle), shell.findViewById(R.id.sccbtnvip));
		// the page fills the room between the bars
		android.view.ViewGroup bars = (android.view.ViewGroup) shell.findViewById(R.id.webView).getParent();
		// Measures from the bottom of the first child to the top of the third child of the
		// WebView's parent.
		assertTrue(bars.getChildAt(2).getTop() - bars.getChildAt(0).getBottom() > 500);
		tap(shell.findViewById(R.id.sccbtndevice));
		assertEquals("智能乐器平台", ((TextView) shell.findViewById(R.id.txtTitle)).getText().toString());
		tap(shell.findViewById(R.id.sccbtnslm));
		tap(shell.findViewById(R.id.sccbtnuser));
		tap(shell.findViewById(R.id.sccbtnapp));
		assertEquals(AquariumActivity.class.getName(), AppMainActivityTest.waitForStart(shell).getComponent().getClassName());

		tap(shell.findViewById(R.id.sccbtnscan));
		// Read without waiting: the idle inside tap has already run the click that opens the
		// dialog.
		Dialog search = ShadowDialog.getLatestDialog();
		onScreen(search.findViewById(R.id.txtSearch), search.findViewById(R.id.sectionButtonOk));
		tap(search.findViewById(R.id.sectionButtonCancel));
		assertFalse(search.isShowing());
		tap(shell.findViewById(R.id.sccbtnbt));
		Dialog mode = ShadowDialog.getLatestDialog();
		onScreen(mode.findViewById(R.id.rbModeBT), mode.findViewById(R.id.rbModeUSB), mode.findViewById(R.id.btnModeOK));
		tap(mode.findViewById(R.id.btnModeCancel));
		assertFalse(mode.isShowing());

		// a score tapped in the page opens the player, whose number pad sets the speed
		WebView webView = shell.findViewById(R.id.webView);
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"https://piano.example:8443/smartscale/iphoness?id=7"));
		ActivityPlayForm form = UsbPracticeTest.openPlayer(AppMainActivityTest.waitForStart(shell));
		onScreen(form.findViewById(R.id.playformSeekBarPlay), form.findViewById(R.id.playformSeekBarVolume),
				form.findViewById(R.id.playformInputNumProgress), form.findViewById(R.id.playformListenDemoMusic));
		tap(form.findViewById(R.id.playformInputNumSpeed));
		// Digits 9 and 0, then OK, enter a speed of 90; the pad must then close and the speed
		// label show 90.
		tap(form.findViewById(R.id.playformNum9));
		tap(form.findViewById(R.id.playformNum0));
		tap(form.findViewById(R.id.playformNumOk));
		assertFalse(form.findViewById(R.id.smartNumInput).isShown());
		TextView speed = form.findViewById(R.id.playformTextViewSpeedShow);
		onScreen(speed);
		assertEquals("90", speed.getText().toString());

		// the hand icon drawn on the score asks which hand and how strictly to score
		// (no run here: the scoring library loads in one test sandbox of the JVM only)
		tapAt(form.findViewById(R.id.playformSurfaceView), 242, 5);
		Dialog hand = ShadowDialog.getLatestDialog();
		onScreen(hand.findViewById(R.id.selectImageButtonLeft), hand.findViewById(R.id.selectImageButtonRight),
				hand.findViewById(R.id.radioButtonL3), hand.findViewById(R.id.textViewRight));
		// Picks a scoring level before the title is read and return closes the dialog.
		tap(hand.findViewById(R.id.radioButtonL1));
		assertEquals("您希望评分哪一只手？", ((TextView) hand.findViewById(R.id.selectTextViewTitle)).getText().toString());
		tap(hand.findViewById(R.id.dialogsetreturn));
		assertFalse(hand.isShowing());
	}
}
