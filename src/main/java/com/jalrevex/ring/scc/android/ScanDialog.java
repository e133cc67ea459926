/*
 * Shows a search dialog with no title. OK takes the trimmed input; when network features are on
 * and a serial number is known, it URL-encodes the text and asks the activity to load a search
 * page built from the serial number and text. Both buttons then cancel the dialog.
 */
package com.jalrevex.ring.scc.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.jalrevex.ring.R;
import app.scale.net.FeatureFlags;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ScanDialog extends Dialog {
	

	private EditText searchInput;
	private Button okButton;
	private Button cancelButton;

	/**
	 * The activity is cast to AppMainActivity when a search is sent, so any other activity type
	 * fails at that point.
	 */
	protected ScanDialog(final Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scc_dialogsearch);
        
		// find references to the views
        okButton = (Button) findViewById(R.id.sectionButtonOk);
        cancelButton = (Button) findViewById(R.id.sectionButtonCancel);
        searchInput = (EditText) findViewById(R.id.txtSearch);
        
        okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				String skey=getSearchText();
				// Empty or blank input sends nothing and only closes the dialog.
				if(skey!=null && skey.length()>0 ){
					try {
						if(FeatureFlags.networkEnabled && AppMainActivity.serialNumber!=null ){
							// URL encoding turns spaces into plus signs, so "a b" becomes "a+b";
							// the serial number is appended without encoding.
							skey=URLEncoder.encode(skey,"utf-8");
							final String url="https://www.pianoapp.example:8443/smartscale/AndroidSearchScaleServlet?sn="+AppMainActivity.serialNumber+"&text="+skey;
							((AppMainActivity)activity).loadHtml(url);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				
				cancel();
				
			}
		});
        cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				cancel();
			}
		});

        searchInput.setText("");
        
	}
	public String getSearchText(){
		String text=searchInput.getText().toString();
		if(text==null)
			text="";
		text=text.trim();
		return text;
	}
	

}
