/*
 * Shows the dialog_dl layout with no title; a touch outside does not dismiss it, though the Back
 * key still can.
 */
package com.jalrevex.ring.scc.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.jalrevex.ring.R;

public class WaitDialog extends Dialog {

	
	public WaitDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_dl);
		
		setCanceledOnTouchOutside(false);
		
	}
}
