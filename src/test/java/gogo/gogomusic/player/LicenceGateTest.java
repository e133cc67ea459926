/*
 * Robolectric tests of the licence check that runs when the player or the main menu is created.
 * Before each test, the package's version code is set to 1001 so the build counts as full. With no
 * stored licence, both screens start ActivityRegist. With a stored code for another device, the
 * player finishes, and the menu shows an error dialog whose button closes it. After each test,
 * RobotGuide's timer is stopped.
 */
package gogo.gogomusic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jalrevex.ring.R;

import gogo.gogomusic.filebrowser.ActivityMain;
import gogo.gogomusic.filebrowser.ActivityRegist;
import gogo.gogomusic.robot.RobotGuide;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A full build (version code above 100) checks the licence when the player or the main menu
 * starts: an install never activated is sent to registration, an illegal one is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceGateTest {
	private Context context;

	@Before
	public void fullBuild() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Changes the version code in Robolectric's package manager, which the app reads when it
		// checks the build.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 1001;
	}

	/**
	 * A view intent on a .ss file aimed at the player, as when a score is opened from storage.
	 */
	private Intent score() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/smartscale/song.ss"))
				.setClass(context, ActivityPlayForm.class);
	}

	/** The guide's timer outlives the screen and would post its ticks into the next test. */
	@After
	public void stopGuide() {
		RobotGuide.stopGuide();
	}

	@Test
	public void neverActivatedPlayerOpensRegistration() {
		Activity player = Robolectric.buildActivity(ActivityPlayForm.class, score()).create().get();
		// The player finishes during create instead of showing the score.
		assertTrue(player.isFinishing());
		Intent next = shadowOf(player).getNextStartedActivity();
		assertEquals(ActivityRegist.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void illegalInstallIsRefusedByPlayerAndMenu() {
		// commit writes synchronously, so the stored code and device are in place before the
		// activities read them.
		context.getSharedPreferences("smartencrypt", Context.MODE_PRIVATE).edit()
				.putString("code", "0123456789abcdef0123456789abcdef").putString("device", "another").commit();
		Activity player = Robolectric.buildActivity(ActivityPlayForm.class, score()).create().get();
		assertTrue(player.isFinishing());
		// No next activity: an illegal install is refused, not sent to registration.
		assertNull(shadowOf(player).getNextStartedActivity());
		Activity menu = Robolectric.buildActivity(ActivityMain.class).create().get();
		assertNull(shadowOf(menu).getNextStartedActivity());
		AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.string_error), shadowOf(error).getMessage().toString());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The button's handling runs on the main looper, so the looper is idled before checking
		// that the menu finishes.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void neverActivatedMenuOpensRegistration() {
		Activity menu = Robolectric.buildActivity(ActivityMain.class).create().get();
		// The menu is not checked for finishing here, only for the registration it starts.
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(ActivityRegist.class.getName(), next.getComponent().getClassName());
	}
}
