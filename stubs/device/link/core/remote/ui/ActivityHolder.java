// Plain stand-in for the remote link's holder of the screen that is in front; the player sets
// and clears it.
package device.link.core.remote.ui;

import android.app.Activity;

public class ActivityHolder {
	public static Activity activity;
}
