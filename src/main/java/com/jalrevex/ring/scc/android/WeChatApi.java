/*
 * Wraps the WeChat Open SDK. The constructor creates the API object and registers the app id, and
 * the methods send login, payment and share requests through it. Login falls back to a QR-code
 * dialog when the WeChat app is not installed. Both share methods build the same web-page message,
 * with the serial number in the link and a PNG thumbnail, and differ only in the target scene.
 * authCode is a static slot that WeChatLoginDialog fills after a successful scan.
 */
package com.jalrevex.ring.scc.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrevex.ring.R;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatApi {
	
	private IWXAPI api;
	private Context context;
	
	public static String authCode;
	
	public WeChatApi(Context acty){
		
		api = WXAPIFactory.createWXAPI(acty, "YOUR_WECHAT_APP_ID", true);
		
		api.registerApp("YOUR_WECHAT_APP_ID");
		
		context = acty;
	}
	
	
	private String uniqueId(String type) {
		
		// Appends the current milliseconds, so "webpage" becomes webpage followed by the time; two
		// calls in the same millisecond produce the same id.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
		
	}
	
	public void sendAuthRequest(){
		
		// Without the app installed, login goes through a dialog that shows a QR code to scan
		// instead.
		if(!api.isWXAppInstalled()){
			
			WeChatLoginDialog wx = new WeChatLoginDialog(context);
			wx.show();
			
			return ;
		}
		
		SendAuth.Req authReq = new SendAuth.Req();
		authReq.scope = "snsapi_userinfo";
		authReq.state = "smartge";
		// The printed result only tells whether the SDK accepted the request.
		boolean sendResult = api.sendReq(authReq);
		
		System.out.println("send auth " + sendResult);
		
	}
	
	public void sendPayRequest(PayReq req){
		
		api.sendReq(req);
		
	}
	
	public void shareToSession(String sn, Context context){

		WXWebpageObject webpage = new WXWebpageObject();
		
		webpage.webpageUrl = "http://share.pianoapp.example:8080/smartscale/AppUserShareServlet?sn=" + sn;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		
		msg.title = "高效练琴，快乐成长";

		msg.description = "我正在用聆音智能钢琴学琴，进步飞快哦，来看看我的成果吧！";

		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), com.jalrevex.ring.R.drawable.ring100);
		
		// Passing true recycles the decoded bitmap right after encoding, since only the bytes are
		// kept.
		msg.thumbData = FileUtils.bitmapToPngBytes(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		
		req.transaction = uniqueId("webpage");
		
		req.message = msg;
		
		// This sends to a chat; shareToTimeline is identical except that it uses WXSceneTimeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;
		
		api.sendReq(req);
		
	}
	
	public void shareToTimeline(String sn, Context context){

		WXWebpageObject webpage = new WXWebpageObject();
		
		webpage.webpageUrl = "http://share.pianoapp.example:8080/smartscale/AppUserShareServlet?sn=" + sn;
		
		WXMediaMessage msg = new WXMediaMessage(webpage);
		
		msg.title = "高效练琴，快乐成长";

		msg.description = "我正在用聆音智能钢琴学琴，进步飞快哦，来看看我的成果吧！";

		Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), com.jalrevex.ring.R.drawable.ring100);
		
		msg.thumbData = FileUtils.bitmapToPngBytes(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		
		req.transaction = uniqueId("webpage");
		
		req.message = msg;
		
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		
		api.sendReq(req);
		
	}
	
}
