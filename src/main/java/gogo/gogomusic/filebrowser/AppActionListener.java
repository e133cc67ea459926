package gogo.gogomusic.filebrowser;

import android.view.View;

/**
 * What AppListAdapter reports from a row: the action button pressed (isEnter false on down,
 * true on up) and a tap on the row.
 */
public interface AppActionListener {
	void onItemClick(View v, Boolean isEnter, int position);

	void setSelectedPosition(int position);
}
