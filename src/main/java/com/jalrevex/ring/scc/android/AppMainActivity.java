/*
 * Main screen of the app: a single WebView shows every page, and its WebViewClient routes each
 * navigation either to a native action or to an explicit reload. The native actions are device
 * commands, APK launch or download, scale pages, VIP purchase, login and share, and score
 * downloads that open the player. Worker threads do the slow work: Bluetooth MIDI detection,
 * serial-number fetching, Wi-Fi scanning and gateway lookup through the DeviceConnector subclass,
 * and score loading. They hand UI changes back through uiHandler message codes 1 to 7. State is
 * shared through the static serialNumber, instance and activatedVipId fields and the global
 * AppConfig and SharedState flags. onCreate must finish wiring pageLoader before CommandHandler
 * and UpdateChecker receive it.
 */
package com.jalrevex.ring.scc.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.DhcpInfo;
import android.net.http.SslError;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.ring.R;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.device.link.model.DeviceInfo;
import app.device.link.net.client.CommandHandler;
import app.device.link.DeviceConnector;
import app.device.link.net.client.DeviceListPage;
import app.device.link.DeviceNet;
import app.device.link.net.client.DevicePower;
import app.device.link.net.client.PageNavigator;
import app.device.link.net.client.ScalePage;
import app.device.link.SharedState;
import app.device.link.SsLoader;
import app.device.link.net.client.UpdateChecker;

import app.checker.MidiEngine;
import app.midi.usb.UsbMidiDevice;
import app.usb.UsbMidi;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.pets.android.AquariumActivity;
import gogo.gogomusic.player.ActivityPlayForm;
import gogo.gogomusic.pitch.AppConfig;
import gogo.gogomusic.pitch.FileUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

@SuppressLint({"SetJavaScriptEnabled","NewApi"})
public class AppMainActivity extends Activity implements IWXAPIEventHandler
{
    // The only page surface. Worker threads never call it directly; they go through loadHtml and
    // uiHandler message 2, or message 7.
    WebView webView;
    
    public AppMainActivity()
    {
    	// The task is created but never scheduled.
    	new TimerTask()
    	{
    		@Override
    		public void run()
    		{
                Message message=new Message();
                message.what=1;
                connectHandler.sendMessage(message);			
    		}
    	};
    }
	
	// Static handler bound to the looper of the thread that first loads this class. Message 1 asks
	// the bridge service to connect to the stored device.
	static Handler connectHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what==1)
			{
                BluetoothLeService s=AndroidBridge.instance;
                // The service instance may not be bound yet, so a missing one makes the message a
                // no-op.
                if (s!=null)
                {
                    boolean connectResult=s.connect(AndroidBridge.device);
                    System.out.println("Connect request result="+connectResult);
                }
			}
			super.handleMessage(msg);
		}
	};	
	
    private Button scanButton,vipButton,slmButton,deviceButton,appButton,userButton,btButton,
                   noWifiButton,powerButton;
    private TextView titleText;

    // Anonymous subclass built in onCreate that supplies the Wi-Fi and page callbacks. The same
    // object is handed to CommandHandler and UpdateChecker.
    private DeviceConnector pageLoader;
    private app.update.ApkDownloader apkDownloader;
    // Shown while a scale page loads; message 7 cancels it.
    private WaitDialog waitDialog;
    // Written by showUpdate just before message 1 is posted, then read when the user confirms the
    // download.
    private String apkPath;
    // Filled by the scale thread from ScalePage.load; a null value makes message 7 fall back to
    // the server page for scaleId.
    private String homeHtml;
    private int scaleId;
    
    // scanDone is reset before each startScan and set by ScanReceiver when results arrive;
    // scanRingSsid waits on it.
    private ScanReceiver scanReceiver;
    private boolean scanDone;
    
    private CommandHandler cmdHandler;
    
    // Last created activity, used by the static showToast and onPaymentSuccess.
    private static AppMainActivity instance;
    // Null until fetchSerialNumber succeeds or selectPage applies its fallback. URLs containing
    // @sn are rewritten with it.
    public static String serialNumber;
    // Keeps at most one poll thread alive: onResume starts it when false, and onPause clears it so
    // the loop ends.
    private boolean polling;
    // Static so the id picked in purchaseVip is still there when the static onPaymentSuccess runs.
    private static int activatedVipId;
    
    private BluetoothAdapter bluetoothAdapter;
    // Defaults to automatic Bluetooth mode; onCreate overrides it from the saved "cm" byte, and
    // setBluetoothAuto changes and saves it.
    private boolean bluetoothAuto=true;
    // The scan loop runs only while this field still points at its own thread. Replacing or
    // clearing the field stops the old loop at its next check, and volatile makes that change
    // visible across threads.
    private volatile Thread bluetoothThread;
    // Set by the serial-fetch thread and substituted for @ver in navigated URLs.
    private String appVersion=null;

    private WeChatApi payDialog;
    private IWXAPI wxApi;

    // URL queued by loadHtml; message 2 loads it on the main thread, so only the latest queued URL
    // is shown.
    public String pendingHtml=null;
    
    @SuppressLint("HandlerLeak")
    private Handler uiHandler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                	AlertDialog.Builder updateDialog=new AlertDialog.Builder(AppMainActivity.this);
        			updateDialog.setTitle(R.string.string_scc_updatetitle);
        	        updateDialog.setMessage("新版本增加了以下特性：\r\n"+UpdateChecker.features+"\r\n是否立即下载更新？");
        	        updateDialog.setPositiveButton(R.string.string_main_ok,new DialogInterface.OnClickListener()
        			{
        				@Override
        				public void onClick(DialogInterface dialog,int which)
        				{
        					// Downloads the APK URL stored by showUpdate under a fixed local file
        					// name.
        					apkDownloader.download(apkPath,"scc_updata.apk");
        					Toast.makeText(AppMainActivity.this,R.string.string_scc_updateinfo,Toast.LENGTH_LONG).show();
        				}
        			});
        	        updateDialog.setNegativeButton(R.string.string_main_cancel,null);
    	            updateDialog.show();
                    break;

                case 2:
                	// Nothing queued, so nothing to load.
                	if (pendingHtml==null) return;
                    webView.loadUrl(pendingHtml); 
                    break;

                case 3:
                    btButton.setBackgroundResource(R.drawable.scc_bt);
                    break;

                case 4:
                    btButton.setBackgroundResource(R.drawable.scc_bta);
                    break;
                    
                case 5:
                    if (serialNumber!=null)
                    {
                        ShareDialog shareDialog=new ShareDialog(AppMainActivity.this);
                        shareDialog.show();
                    }
                    break;
                    
                case 6:
                    if (serialNumber!=null)
                    {
                        // Created lazily and shared with purchaseVip, so both use one API wrapper.
                        if (payDialog==null) payDialog=new WeChatApi(AppMainActivity.this);
                    	payDialog.sendAuthRequest();
                    }
                    break;
                    
                case 7:
                	if (waitDialog!=null) waitDialog.cancel();
                	// ScalePage.load gave no HTML, so the server page for the same serial and
                	// scale id is loaded instead. Otherwise the HTML gets the asset folder as its
                	// base, so relative links resolve into the bundled ring assets.
                	if (homeHtml==null) webView.loadUrl("https://piano.example:8443/smartscale/AndroidScaleNoAuthServlet?sn="+serialNumber+"&id="+scaleId);
                	else webView.loadDataWithBaseURL("file:///android_asset/ring/",homeHtml,"text/html","utf-8",null);
                    break;
            }
        }
    };
        
    // Set by the back key so the page reached by going back is not pushed onto PageNavigator
    // history a second time; onPageFinished clears it after skipping one push.
    private boolean skipNextPageFinish=false;
    
    // Acts only on ACTION_UP and returns false, so each button's normal touch handling still runs.
    public View.OnTouchListener buttonTouchListener=new View.OnTouchListener()
    {
    	// Resets all four tab backgrounds and highlights the touched one. pageType maps slm to 0,
    	// device to 1, app to 2 and user to 3; type 2 opens AquariumActivity instead of a web
    	// page.
    	private void selectPage(int id)
    	{
            slmButton.setBackgroundResource(R.drawable.scc_slm_n);
            deviceButton.setBackgroundResource(R.drawable.scc_device_n);
            appButton.setBackgroundResource(R.drawable.scc_app_n);
            userButton.setBackgroundResource(R.drawable.scc_user_n);
            
			int pageType=0;
			
            switch (id)
			{
                case R.id.sccbtnslm:
                    slmButton.setBackgroundResource(R.drawable.scc_slm_pressed);
                    break;

                case R.id.sccbtndevice:
                    deviceButton.setBackgroundResource(R.drawable.scc_device_pressed);
                    pageType=1;
                    break;

                case R.id.sccbtnapp:
                    appButton.setBackgroundResource(R.drawable.scc_app_pressed);
                    pageType=2;
                    break;

                case R.id.sccbtnuser:
                    userButton.setBackgroundResource(R.drawable.scc_user_pressed);
                    pageType=3;
                    break;
            }
            
            // Gives the serial-fetch thread one extra second. If the serial is still missing, a
            // built-in default serial is used so the page URL always has a value.
            if (serialNumber==null)
            {
            	try
                {
					Thread.sleep(1000);
				}catch (InterruptedException e)
                {
					e.printStackTrace();
				}
            }
            if (serialNumber==null) serialNumber="0100-2020-0519-6052-6043-6766-5371";
            // Example: the user tab gives pageType 3, so pageUrl(3) is loaded with @sn replaced
            // and the title comes from pageTitle(3).
            if (pageType==2) startActivity(new Intent(AppMainActivity.this,AquariumActivity.class));
            else webView.loadUrl(PageNavigator.pageUrl(pageType).replace("@sn",serialNumber));
            titleText.setText(PageNavigator.pageTitle(pageType));
    	}
    	
		@Override
		public boolean onTouch(View v,MotionEvent event)
		{
            if (event.getAction()==MotionEvent.ACTION_UP)
			{
                switch (v.getId())
				{
                    case R.id.sccbtnscan:
                        new ScanDialog(AppMainActivity.this).show();
                        break;

                    case R.id.sccbtnbt:                    	
                    	// The dialog receives the current mode so it can show whether automatic
                    	// Bluetooth is on.
                    	new BluetoothDialog(AppMainActivity.this,bluetoothAuto).show();
                        break;
                        
                    case R.id.sccbtnnowifi:
                    	AlertDialog.Builder offlineDialog=new AlertDialog.Builder(AppMainActivity.this);
                    	offlineDialog.setTitle(R.string.string_scc_nowifititle);
                    	offlineDialog.setMessage(R.string.string_scc_nowifi);
                    	offlineDialog.setPositiveButton(R.string.string_main_ok,new DialogInterface.OnClickListener()
            			{
            				@Override
            				public void onClick(DialogInterface dialog,int which)
            				{
            					// The network request runs off the main thread; the page is loaded
            					// afterwards through loadHtml, which posts back to uiHandler.
            					final Thread webThread=new Thread()
                				{
                    				@Override
                    				public void run()
                    				{
                    					try
                    					{
                    						// Uses the saved local host if there is one, otherwise
                    						// the fixed fallback address.
                    						String host=DeviceConnector.localHostOr("192.168.43.1");
                    						String url="http://"+host+":8383/LocalSwitchToOfflineService";
    	                    				URL myURL=new URL(url);
                    						URLConnection conn=myURL.openConnection();
                    						InputStream in=conn.getInputStream();
                    						
                    						int c1,c2;
                    						try
                    						{
                    							// Reads exactly two bytes. Only the reply "ok"
                    							// continues; any other reply ends the thread without
                    							// a message.
                    							c1=in.read();
                    							c2=in.read();
                    						}finally
                    						{
                    							in.close();
                    						}
                    						if (c1!='o'||c2!='k') return;
                    						
                    						// Saves the confirmed host so later localHostOr calls
                    						// return it, then opens the device's local index page
                    						// on port 8383.
                    						DeviceConnector.saveLocalHost(host);
                    						final String location="http://"+host+":8383/index.html";
                    						loadHtml(location);
                            		    }catch (Exception ex)
                    					{
                            		    	ex.printStackTrace();
                    					}
                    				}
                    	        };
                    	        webThread.start();
            				}
            			});
                        offlineDialog.setNegativeButton(R.string.string_main_cancel,null);
                        offlineDialog.show();
                        break;
                        
                    case R.id.sccpower:
                    	AlertDialog.Builder powerDialog=new AlertDialog.Builder(AppMainActivity.this);
                    	powerDialog.setTitle(R.string.string_scc_pwr);
                    	powerDialog.setMessage(R.string.string_scc_pinfo);
                    	powerDialog.setPositiveButton(R.string.string_main_ok,new DialogInterface.OnClickListener()
            			{
            				@Override
            				public void onClick(DialogInterface dialog,int which)
            				{
                    	    	// Powering off happens only after the user confirms.
                    	    	DevicePower.powerOff(AppMainActivity.this);
            				}
            			});
                    	powerDialog.setNegativeButton(R.string.string_main_cancel,null);
                    	powerDialog.show();                    	
                        break;
                        
                    case R.id.sccbtnvip:
                    	// The built-in default serial counts as having no serial, so VIP pages
                    	// need a real one.
                    	if (serialNumber==null||serialNumber.equals("0100-2020-0519-6052-6043-6766-5371"))
                        {
                        	Toast.makeText(AppMainActivity.this,R.string.string_scc_noprivip,Toast.LENGTH_LONG).show();
                        }else loadHtml("https://piano.example:8443/smartscale/AndroidVIPGotoHomeServlet?sn="+serialNumber);
                        break;
                        
                    case R.id.sccbtnslm:
                    case R.id.sccbtndevice:
                    case R.id.sccbtnapp:
                    case R.id.sccbtnuser:
                        selectPage(v.getId());
                        break;
                }
			}
			return false;
		}
    };
    
    // Requires a saved "sn" file longer than 10 bytes in the scale directory; otherwise it only
    // shows the no-VIP toast, and so does a directory that cannot be created. vipDuration 1, 2 and
    // 3 pick the month, year and diamond card titles; any other value keeps the generic title.
    // Example: vipId 3, vipDuration 2 stores 3 in activatedVipId and requests a prepay titled
    // "VIP年卡" for vipFee.
    private void purchaseVip(int vipId,int vipDuration,int vipFee)
    {
    	String scaleDir=AppGlobals.getScaleDir(AppMainActivity.this);
    	File file=new File(scaleDir);
    	
    	if (!file.exists()) file.mkdirs();
        boolean success=false;
    	
    	if (file.exists())
        {
    		File sn=new File(file,"sn");
    		if (sn.exists()&&sn.length()>10)
            {
    			success=true;
    	    	
    	        if (payDialog==null) payDialog=new WeChatApi(AppMainActivity.this);
    	        String title="VIP升级";
    	        
    	        switch (vipDuration)
    	        {
    	        	case 1:
    	        		title="VIP月卡";
    	        		break;
    	        		
    	        	case 2:
    	        		title="VIP年卡";
    	        		break;
    	        		
    	        	case 3:
    	        		title="VIP钻石卡";
    	        		break;
    	        }
    	        
    	        activatedVipId=vipId;
    	        PayUtils.requestPrepay(title,vipFee,payDialog);
            }
        }
    	if (!success) Toast.makeText(AppMainActivity.this,R.string.string_scc_noprivip,Toast.LENGTH_LONG).show();   	
    }
    
    // Uses the static instance. Toast needs a Looper, so callers must be on a looper thread such
    // as the main thread.
    public static void showToast(String text)
    {
        Toast.makeText(instance,text,Toast.LENGTH_LONG).show();
    }
    
    // The toast is shown at once. A separate thread waits 500 ms, then loads the server activation
    // page for activatedVipId through loadHtml.
    public static void onPaymentSuccess()
    {
        Thread paymentThread=new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(500);
                    instance.loadHtml("https://piano.example:8443/smartscale/AndroidVIPActiveServlet?id="+activatedVipId);
                }catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        };
        paymentThread.start();
        
        showToast("恭喜，支付成功，VIP已经激活。");
    }

    // Clears the stored device and starts a new scan thread. Assigning bluetoothThread ends any
    // previous loop.
    private void startBluetoothScan()
    {
        AndroidBridge.device=null;
        
        Thread btThread=new Thread()
        {
            @Override
            public void run()
            {
                // In USB MIDI or manual mode a USB connection is tried first. Success lights the
                // icon and ends the thread. Failure shows the icon as off, and the loop below
                // still runs only if automatic mode is on.
                if (AppConfig.usbMidiMode||!AppMainActivity.this.bluetoothAuto)
                {
                	if (isBluetoothReady())
                	{
                		AppConfig.bluetoothReady=true;
                		AppMainActivity.this.uiHandler.sendEmptyMessage(4);
                        return;
                	}
                	AppMainActivity.this.uiHandler.sendEmptyMessage(3);
                }
            	
            	bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();

                // Runs once per second. A disabled adapter shows the icon as off, and a null
                // adapter goes to the pairing branch.
                while (AppMainActivity.this.bluetoothAuto&&bluetoothThread==this)
                {
                    if (bluetoothAdapter!=null&&!bluetoothAdapter.isEnabled())
                    {
                        AppMainActivity.this.uiHandler.sendEmptyMessage(3);
                    }else
                    {
                    	// Searches bonded devices only until a connect succeeds. After that the
                    	// loop just keeps the icon lit.
                    	if (!AppConfig.bluetoothPaired)
                        {
                    		final BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();

                    		if (adapter!=null)
                            {
                    			Iterator<BluetoothDevice> i=adapter.getBondedDevices().iterator(); 
                        		
                        	    // Walks the bonded set by its size. Names must match one of the
                        	    // fixed module names exactly, or start with "JDY-31".
                        	    for (int j=0;j<adapter.getBondedDevices().size();j++)
                        	    {
                        	      BluetoothDevice btd=i.next();
                        	      
                        	      if (btd.getName()!=null&&(btd.getName().equals("HC-06")||btd.getName().equals("JDY-30")
                        	    		  ||btd.getName().equals("SSHW2")||btd.getName().startsWith("JDY-31")||btd.getName().equals("SSHW3")))
                        	      {
                        	    	  // A successful MidiEngine.connect marks the device as both
                        	    	  // found and paired. Later matches in the same pass are still
                        	    	  // tried.
                        	    	  if (MidiEngine.connect(btd))
                        	    	  {
                        	    		  btd.getName();
                                          AppConfig.bluetoothFound=true;
                                          AppConfig.bluetoothPaired=true;
                        	    	  }
                        	      }
                        	    }
                            }
                        }
                    	// 4 lights the icon and 3 dims it, based on whether any device has
                    	// connected.
                    	AppMainActivity.this.uiHandler.sendEmptyMessage(AppConfig.bluetoothPaired?4:3);
                    }
                    
                    try
                    {
						Thread.sleep(1000);
					}catch (InterruptedException e)
                    {
						e.printStackTrace();
					}					
                }
            };
        };
        bluetoothThread=btThread;
        btThread.start();
    }

    // USB MIDI mode is on only when defaultLevel equals maxVoices or maxTracks; every other level
    // clears it.
    private void updateBluetoothState()
    {
    	AppConfig.usbMidiMode=false;
        if (AppConfig.defaultLevel==AppConfig.maxVoices||AppConfig.defaultLevel==AppConfig.maxTracks) AppConfig.usbMidiMode=true;
    }
    
    @Override
    protected void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.activity_main);
        
        instance=this;
        
        System.out.println("lastid "+activatedVipId);
        
        polling=false;
        SharedState.ready=true;
        
    	wxApi=WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
    	
        webView=(WebView)findViewById(R.id.webView);
        titleText=(TextView)findViewById(R.id.txtTitle);
        scanButton=(Button)findViewById(R.id.sccbtnscan);
        scanButton.setOnTouchListener(buttonTouchListener);
        noWifiButton=(Button)findViewById(R.id.sccbtnnowifi);
        noWifiButton.setOnTouchListener(buttonTouchListener);
        powerButton=(Button)findViewById(R.id.sccpower);
        powerButton.setOnTouchListener(buttonTouchListener);
        slmButton=(Button)findViewById(R.id.sccbtnslm);
        slmButton.setOnTouchListener(buttonTouchListener);
        deviceButton=(Button)findViewById(R.id.sccbtndevice);
        deviceButton.setOnTouchListener(buttonTouchListener);
        appButton=(Button)findViewById(R.id.sccbtnapp);
        appButton.setOnTouchListener(buttonTouchListener);
        userButton=(Button)findViewById(R.id.sccbtnuser);
        userButton.setOnTouchListener(buttonTouchListener);
        btButton=(Button)findViewById(R.id.sccbtnbt);
        btButton.setOnTouchListener(buttonTouchListener);
        vipButton=(Button)findViewById(R.id.sccbtnvip);
        vipButton.setOnTouchListener(buttonTouchListener);
        
        // Hidden at start; their touch handlers stay attached.
        noWifiButton.setVisibility(View.GONE);
        powerButton.setVisibility(View.GONE);
        
        btButton.setVisibility(View.VISIBLE);
        
        WebSettings webSettings=webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        
        // shouldOverrideUrlLoading returns true on every path, so the WebView never navigates by
        // itself. Allowed URLs are reloaded explicitly with view.loadUrl, and URLs that match no
        // branch are dropped.
        webView.setWebViewClient(new WebViewClient()
        {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view,String url)
			{
	    		// indexOf>0 means a placeholder at position 0 is not replaced. An @sn URL before
	    		// any serial is known shows the server-error asset page instead.
	    		if (url.indexOf("@ver")>0)
                {
	    			url=url.replaceAll("@ver",appVersion);
	    		}
	    		if (url.indexOf("@sn")>0)
                {
	    			if (serialNumber==null)
                    {
	    				pageLoader.showPage("serv_err.html");
	    				return true;
	    			}			
	    			url=url.replaceAll("@sn",serialNumber);
	    		}
	    		// The checks run in order. A .cmd URL goes to CommandHandler and is never loaded
	    		// as a page.
	    		if (url.endsWith(".cmd")) cmdHandler.handle(url);
	    		else if (url.indexOf("LocalWIFIService")>0) view.loadUrl(url);
	    		else if (url.endsWith(".apk"))
	    		{
                    int packIndex=url.indexOf("&pack=");
                    if (packIndex>0)
                    {
                        int apkIndex=url.indexOf("&apk=");
                        if (apkIndex>0)
                        {
                            String packageName=url.substring(packIndex+6,apkIndex);
                            List<PackageInfo> apps=getPackageManager().getInstalledPackages(0);

                            for (PackageInfo packageInfo:apps)
                            {
                                if (packageName.equals(packageInfo.packageName))
                                {
                                    Intent launchIntent=getPackageManager().getLaunchIntentForPackage(packageName);
                                    startActivity(launchIntent);            
                                    return true;
                                }
                            }
                            String fileName=url.substring(apkIndex+5);
                            String apkUrl="https://piano.example:8443/ring/app/"+fileName;
                            apkDownloader.download(apkUrl,fileName);
                            Toast.makeText(AppMainActivity.this,R.string.string_scc_updateinfo,Toast.LENGTH_LONG).show();
                        }
                    }
	    			return true;
	    		}
	    		else if (url.startsWith("https://piano.example:8443/smartscale/scales"))
                {
	    			// The non-cancelable wait dialog stays up until message 7. Everything after
	    			// "id=" is parsed as the scale id, so id must be the last parameter. Example:
	    			// "...scales?id=12" gives scaleId 12.
	    			waitDialog=new WaitDialog(AppMainActivity.this);
			        waitDialog.setCancelable(false);
			        waitDialog.show();
                    final String urlText=url;
                    Thread scaleThread=new Thread()
			        {
			            public void run()
			            {
			            	int idParamIndex=urlText.indexOf("id=");
			            	if (idParamIndex>0)
			                {
	                			String id=urlText.substring(idParamIndex+3);
			            		scaleId=Integer.parseInt(id);
			            		homeHtml=ScalePage.load(scaleId,serialNumber);
			            		uiHandler.sendEmptyMessage(7);
			            	}
	            		}
			        };
			        scaleThread.start();
                    return true;
	    		}
	    		else if (url.startsWith("https://piano.example:8443/smartscale/appwxvip"))
                {
                    // Needs at least three parameters after '?'. Keys are matched by prefix (id,
                    // type, price), and a purchase starts only when all three are positive.
                    // Example: "?id=3&type=1&price=30" calls purchaseVip(3,1,30) with the
                    // month-card title.
                    int paramStart=url.indexOf('?');
                    if (paramStart>0)
                    {
                    	url=url.substring(paramStart+1);
                    	String[] params=url.split("&");
                    	if (params.length>=3)
                        {
                    		int vipId=0,vipDuration=0,vipFee=0;
                    		for (int i=0;i<params.length;i++)
                    		{
                    			int eqStart=params[i].indexOf('=');
                                if (eqStart>0)
                    			{
                    				String value=params[i].substring(eqStart+1);
                    				if (params[i].startsWith("id"))
                    				{
                    					vipId=Integer.parseInt(value);
                    				}
                            		else if (params[i].startsWith("type"))
                    				{
                                        vipDuration=Integer.parseInt(value);
                    				}
                            		else if (params[i].startsWith("price"))
                    				{
                    					vipFee=Integer.parseInt(value);
                    				}
                    			}
                    		}
                    		if (vipId>0&&vipDuration>0&&vipFee>0)
                    		{
                    	    	purchaseVip(vipId,vipDuration,vipFee);                        		
                    		}
                    	}
                    }
                    return true;
	    		}
                else if (url.startsWith("https://piano.example:8443/smartscale/appwxlogin"))
                {
                    if (serialNumber!=null) uiHandler.sendEmptyMessage(6);
                    return true;
	    		}
                else if (url.startsWith("https://piano.example:8443/smartscale/appwx"))
                {
                    if (serialNumber!=null) uiHandler.sendEmptyMessage(5);
                    return true;
	    		}
	    		else if (url.startsWith("https://piano.example:8443/smartscale/apploadlog?lid="))
	    		{
	    			// Shows the waiting asset page. The thread then loads the score for the log id
	    			// taken from the URL tail, opens the player, and clears the old stream and
	    			// data first.
	    			pageLoader.showPage("wait_serv.html");
	    			
                    final String urlText=url;
                    Thread logTheard=new Thread()
	                {
	                    public void run()
	                    {
	                    	SharedState.stream=null;
	                    	SharedState.ds=null;
	                    	// 53 is the length of the fixed "...apploadlog?lid=" prefix
	                    	SsLoader.loadSsAndCache("https://piano.example:8443/smartscale/smartscale_ios_logsid?logid="+urlText.substring(53),serialNumber);
	                    	openPlayer();
	                    	
	                    	// If history still ends at the waiting page, steps back past it and
	                    	// any iphoness entries, then loads the first other page. An empty
	                    	// history loads nothing.
	                    	if (PageNavigator.current().indexOf("wait_serv.html")>=0)
	                        {
	                    		String action;
	                    		
	                    		do
	                    		{
    	                			action=PageNavigator.back();
	                    		}while (action!=null&&action.indexOf("iphoness")>0);
	                    		
	                    		if (action!=null) loadHtml(action);
	                    	}	                    	
	                    }
	                };
	                logTheard.start();
                    return true;
	    		}
	    		else if (url.startsWith("https://piano.example:8443/smartscale/iphoness?id="))
	    		{
	    			// A local dialog rather than the waitDialog field, so a scale load running at
	    			// the same time keeps its own dialog.
	    			final WaitDialog waitDialog=new WaitDialog(AppMainActivity.this);
			        waitDialog.setCancelable(false);
			        waitDialog.show();
			        final String urlText=url;
                    Thread ssThread=new Thread()
			        {
			            @Override
                        public void run()
			            {
			            	SharedState.ds=null;
			            	SharedState.stream=null;
	                    	DeviceNet.tag=urlText;
	                    	// 50 is the length of the fixed "...iphoness?id=" prefix
	                    	SharedState.size=Integer.parseInt(urlText.substring(50));
                    		SharedState.stream=SsLoader.loadSsWithParams("https://piano.example:8443/smartscale/appdownss",SharedState.size,serialNumber);
                    		openPlayer();
                    		
	                    	String homeTab=PageNavigator.current();
	                    	String previewTab=PageNavigator.previous();
	                    	
	                    	if (homeTab!=null) homeTab=homeTab.replace("@sn",serialNumber);
	                    	if (previewTab!=null) previewTab=previewTab.replace("@sn",serialNumber);
	                    	// The score page and the page before it can be the same after @sn
	                    	// substitution; one copy is popped so Back does not land on a
	                    	// duplicate.
	                    	if (homeTab!=null&&homeTab.equals(previewTab))
	                    	{
	                    		PageNavigator.back();
	                    	}
	                    	waitDialog.cancel();
                    		
			            }
			        };
			        ssThread.start();
                    return true;
	    		}
	    		else if (url.endsWith(".ss"))
                {
                    final String urlText=url;
                    Thread downloadThread=new Thread()
	                {
	                    public void run()
	                    {
	                    	// The player opens first with a null stream, and the stream is set
	                    	// once loadSs returns.
	                    	SharedState.stream=null;
	                    	openPlayer();
	                    	
	                    	DeviceNet.tag=urlText;
	                    	String loadUrl;
	                    	// The dp parameter is 1000 on small or medium screens and 500 when
	                    	// both sides exceed 1000 pixels; otherwise it is maxWidth. Example: an
	                    	// 800x1280 screen at density 2 is neither small nor medium, so
	                    	// dp=1280/2=640.
	                    	if (AppConfig.smallScreen) loadUrl=urlText+"&dp=1000";
	                    	else
	                        {
	                    		if (AppConfig.mediumScreen) loadUrl=urlText+"&dp=1000";
	                    		else
	                            {
		                    		if (SettingDevice.getShorterSide()>1000&&SettingDevice.getLongerSide()>1000) loadUrl=urlText+"&dp=500";
		                    		else loadUrl=urlText+"&dp="+AppConfig.maxWidth;
	                            }
	                    	}                
	                    	SharedState.stream=SsLoader.loadSs(loadUrl);
	                    }
	                };
	                downloadThread.start();
                    return true;
	    		}
                else if (url.startsWith("http://")||url.startsWith("https://")||url.startsWith("file:///"))
				{
	    			view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error)
			{
				// Cancelling stops any page with a certificate error from loading.
				handler.cancel();
			}

			@Override
			public void onReceivedError(WebView view,int errorCode,String description,String failingUrl)
			{
				// Any load error replaces the page with the bundled error page.
				pageLoader.showPage("error.html");
			}

			@Override
			public void onPageFinished(WebView view,String url)
			{
				// Each finished page is pushed onto PageNavigator history, except the one reached
				// by the back key.
				if (skipNextPageFinish) skipNextPageFinish=false;
				else PageNavigator.push(url);
			}			
        });
        
        apkDownloader=new app.update.ApkDownloader(AppMainActivity.this);
        SettingDevice.initScreenMetrics(this);
        updateBluetoothState();
        AppGlobals.getScaleDir(this);

        // A first byte of 1 means automatic mode and any other byte means manual; a missing or
        // empty file keeps the default.
        byte[] ba=FileUtils.readFile("cm");
        if (ba!=null&&ba.length>0) bluetoothAuto=ba[0]==1;
        
        startBluetoothScan();
        
        // Passes a launching intent that carries an IWXAPI response to onResp.
        wxApi.handleIntent(getIntent(),this);

        pageLoader=new DeviceConnector()
        {
            // SSID and key are wrapped in double quotes, as WifiConfiguration expects. The entry
            // uses a fixed pre-shared key, hidden SSID, WPA-PSK with TKIP and CCMP, and RSN.
            public WifiConfiguration buildConfiguration(String ssid)
            {
    	        WifiConfiguration configuration=new WifiConfiguration();
    	        configuration.SSID="\""+ssid+"\"";
    	        configuration.preSharedKey="\"12345678\"";
    	        configuration.hiddenSSID=true;
    	        configuration.status=WifiConfiguration.Status.ENABLED;
    	        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    	        configuration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
    	        configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
    	        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
    	        configuration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
    	        configuration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
    	        return configuration;
    		}

            @Override
            public boolean connectWifi(String ssid)
            {
    	        WifiConfiguration configuration=buildConfiguration(ssid);
    	        WifiManager wm=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    	        // addNetwork returns the new network id, and enableNetwork with true disables the
    	        // other networks so the device connects to this one.
    	        return wm.enableNetwork(wm.addNetwork(configuration),true);
    		}
        
            @Override
            public void showPage(String filePath)
            {
                webView.loadUrl("file:///android_asset/ring/"+filePath);            
            }
            
            @Override
            public void openPage(String uri)
            {
                webView.loadUrl(uri);
            }
            
            @Override
            public String currentSsid()
            {
                WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Returns null while Wi-Fi is off.
                if (wifiManager.isWifiEnabled())
                {
                    WifiInfo wifiInfo=wifiManager.getConnectionInfo();
                    return wifiInfo.getSSID();
                }            	
            	return null;
            }
            
            @Override
            public String scanRingSsid()
            {
                // Returns the quoted name at once when DeviceNet already reports a ring device,
                // skipping the scan.
                if (DeviceNet.isRingDevice(this)) return "\"ring\"";
                
            	WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled())
                {
                	// Turns Wi-Fi on and waits one second before checking again.
                	wifiManager.setWifiEnabled(true);
                	try
                    {
						Thread.sleep(1000);
					}catch (InterruptedException e)
                    {
						e.printStackTrace();
					}
                }
                
            	if (wifiManager.isWifiEnabled())
                {
                	scanReceiver=new ScanReceiver();
                	registerReceiver(scanReceiver,new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

                	// Runs three scans. Each one blocks, sleeping a second at a time, until
                	// ScanReceiver sets scanDone, so this must run off the main thread.
                	for (int i=0;i<3;i++)
                    {
                    	scanDone=false;
                    	wifiManager.startScan();
                    	while (!scanDone)
                        {
                        	try
                            {
    							Thread.sleep(1000);
							}catch (InterruptedException e)
                            {
								e.printStackTrace();
							}
                        }
                    }
                	
                	wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                	List<ScanResult> results=wifiManager.getScanResults();
                	
                	try
                	{
                		// Unregister failures are ignored so the results are still searched.
                		unregisterReceiver(scanReceiver);
                	}catch (Exception e) {}
                	
                	String ssid;
                	for (ScanResult result:results)
                    {
                		ssid=result.SSID;
                		// Accepts the SSID with or without quotes and returns it exactly as
                		// reported.
                		if ("ring".equals(ssid)||"\"ring\"".equals(ssid))
                        {
                			ssid=result.SSID;
                			return ssid;
                		}
                	}
                }
            	return null;
            }
            
			@Override
			public String findGatewayHost()
            {
                // Tries up to ten times, 1.5 s apart, and waits another 1.5 s when the gateway is
                // still 0, so a call can take up to about 30 s. Returns null when Wi-Fi is off or
                // nothing qualifies.
                WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled())
                {
                	for (int i=0;i<10;i++)
                    {
                		try
                        {
                			Thread.sleep(1500);
						}catch (InterruptedException e)
                        {
							e.printStackTrace();
						}
                		
                		if (wifiManager.getWifiState()==WifiManager.WIFI_STATE_ENABLED)
                        {
                	        DhcpInfo dhcpInfo=wifiManager.getDhcpInfo();
                			if (dhcpInfo!=null)
                			{
                                int gateway=dhcpInfo.gateway;
                				if (gateway==0)
                                {
                                	try
                                    {
            							Thread.sleep(1500);
                					}catch (InterruptedException e)
                                    {
            							e.printStackTrace();
            						}
                				}
                    			else
                                {
                    				// DhcpInfo stores the address low byte first. Example:
                    				// 0x012BA8C0 gives 192.168.43.1.
                    				String ip=String.valueOf((gateway&0xFF)+"."+((gateway>>8)&0xFF)+"."+((gateway>>16)&0xFF)+"."+(gateway>>24&0xFF));
                    				// A gateway in 192.168.1.x is skipped and polling continues.
                    				if (!ip.startsWith("192.168.1.")) return ip;
                    			}
                			}
                		}
                	}
                }else System.out.println("wifi not enable");
                return null;
            }

            @Override
            public void onUpdateUrl(String updateUrl)
            {                
                // showUpdate stores the URL and posts message 1, so the prompt appears on the main
                // thread.
                if (updateUrl!=null) showUpdate(updateUrl);
            }

            @Override
            public void onDevicesFound(Vector<DeviceInfo> devices)
            {
                // Splits each DeviceInfo into parallel value and text arrays, then renders the
                // list page against the asset base.
                int deviceCount=devices.size();
                String[] deviceValues=new String[deviceCount];
                String[] deviceTexts=new String[devices.size()];
    
                DeviceInfo device;
                for (int i=0;i<deviceCount;i++)
                {
                    device=devices.elementAt(i);
                    deviceValues[i]=device.value;
                    deviceTexts[i]=device.text;
                }
                webView.loadDataWithBaseURL("file:///android_asset/ring/",DeviceListPage.build(deviceValues,deviceTexts),"text/html","utf-8",null);
            }
        };
        SettingDevice.initScreenMetrics(this);
        // maxWidth is the longer side in density-independent units. Example: 1920 px at density 3
        // gives 640.
        AppConfig.maxWidth=(int)(SettingDevice.getLongerSide()/SettingDevice.getDensity());
        
        int h=SettingDevice.getShorterSide();
        AppConfig.screenHeight=h;
        
        // The flags can overlap. Example: 1080x1920 is medium (shorter side 901 to 1680) and also
        // large (longer side at least 1600); small means either side is at most 600.
        if (h>900)
        {
        	if (h<=1680) AppConfig.mediumScreen=true;
        }
        if (SettingDevice.getLongerSide()<=600||SettingDevice.getShorterSide()<=600) AppConfig.smallScreen=true;        
        if (SettingDevice.getLongerSide()>=1600) AppConfig.largeScreen=true;
        
        // Started only after pageLoader exists, since the handler drives it.
        cmdHandler=new CommandHandler(pageLoader);
        cmdHandler.start();
        
        // Compares the installed version name through pageLoader, whose onUpdateUrl callback
        // raises the update prompt.
        UpdateChecker.check(SettingDevice.loadVersionName(this),pageLoader,100);
    }

    private void pollTick()
    {
    }
    
    // Each reflective step only prints its failure. The first block makes the
    // PackageParser$Package(String) constructor accessible. The second sets mHiddenApiWarningShown
    // on the current ActivityThread so the platform treats its hidden-API warning as already
    // shown.
    private void disableHiddenApiWarning()
    {
    	try
    	{
    		Class<?> paclsCls=Class.forName("android.content.pm.PackageParser$Package");
    		Constructor<?> c=paclsCls.getDeclaredConstructor(String.class);
    		c.setAccessible(true);
    	}catch (Exception e)
        {
    		e.printStackTrace();
    	}    	
    	
    	try
    	{
    		Class<?> clazz=Class.forName("android.app.ActivityThread");
    		Method currentActivityThreadMethod=clazz.getDeclaredMethod("currentActivityThread");
    		currentActivityThreadMethod.setAccessible(true);
    		Object activityThread=currentActivityThreadMethod.invoke(null);
    		Field mHiddenApiWarningShown=clazz.getDeclaredField("mHiddenApiWarningShown");
    		mHiddenApiWarningShown.setAccessible(true);
    		mHiddenApiWarningShown.setBoolean(activityThread,true);
    	}catch (Exception ex)
        {
    		ex.printStackTrace();
    	}  		
    }    
    
    // Safe to call from any thread, since the dialog is built in message 1 on the main thread.
    public void showUpdate(String url)
    {
    	apkPath=url;
    	uiHandler.sendEmptyMessage(1);
    }
    
    // Restarting the scan applies the new mode at once, because replacing bluetoothThread ends the
    // old loop. The single byte written to "cm" is read back in the next onCreate.
    public void setBluetoothAuto(boolean value)
    {
    	bluetoothAuto=value;
    	startBluetoothScan();
    	
        byte[] ba=new byte[1];
        ba[0]=(byte)(value?1:0);
        FileUtils.saveFile("cm",ba);
    }
    
    public boolean isBluetoothReady()
    {
    	// A USB MIDI device is probed only in USB or manual mode and only when no connection is
    	// stored. An available device gets a permission request and is stored. The result is true
    	// whenever a connection exists, in any mode.
    	if ((AppConfig.usbMidiMode||!bluetoothAuto)&&UsbMidi.usbConnection==null)
        {
			UsbMidiDevice usbDevice=new UsbMidiDevice(AppMainActivity.this);
			if (usbDevice.isAvailable())
			{
				usbDevice.requestPermission();
				UsbMidi.usbConnection=usbDevice;
			}        			
    	}    	
    	return UsbMidi.usbConnection!=null;
    }
    
    // Callable from any thread. @sn is replaced here, and message 2 does the actual load on the
    // main thread.
    public void loadHtml(String url)
    {
    	pendingHtml=url.replaceAll("@sn",serialNumber);
    	uiHandler.sendEmptyMessage(2);
    }
    
    // Enables the shared player state and points "musicpath" at the "tmp" path before
    // ActivityPlayForm starts with a fade transition. Callers reach it from worker threads.
    private void openPlayer()
    {
    	SharedState.enabled=true;
    	
    	AppGlobals.clearUrls();

        String localPath="tmp";
    	AppGlobals.putUrl("musicpath",localPath);
        
    	startActivity(new Intent(AppMainActivity.this,ActivityPlayForm.class));
    	overridePendingTransition(R.anim.out_alpha,R.anim.enter_alpha);
    }
    
    private String loadSerialNumber()
    {
        // A saved "sn" file longer than 10 bytes is returned as is. Otherwise the serial is
        // requested from the server.
        String scaleDir=AppGlobals.getScaleDir(this);
        File file=new File(scaleDir);
        
        if (!file.exists()) file.mkdirs();
        if (file.exists())
        {
            File sn=new File(file,"sn");
            if (sn.exists()&&sn.length()>10) return FileUtil.readText(sn);
            
            try
            {
            	URL url=new URL("https://piano.example:8443/smartscale/smartscale_win_sn?pl=app");
                URLConnection urlConnection=url.openConnection();
                int length=urlConnection.getContentLength();
                byte[] ssData;
                // Reads the declared content length, or 36 bytes when none is given. readFully
                // fails unless that many bytes arrive.
                if (length>0) ssData=new byte[length];
                else ssData=new byte[36];

                DataInputStream dataInputStream=new DataInputStream(urlConnection.getInputStream());
                try
                {
                    dataInputStream.readFully(ssData);
                }finally
                {
                    dataInputStream.close();
                }

                final String snText=new String(ssData);
                // A reply starting with "err" returns null, so fetchSerialNumber tries again.
                if (snText.startsWith("err")) return null;
                
                runOnUiThread(new Runnable()
                {
                	@Override
                    public void run()
                	{
                        // The last two characters of the reply are dropped. The privacy dialog is
                        // non-cancelable and built on the main thread.
                        PrivacyDialog privacyDialog=new PrivacyDialog(AppMainActivity.this,snText.substring(0,snText.length()-2));
                        privacyDialog.setCancelable(false);
                        privacyDialog.show();
                	}
            	});
                return snText.substring(0,snText.length()-2);
            }catch (Exception e)
            {
            	e.printStackTrace();
            }
        }else System.err.println("create dir fail");

        return null;
    }
    
    private void fetchSerialNumber()
    {    	
        // Loads the version name first, then calls loadSerialNumber repeatedly with no delay until
        // it returns a value. An already known serial skips the loop.
        Thread loadThread=new Thread()
        {
            public void run()
            {
            	appVersion=SettingDevice.loadVersionName(AppMainActivity.this);
        		
                while (serialNumber==null)
                {
                    serialNumber=loadSerialNumber();
                }
            }
        };
        loadThread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main,menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        
        // Only the exit item is handled here; the others go to the superclass.
        if (id==R.id.action_exit)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode,KeyEvent event)
    {
    	if (keyCode==KeyEvent.KEYCODE_BACK)
    	{
        	// Back walks PageNavigator history and sets skipNextPageFinish so the restored page is
        	// not pushed again. With no history, a confirm dialog ends the whole process.
        	if (PageNavigator.canGoBack())
        	{
        		skipNextPageFinish=true;
        		String action=PageNavigator.back();
        		if (action!=null) loadHtml(action);
        		return true;
        	}else
        	{
                AlertDialog.Builder quit=new AlertDialog.Builder(this);
                quit.setTitle("退出");
                quit.setMessage("确定要退出聆音智能钢琴系统吗？");
                quit.setPositiveButton("确定",new DialogInterface.OnClickListener()
                {
                	@Override
                    public void onClick(DialogInterface dialog,int which)
                	{
                        System.exit(0);
                	}
                });
                quit.setNegativeButton("取消",null);
                quit.show();
        	}
            return true;
    	}
    	return false;
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);

    	// setIntent makes getIntent return the latest intent, then the IWXAPI gets a chance to
    	// handle it.
    	setIntent(intent);
    	wxApi.handleIntent(intent,this);
    }

	@Override
	public void onReq(BaseReq req)
	{
		
	}

	@Override
	public void onResp(BaseResp resp)
	{
        int msgId=R.string.errcode_unknown;
		
		// Success, user cancel and auth denied map to their own strings; every other code falls
		// back to the unknown-error string.
		switch (resp.errCode)
		{
		case BaseResp.ErrCode.ERR_OK:
			msgId=R.string.errcode_success;
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			msgId=R.string.errcode_cancel;
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			msgId=R.string.errcode_deny;
			break;
		default:
			msgId=R.string.errcode_unknown;
			break;
		}

		Toast.makeText(this,msgId,Toast.LENGTH_LONG).show();
	}
	
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

    	// Clearing bluetoothThread ends the scan loop at its next check.
    	AndroidBridge.release(this);
    	
        bluetoothAdapter=null;
        bluetoothThread=null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // Runs on every resume: serial fetch, hidden-API flag and poll thread. The polling guard
        // keeps to one poll thread.
        fetchSerialNumber();
        disableHiddenApiWarning();
        
        if (!polling)
        {
        	polling=true;
        	Thread pollThread=new Thread()
	        {
	            @Override
                public void run()
	            {
	                while (polling)
	                {
	                    try
	                    {
							Thread.sleep(500);
						}catch (InterruptedException e)
	                    {
							e.printStackTrace();
						}
	                    pollTick();
	                }
	            }
	        };
	        pollThread.start();
        }
        
        // Reloads only when the current page is the server's app-home servlet page.
        if (webView!=null&&webView.getUrl()!=null&&webView.getUrl().startsWith("https://piano.example:8443/smartscale/AndroidAppHomeServlet")) webView.reload();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // The poll loop sees false on its next 500 ms tick and exits.
        if (polling) polling=false;
    }
    
    // Sets scanDone on any scan-results broadcast. It is registered only while scanRingSsid is
    // scanning.
    private final class ScanReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context,Intent intent)
		{
			scanDone=true;
		}
	}
}
