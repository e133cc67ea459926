/*
 * Runs a registration screen where the user enters a six-character number. Pressing OK sends it,
 * with the app's version name and the SmartEncrypt device key, to a server address from string
 * resources, on a background thread. The server's first string is the activation code; unless it
 * is "error", a second string is stored through SmartEncrypt.setAppKey. A 32-character code is
 * then checked by SmartEncrypt.activate, and each outcome is shown by showResultDialog. The other
 * buttons open Wi-Fi settings or finish the activity.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.SmartEncrypt;

import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;

public class ActivityRegist extends Activity {

	
	private EditText number;
	private Button okButton;
	private Button cancelButton;
	private Button setNetButton;
	private TextView stateText;
	
	private SmartEncrypt encrypt;
	
	/**
	 * One listener serves all three buttons and tells them apart by identity, so onCreate must
	 * assign the button fields before any click; any other view, meaning cancel, finishes the
	 * activity.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		@SuppressWarnings("static-access")
		public void onClick(View v) {
			if(v == okButton) {
				// Disabling OK first stops repeated taps from starting several registration
				// threads; it is re-enabled here only when validation fails.
				okButton.setEnabled(false);
				final String inputNumberString = number.getText().toString();
				// For example, "12345" has length 5, so the input error is shown and the server is
				// never contacted.
				if(inputNumberString == null || inputNumberString.length() != 6) {
					showResultDialog(R.string.string_regist_input_not_null, false);
					okButton.setEnabled(true);
					return;
				}
				
				stateText.setText(R.string.string_regist_waiting);
				Thread thread = new Thread() {
					@Override
					public void run() {
						String codeString = null;
						encrypt = new SmartEncrypt(ActivityRegist.this);
						String appVersion = "";
						// If the package lookup fails, appVersion stays empty and the request is
						// still sent.
						try {
							PackageManager pm = getPackageManager();
							PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
							appVersion = pi.versionName;
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						String devKey = encrypt.getDeviceKey();
						boolean isOk = true;
						try {
							String url_str = getString(R.string.string_regist_server_addr) + inputNumberString + 
								"&appid=" + appVersion + "&devid=" + devKey + "&version=2.2";
							URL url = new URL(url_str);
							URLConnection conn = url.openConnection();
	
							conn.setAllowUserInteraction( true ); 
							DataInputStream in = new DataInputStream (conn.getInputStream());
	
							// readUTF expects each string as a length-prefixed modified UTF-8
							// value, as DataOutputStream.writeUTF writes it.
							codeString = in.readUTF();
							if(!"error".equals(codeString)) {
								// 保存appkey
								SmartEncrypt.setAppKey(in.readUTF());
							}
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
							isOk = false;
						}
						
						if(!isOk) {
							showResultDialog(R.string.string_regist_connect_error, false);
							return;
						}
						
						// Any other reply, including "error", falls through to the failure dialog,
						// which, like the success dialog, closes the activity once OK is tapped.
						if(codeString != null && codeString.length() == 32) {
							if(encrypt.activate(1, codeString, Integer.parseInt(inputNumberString))) {
								showResultDialog(R.string.string_regist_regist_success, true);
								return;
							}
						}
						showResultDialog(R.string.string_regist_regist_failure, true);
					}
				};
				thread.start();
				
			} else if(v == setNetButton) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			} else {
				ActivityRegist.this.finish();
			}
		}
	};
	
	/**
	 * isFinish decides whether tapping the dialog's OK also finishes the activity.
	 */
	private void showResultDialog(final int resultId, final boolean isFinish)
	{
		// 也会在注册线程中调用，对话框须在主线程创建
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityRegist.this);
				dialog.setTitle(R.string.string_main_tip);
				dialog.setMessage(resultId);
				dialog.setPositiveButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						if(isFinish)
							finish();
					}
				});
				dialog.show();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activityregist);
		
		number = (EditText) findViewById(R.id.registEditText);
		okButton = (Button) findViewById(R.id.registButtonOk);
		cancelButton = (Button) findViewById(R.id.registButtonCancel);
		stateText = (TextView) findViewById(R.id.registTextView);
		setNetButton = (Button) findViewById(R.id.registButtonSet);
		
		
		okButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);
		setNetButton.setOnClickListener(clickListener);
	}
}
