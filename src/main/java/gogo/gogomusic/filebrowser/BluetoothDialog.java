package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Shown when the USB keyboard could not be connected on a build that supports the Bluetooth
 * keyboard: it offers the Bluetooth settings.
 */
public class BluetoothDialog extends AlertDialog {

	public BluetoothDialog(final Activity activity) {
		super(activity);
		setTitle(com.jalrevex.ring.R.string.string_main_tip);
		setMessage("未能连接USB键盘，可以打开蓝牙连接蓝牙键盘。");
		setButton(BUTTON_POSITIVE, activity.getString(com.jalrevex.ring.R.string.string_main_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
					}
				});
		setButton(BUTTON_NEGATIVE, activity.getString(com.jalrevex.ring.R.string.string_main_cancel),
				(DialogInterface.OnClickListener) null);
	}
}
