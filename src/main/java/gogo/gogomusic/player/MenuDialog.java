/*
 * Builds a five-item list inside an AlertDialog. Each tap first hides the dialog, then calls one
 * method on the play form chosen by the item's position. The cancel button has no listener of its
 * own, so it only closes the dialog.
 */
package gogo.gogomusic.player;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The player's operation menu: the settings panel, the static or scrolling view, looping on or
 * off, and leaving the score.
 */
public class MenuDialog extends AlertDialog {

	public MenuDialog(final ActivityPlayForm playForm) {
		super(playForm);
		final String[] items = { "设置", "静态谱", "动态谱", "循环练习", "退出" };
		final ListView list = new ListView(playForm);
		list.setAdapter(new ArrayAdapter<String>(playForm,
				android.R.layout.simple_list_item_1, items));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Hide comes before the action, so the menu is already out of the way when a panel
				// or the score view opens.
				hide();
				switch (position) {
				case 0:
					playForm.setupDialogSet();
					break;
				case 1:
					playForm.startStaticScore();
					break;
				case 2:
					playForm.startFullPlay();
					break;
				case 3:
					// The argument is true whenever scoreMode is anything other than 2.
					playForm.applyLoopSetting(playForm.player.settings.scoreMode != 2);
					break;
				// Position 4, "退出", lands here, as would any other position.
				default:
					playForm.exitPlayer();
					break;
				}
			}
		});
		setView(list);
		setButton(BUTTON_NEGATIVE, playForm.getString(com.jalrevex.ring.R.string.string_main_cancel),
				(DialogInterface.OnClickListener) null);
	}
}
