/*
 * Runs a WeChat app payment. A background thread sends order details to a payment server as a
 * DataOutputStream record, reads back prepay data, and hands a signed PayReq to WeChatApi.
 * handlePayOutcome then reports the result through AppMainActivity.
 */
package com.jalrevex.ring.scc.android;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class PayUtils {

	/**
	 * Gives a 14-digit timestamp followed by 0 to 9999 without zero padding, so the suffix takes 1
	 * to 4 digits and ids vary in length.
	 */
	public static String generateOrderId(){

		Date time = Calendar.getInstance().getTime();

		String account = new SimpleDateFormat("yyyyMMddHHmmss").format(time);

		Random rand = new Random(System.currentTimeMillis());

		// The remainder lies in -9999..9999, and abs maps it to 0..9999.
		int abs = Math.abs(rand.nextInt() % 10000);

		account = account + abs;

		return account;

	}

	public static void requestPrepay(String sn, int periodId, WeChatApi api){

		new Thread(){
			
			public void run(){
				
				String outTradeNo  = generateOrderId() + periodId;
				
				try{
					
					URL url = new URL("https://www.pianoapp.example:8443/wx/AppPayServlet");
					URLConnection urlConnection =  url.openConnection();
					
					urlConnection.setDoInput(true);
					urlConnection.setDoOutput(true);
					
					// Field order and types must match what the server reads: five UTF strings,
					// then one int.
					DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
					
					out.writeUTF("YOUR_WECHAT_APP_ID");
					out.writeUTF("超级钢琴陪练-VIP购买");
					out.writeUTF(sn);
					out.writeUTF("系统统一支付");
					out.writeUTF(outTradeNo);
					out.writeInt(periodId);
					
					out.close();

					DataInputStream in = new DataInputStream(urlConnection.getInputStream());
					
					// A false flag ends the exchange without reading further fields, and nothing
					// is sent to WeChat.
					boolean payOk = in.readBoolean();
					
					if(payOk){
						
						String partnerId = in.readUTF();
						String prepayId = in.readUTF();
						String nonceStr = in.readUTF();
						String timeStamp = in.readUTF();
						String sign = in.readUTF();
						
						in.close();
						
						PayReq payReq = new PayReq();
						
						payReq.appId = "YOUR_WECHAT_APP_ID";
						payReq.partnerId = partnerId;
						payReq.prepayId = prepayId;
						payReq.packageValue = "Sign=WXPay";
						payReq.nonceStr = nonceStr;
						payReq.timeStamp = timeStamp;
						payReq.sign = sign;
						
						api.sendPayRequest(payReq);
						
					}else{

						in.close();
			
					}
					
				}catch(IOException e){
					
					e.printStackTrace();
					
				}
				
			}
			
		}.start();
		
	}
	
	public static void handlePayOutcome(boolean success, boolean cancel){
		
		// The two flags are checked independently, so each one can trigger its own action.
		if(cancel){
			
			AppMainActivity.showToast("支付被取消无法激活VIP。");
			
		}
		
		if(success){

			AppMainActivity.onPaymentSuccess();
			
		}
		
	}
	
}
