package com.jalrevex.ring.scc.android;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

/**
 * WeChat QR sign-in for WeChatLoginDialog over the SDK's diffdev OAuth: the signature is the
 * SHA-1 of appid, noncestr, sdk_ticket and timestamp. App id and ticket are placeholders.
 */
public class OAuthManager {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static final String SDK_TICKET = "YOUR_WECHAT_SDK_TICKET";

	private static IDiffDevOAuth oauth;
	private static String nonceStr;
	private static String timeStamp;

	public static void initOAuth() {
		oauth = DiffDevOAuthFactory.getDiffDevOAuth();
		nonceStr = String.valueOf(System.nanoTime());
		timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
	}

	public static String buildSignedParams() {
		String text = "appid=" + APP_ID + "&noncestr=" + nonceStr + "&sdk_ticket=" + SDK_TICKET
				+ "&timestamp=" + timeStamp;
		return new Sha1Digest().digestHex(text.getBytes());
	}

	public static boolean startAuth(OAuthListener listener, String signature) {
		return oauth.auth(APP_ID, "snsapi_userinfo", nonceStr, timeStamp, signature, listener);
	}

	public static void release() {
		oauth.stopAuth();
		oauth.removeAllListeners();
	}
}
