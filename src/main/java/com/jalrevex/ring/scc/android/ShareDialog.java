/*
 * Dialog that shows the share panel over the shell and, when OK is tapped, shares the shell's
 * serial number to a WeChat session, then cancels itself.
 */
package com.jalrevex.ring.scc.android;

import android.app.Dialog;
import android.view.View;
import android.view.Window;

import com.jalrevex.ring.R;

/** The share-to-WeChat panel of WXShareActivity, shown as a dialog over the shell. */
public class ShareDialog extends Dialog {

	public ShareDialog(final AppMainActivity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activitywxshare);
		// Built once per dialog and reused for every tap.
		final WeChatApi api = new WeChatApi(activity);
		findViewById(R.id.wxOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				api.shareToSession(AppMainActivity.serialNumber, activity);
				cancel();
			}
		});
	}
}
