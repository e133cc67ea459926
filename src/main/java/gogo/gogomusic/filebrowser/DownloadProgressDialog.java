package gogo.gogomusic.filebrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.TextView;

/**
 * Waiting dialog with one line of progress text; cancelling it (Back) tells the listener.
 */
public class DownloadProgressDialog extends Dialog {
	public TextView progressText;

	public DownloadProgressDialog(Context context, DialogInterface.OnCancelListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressText = new TextView(context);
		progressText.setPadding(24, 24, 24, 24);
		progressText.setText("…");
		setContentView(progressText);
		setCanceledOnTouchOutside(false);
		setOnCancelListener(listener);
	}
}
