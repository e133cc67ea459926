package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.widget.GridView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A service plug-in in the app box: its service answers the action of its package name, and is stopped by it. */
@RunWith(RobolectricTestRunner.class)
public class AppBoxServicePluginTest {
	/** The service an intent reaches. */
	private static ComponentName serviceOf(Intent intent) {
		return RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).getComponentInfo().getComponentName();
	}

	@Test
	public void aServicePluginIsStartedAndStoppedOnRelaunchAndOnLeaving() {
		Application app = RuntimeEnvironment.getApplication();
		AppGlobals.getScaleDir(app);
		String plugin = "gogo.gogomusic.service.metronome";
		ComponentName service = new ComponentName(plugin, "Metronome");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(plugin));

		ActivityAppBox box = Robolectric.buildActivity(ActivityAppBox.class).setup().get();
		GridView grid = box.findViewById(R.id.appbox_grid);
		assertEquals(1, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(service, serviceOf(started));

		// tapped again: the running one is stopped, then started anew
		grid.performItemClick(null, 0, 0);
		assertEquals(service, serviceOf(shadowOf(app).getNextStoppedService()));
		assertEquals(service, serviceOf(shadowOf(app).getNextStartedService()));

		// leaving the app box stops it
		box.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(service, serviceOf(shadowOf(app).getNextStoppedService()));
	}
}
