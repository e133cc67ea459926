/*
 * Shows a one-page notice dialog with a title and an image button whose lower area opens a web
 * page. The constructor casts its context to Activity, so it must be given an Activity.
 * setupContent hides the previous and next buttons, sets the image and title, and wires the touch
 * handler.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.ActivityBrowser;
import gogo.gogomusic.common.AppConfig;

public class UpdateNewsDialog extends Dialog {
	
	private Activity activity;
	private TextView titleView;
	private ImageButton prevButton, nextButton, contextButton;

	public UpdateNewsDialog(Context context) {
		super(context);
		this.activity = (Activity) context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updatenews);
		titleView = (TextView) findViewById(R.id.dialogsettitle);
		prevButton = (ImageButton) findViewById(R.id.updateprev);
		nextButton = (ImageButton) findViewById(R.id.updatenext);
		contextButton = (ImageButton) findViewById(R.id.updatecontext);
		
		setupContent();
	}
	
	public void setupContent(){
		prevButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		contextButton.setBackgroundResource(R.drawable.nodevice);
		titleView.setText("无精准评分纠错外设");
		
		contextButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a press more than 100 pixels below the button's top edge opens the page,
				// because getY is relative to the view.
				if(event.getAction() == MotionEvent.ACTION_DOWN && event.getY() > 100) {
					try{
						// First tries any app that handles ACTION_VIEW. If that throws, for
						// example because no app handles it, the in-app ActivityBrowser is opened
						// after AppConfig is cleared and given the same address under "url".
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example:8443/device/ad1.htm"));
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
					} catch(Exception e) {
						Intent intent = new Intent(activity, ActivityBrowser.class);
						AppConfig.clear();
						AppConfig.put("url", "https://www.vendor.example:8443/device/ad1.htm");
						activity.startActivity(intent);
						activity.overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
					}
				}
				// Returning false lets the button's normal touch handling continue after this
				// handler.
				return false;
			}
		});
	}
}
