/*
 * Shows a one-image dialog saying no scoring device is attached, reusing the update-news layout
 * with its paging buttons hidden. The constructor binds the views and calls populate, which sets
 * the image, the title and a touch listener. Touching the image below y 100 opens a promotion page
 * in an external browser. If that launch throws, the same page opens in ActivityBrowser through
 * the AppGlobals url entry instead.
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
import gogo.gogomusic.common.AppGlobals;

public class NoDeviceDialog extends Dialog {

	private Activity		activity;
	private ImageButton		prevButton, nextButton, contextButton;
	private TextView		titleText;

	/**
	 * The context must be an Activity, because it is cast and later used to start pages with
	 * transitions.
	 */
	public NoDeviceDialog(Context context) {
		super(context);
		activity = (Activity) context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updatenews);
		titleText = (TextView) this.findViewById(R.id.dialogsettitle);
		prevButton = (ImageButton) this.findViewById(R.id.updateprev);
		nextButton = (ImageButton) this.findViewById(R.id.updatenext);
		contextButton = (ImageButton) this.findViewById(R.id.updatecontext);
		populate();
	}

	public void populate() {
		prevButton.setVisibility(View.GONE);
		nextButton.setVisibility(View.GONE);
		contextButton.setBackgroundResource(R.drawable.nodevice);
		titleText.setText("无精准评分纠错外设");
		contextButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a press in the lower part of the image, more than 100 pixels from its top,
				// opens the page.
				if (event.getAction() == MotionEvent.ACTION_DOWN
						&& event.getY() > 100) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://app.example:8080/promo/ad1.htm"));
						NoDeviceDialog.this.activity.startActivity(intent);
						NoDeviceDialog.this.activity.overridePendingTransition(R.anim.out_alpha,
								R.anim.enter_alpha);
					}
					catch (Exception e) {
						// 没有可用的浏览器时使用内置浏览页
						Intent browser = new Intent(activity,
								ActivityBrowser.class);
						AppGlobals.clearUrls();
						AppGlobals.putUrl("url",
								"http://app.example:8080/promo/ad1.htm");
						activity.startActivity(browser);
						activity.overridePendingTransition(R.anim.out_alpha,
								R.anim.enter_alpha);
					}
				}
				// Returning false leaves the event unconsumed.
				return false;
			}
		});
	}
}
