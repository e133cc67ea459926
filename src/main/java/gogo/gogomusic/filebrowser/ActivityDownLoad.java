package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Base of the screens that download and start plugin apps (ActivityMain, ActivityAppBox): the
 * download loop of AppUpdateDialog stops when its progress dialog is cancelled.
 */
public class ActivityDownLoad extends Activity implements DialogInterface.OnCancelListener {
	public boolean exiting = false;
	public volatile boolean downloadCanceled = false;

	/** Starts an installed app by its launch intent. */
	public void launchApp(String packageName) {
		Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			startActivity(intent);
		}
	}

	public void onCancel(DialogInterface dialog) {
		downloadCanceled = true;
	}
}
