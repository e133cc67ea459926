/*
 * Shows a dialog with no title where the user picks Bluetooth or USB mode with two radio buttons,
 * preset from the caller's current mode. OK tells the activity only when the choice differs from
 * the starting mode. Cancel and OK both just hide the dialog, so the same instance can be shown
 * again.
 */
package com.jalrevex.ring.scc.android;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.jalrevex.ring.R;

public class BluetoothDialog extends Dialog {
	private RadioButton rbBluetooth, rbUsb;
	/**
	 * Holds the mode at construction; OK compares against it to decide whether setBluetoothAuto is
	 * called.
	 */
	private boolean initialBluetoothMode;

	public BluetoothDialog(final AppMainActivity activity, boolean isBluetoothMode) {
		super(activity);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogmodeselect);

		rbBluetooth = (RadioButton)findViewById(R.id.rbModeBT);
		rbUsb = (RadioButton)findViewById(R.id.rbModeUSB);
		initialBluetoothMode = isBluetoothMode;
		if (initialBluetoothMode) {
			rbBluetooth.setChecked(true);
			rbUsb.setChecked(false);
		} else {
			rbUsb.setChecked(true);
			rbBluetooth.setChecked(false);
		}

		Button btn = (Button)findViewById(R.id.btnModeCancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { hide(); }
		});
		btn = (Button)findViewById(R.id.btnModeOK);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean bluetoothMode = rbBluetooth.isChecked();
				if (initialBluetoothMode != bluetoothMode)
					activity.setBluetoothAuto(bluetoothMode);
				hide();
			}
		});
	}
}
