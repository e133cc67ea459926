/*
 * On each broadcast it receives, creates a WeChat API handle and registers the app with WeChat
 * under the fixed id held in appid.
 */
package com.jalrevex.ring.scc.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 将该app注册到微信
		final IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		final String appid = "WECHAT_APP_ID_PLACEHOLDER";
		api.registerApp(appid);
	}

}
