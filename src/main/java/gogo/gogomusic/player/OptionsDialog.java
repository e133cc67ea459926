package gogo.gogomusic.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shown when the stop key of the USB keyboard is pressed during a run: go on, start again or
 * stop.
 */
public class OptionsDialog extends AlertDialog {

	public OptionsDialog(Context context, final PlayManager manager) {
		super(context);
		setTitle("请选择");
		final String[] items = { "继续", "重新开始", "停止" };
		setButton(BUTTON_POSITIVE, items[0], new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				manager.play();
			}
		});
		setButton(BUTTON_NEUTRAL, items[1], new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				manager.restartScore(false);
			}
		});
		setButton(BUTTON_NEGATIVE, items[2], new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				manager.stop(true);
			}
		});
	}
}
