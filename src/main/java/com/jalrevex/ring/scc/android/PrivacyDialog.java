/*
 * Shows a titleless privacy consent dialog that tapping outside cannot close. Declining ends the
 * process. Accepting writes the serial number to a file named sn in the scale directory and closes
 * the dialog. The two text links close the dialog and load the user agreement or privacy page in
 * the main activity's web view.
 */
package com.jalrevex.ring.scc.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.jalrevex.ring.R;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.FileUtil;

import java.io.File;

public class PrivacyDialog extends Dialog {

	public PrivacyDialog(final Context context, final String serialNumber) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pri);
		setCanceledOnTouchOutside(false);
		
		this.findViewById(R.id.btnUserPriNo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				
				// Exits the whole process, not just the dialog.
				System.exit(0);
			}
		});
		
		this.findViewById(R.id.btnUserPriYes).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				String rootPath = AppGlobals.getScaleDir(context);
				
				File file = new File(rootPath);
				
				// The file is written before cancel, so it exists by the time the dialog closes.
				FileUtil.writeText(new File(file, "sn"), serialNumber);
				
				cancel();
			}
		});
		
		this.findViewById(R.id.txtDoc).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				cancel();
				
				// The cast needs the dialog to be created with an AppMainActivity context; any
				// other context throws ClassCastException here.
				AppMainActivity appActy = (AppMainActivity) context;
				
				appActy.webView.loadUrl("https://www.pianoapp.example:8443/smartscale/ucenter/userdoc.html");
				
			}
		});
		
		this.findViewById(R.id.txtPri).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				cancel();
				
				AppMainActivity appActy = (AppMainActivity) context;
				
				appActy.webView.loadUrl("https://www.pianoapp.example:8443/smartscale/ucenter/userpri.html");
				
			}
		});
		
	}
	
	
}
