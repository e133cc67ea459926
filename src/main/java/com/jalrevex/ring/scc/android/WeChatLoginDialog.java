/*
 * Logs in to WeChat by QR code for devices without the WeChat app, then binds the resulting auth
 * code to the device serial number. A background thread prepares OAuth and a signed ticket, then
 * posts message 1 so that the handler starts auth. The SDK calls back with the QR image, the scan,
 * and the final result. A good code goes to a bind servlet on another thread, which reports back
 * through message 2 (hide) or message 3 (show errorMessage). The handler is created with the
 * dialog, so view updates from worker threads run on that thread.
 */
package com.jalrevex.ring.scc.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.ring.R;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class WeChatLoginDialog extends Dialog implements OAuthListener {
	
	private String errorMessage;
	
	private TextView statusText;
	
	private ImageView qrImage;
	
	private String scanTicket;
	
	/**
	 * Remembers codes already handled, so a repeated callback with the same code starts no second
	 * binding.
	 */
	private Vector<String> seenCodes = new Vector<String>();
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		
		public void handleMessage(Message msg){
			
			// 1 starts auth with the prepared ticket, 2 hides after a successful bind, and 3 shows
			// the errorMessage that the worker set before sending.
			switch(msg.what){
			
			case 1:
				if(OAuthManager.startAuth(WeChatLoginDialog.this, scanTicket)){
					statusText.setText("二维码生成中");
				}else{
					statusText.setText("认证失败");
				}
				break;
			case 2:
				
				WeChatLoginDialog.this.hide();
				
				break;
				
			case 3:
				
				statusText.setText(errorMessage);
				
				break;
					
			}
			
		}
		
	};
	
	public WeChatLoginDialog(Context context) {
		super(context);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogwxlogin);
		
		statusText = (TextView) this.findViewById(R.id.txtWXLogin);
		qrImage = (ImageView) this.findViewById(R.id.wxloading);
		
		startLoginFlow();
		
	}

	/**
	 * scanTicket is written before message 1 is sent, so the handler reads the prepared ticket.
	 */
	private void startLoginFlow(){
		
		new Thread(){
			
			public void run(){
				
				OAuthManager.initOAuth();
				
				scanTicket = OAuthManager.buildSignedParams();
				
				handler.sendEmptyMessage(1);

			}
			
		}.start();
		
	}
	
	@Override
	public void onAuthFinish(OAuthErrCode errCode, final String authCode) {

		
		switch(errCode){
		
		case WechatAuth_Err_OK:
			if(seenCodes.contains(authCode)){
				return ;
			}else{
				seenCodes.addElement(authCode);
			}
			
			WeChatApi.authCode = authCode;
			statusText.setText("授权完成正在绑定");
			new Thread(){

				public void run() {
					
					// Without a serial number or a code the thread just ends, and the text stays
					// at the binding message.
					if(AppMainActivity.serialNumber == null || WeChatApi.authCode == null){
						
						return ;
						
					}
					
					try {
						
						URL url = new URL("https://www.pianoapp.example:8443/wx/SmartScaleAppBindUserServlet?code="+authCode+"&sn=" + AppMainActivity.serialNumber);
						URLConnection urlConnection = url.openConnection();
						InputStream inputStream =  urlConnection.getInputStream();
						
						int bindResult;
						try {
							// Only the first byte of the response is read; an empty body returns
							// -1 and counts as failure.
							bindResult = inputStream.read();
						} finally {
							inputStream.close();
						}
						
						// the server answers '1' when binding succeeded
						if(bindResult == '1'){
							
							// Released only after a successful bind.
							OAuthManager.release();
							
							handler.sendEmptyMessage(2);
						}else{
							errorMessage = "绑定失败请重新尝试";
							handler.sendEmptyMessage(3);
						}
						
					} catch (MalformedURLException e) {
						
						// Any failure sets the same message as a rejected bind.
						e.printStackTrace();
						errorMessage = "绑定失败请重新尝试";
						handler.sendEmptyMessage(3);
						
					} catch (IOException e) {
						
						e.printStackTrace();
						errorMessage = "绑定失败请重新尝试";
						handler.sendEmptyMessage(3);
						
					}
					
				}
				
			}.start();
			
			break;
		case WechatAuth_Err_Timeout:
			
			// Timeout, cancel and network errors only update the text; no new auth starts here.
			statusText.setText("操作超时请重新扫描");
			
			return;
		case WechatAuth_Err_Cancel:
			
			statusText.setText("授权取消请重新扫描");
			
			return ;
		case WechatAuth_Err_NetworkErr:
			
			statusText.setText("网络异常请重新扫描");
			
			return ;
		
		}
		
		
	}

	@Override
	public void onAuthGotQrcode(String filePath, byte[] bitmapBytes) {
		
		Bitmap bitmap = null;
		 
		 // Bytes take precedence over the file path; an image that cannot be decoded, or no source
		 // at all, leaves the dialog unchanged.
		 if (bitmapBytes != null) {
			 
			 bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
			 
			 if(null == bitmap){
				 return; 
			 }
			 
		 }else{
			 
			 if(filePath == null){
				 return ;
			 }
			 
			 bitmap = BitmapFactory.decodeFile(filePath);
			 
			 if(null == bitmap){
				 return;
			 }
			 
		 }
		 
		qrImage.setImageBitmap(bitmap);
		statusText.setText("请扫描二维码绑定微信");
		
	}

	@Override
	public void onQrcodeScanned() {
		// Called once the code is scanned, before the user confirms on the phone.
		statusText.setText("请允许授权以接收练习信息");
	}

	
	
}
