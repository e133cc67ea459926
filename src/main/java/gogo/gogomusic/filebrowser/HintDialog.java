package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

/**
 * Shown while the main menu connects the USB keyboard; hidden when the connection succeeds or
 * fails.
 */
public class HintDialog extends Dialog {

	public HintDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		TextView text = new TextView(activity);
		text.setPadding(24, 24, 24, 24);
		text.setText("正在连接USB键盘，请稍候…");
		setContentView(text);
	}
}
