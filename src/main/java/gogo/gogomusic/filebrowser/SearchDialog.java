/*
 * Collects a search keyword in a title-less dialog, either typed or filled in from a voice search
 * activity, and reports whether exact matching was chosen. The confirm listener comes from the
 * caller, which then reads getKeyword and isExactMatch. Voice search starts ActivityVoiceSearch,
 * and a timer checks the static voiceDone flag every 200 ms. Once the flag is set, a Handler
 * copies the static searchText into the input on the thread that created the dialog. onStop
 * cancels any pending check.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.SettingDevice;

import java.util.Timer;
import java.util.TimerTask;

public class SearchDialog extends Dialog {

	/**
	 * Static fields: this class reads searchText and only ever sets voiceDone to false, and the
	 * timer waits for voiceDone to become true.
	 */
	public static String searchText = "";
	public static boolean voiceDone = false;
	/**
	 * Starts false. For non-media searches it is forced to true and the radio group is hidden.
	 */
	private boolean exact=false;
	private Activity activity;
	private RadioGroup modeGroup;
	private EditText searchInput;
	private Button okButton;
	private Button cancelButton;
	private Button voiceButton;
	private Timer timer;

	
	protected SearchDialog(Activity context,View.OnClickListener comfirmButtonListener,boolean isMedia){
		super(context);
		activity=context;
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialogsearch);
		
		okButton=(Button)this.findViewById(R.id.searchButtonOk);
		cancelButton=(Button)this.findViewById(R.id.searchButtonCancel);
		voiceButton=(Button)this.findViewById(R.id.searchButtonVoiceSearch);
		modeGroup=(RadioGroup)this.findViewById(R.id.dialogsearchRadioGroup);
		searchInput=(EditText)this.findViewById(R.id.searchEditText);

		okButton.setOnClickListener(comfirmButtonListener);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				cancel();
			}
		});
		
		if(isMedia){
			modeGroup.setVisibility(View.VISIBLE);
			modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// the group holds two options, so each change flips the mode
					exact=!exact;
				}
			});
		}else{
			exact=true;
			// INVISIBLE hides the group but keeps its space in the layout.
			modeGroup.setVisibility(View.INVISIBLE);
		}
		searchInput.setText("");
		
		voiceButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Without a network, offers the Wi-Fi settings screen instead of starting voice
				// search.
				if(SettingDevice.isNetworkAvailable(activity)){
					startVoiceSearch();
				}else{
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setTitle(R.string.string_main_tip);
					dialog.setMessage(R.string.string_main_not_connect_net);
					dialog.setPositiveButton(R.string.string_main_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent wifiSettingsIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
							activity.startActivity(wifiSettingsIntent);
						}
					});
					dialog.setNegativeButton(R.string.string_main_cancel, null);
					dialog.show();
				}
			}
		});
	}
	
	private void startVoiceSearch(){
		Intent intent = new Intent(activity, ActivityVoiceSearch.class);
		activity.startActivity(intent);

		// Cancels a check left running from an earlier voice search, so only one timer runs at a
		// time.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		// Reset before scheduling, so a true value left from an earlier search does not fire at
		// once.
		voiceDone = false;
		
		// poll until the voice search has delivered its text, then show it
		timer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer's thread, so the input is updated through refreshHandler
					// rather than directly here.
					if (voiceDone) {
						refreshHandler.sendEmptyMessage(0);
						if (timer != null) {
							timer.cancel();
						}
						timer = null;
					}
				}
			}, 100, 200);	
	}
	
	/**
	 * Created on the dialog's thread, so handleMessage runs there and may touch the EditText.
	 */
	private Handler refreshHandler=new Handler(){
		public void handleMessage(Message msg) {
			searchInput.setText(searchText);
		}
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// stop polling once the dialog is dismissed
		Timer t = timer;
		if (t != null) {
			t.cancel();
			timer = null;
		}
	}
	
	public boolean isExactMatch(){
		return exact;
	}
	
	public String getKeyword(){
		// Trimmed, so input made only of spaces gives an empty keyword.
		String kw=searchInput.getText().toString();
		if(kw==null) kw="";
		return kw.trim();
	}

	
	
}
