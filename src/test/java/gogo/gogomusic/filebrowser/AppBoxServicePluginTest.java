package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A service plug-in in the app box: its service answers the action of its package name. */
@RunWith(RobolectricTestRunner.class)
public class AppBoxServicePluginTest {

	@Test
	public void tappingAServicePluginStartsItsService() {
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
		assertEquals(service, app.getPackageManager().resolveService(started, 0).getComponentInfo().getComponentName());
	}
}
