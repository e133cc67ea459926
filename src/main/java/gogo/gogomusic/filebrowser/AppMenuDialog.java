/*
 * Shows a title-less three-button menu for one entry of the shared internal app list. showForItem
 * records that entry's package name. A click either launches it through the owning activity, asks
 * the activity for dialog 2 with that package when the network is up, or opens the network
 * settings prompt. Each of the three buttons then closes the menu.
 */
package gogo.gogomusic.filebrowser;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.SettingDevice;

public class AppMenuDialog extends Dialog implements View.OnClickListener {
	// variables for view
	private Button cancelButton;
	private Button launchButton;
	private Button checkUpdateButton;
	
	private ActivityAppBox activity;
	private String selectedPackage;
	
	public AppMenuDialog(ActivityAppBox activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogcontextmenuselect);
		
		this.activity = activity;
		cancelButton = (Button) findViewById(R.id.contextmenuButtonCancel);
        launchButton = (Button) findViewById(R.id.contextmenuButtonLaunch);
        checkUpdateButton = (Button) findViewById(R.id.contextmenuButtonCheckUpdate);
        checkUpdateButton.setOnClickListener(this);
        launchButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
	}
	
	/**
	 * The position must index AppGlobals.internalApps; the package is read after the dialog is
	 * shown.
	 */
	public void showForItem(int position) {
		super.show();
		selectedPackage = AppGlobals.internalApps.get(position).packageName;
	}

	@Override
	public void onClick(View v) {
		// Cancel needs no action of its own and falls through to cancel() below.
		if (v == cancelButton) {
		} else if (v == launchButton) {
			activity.launchApp(selectedPackage);
		} else if (v == checkUpdateButton) {
			if (SettingDevice.isNetworkAvailable(activity)) {
				activity.showDialog(2, selectedPackage);
			} else {
				SettingDevice.showNetworkSettingsDialog(activity);
			}
		} else {
			// Clicks from any other view leave the menu open.
			return;
		}
		cancel();
	}

}
