/*
 * Feeds a GridView with FileEntry2 rows. setItems swaps in the list, and the count and item
 * lookups read it. getView inflates or reuses a cell, caches its child views in a GridViewHolder
 * kept as the view's tag, then fills in the name, a type-specific icon and an optional statistics
 * table. setItems does not notify observers, so callers that change the data must refresh the grid
 * themselves.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.pitch.AppConfig;

import java.util.ArrayList;

/**
 * Adapter that shows file entries in a GridView.
 */

public class FileGridAdapter extends BaseAdapter {

	/**
	 * Backing list, held by reference; it is null until setItems is called, and getCount then
	 * reports zero rows.
	 */
	private ArrayList<FileEntry2> items;
	private Context context;

	public FileGridAdapter(Context c) {
		super();
		context = c;
	}

	public void setItems(ArrayList<FileEntry2> items) {
		this.items = items;
	}

	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GridViewHolder holder;
		// A view without a holder tag is treated as new and inflated fresh, so the findViewById
		// lookups run once per inflated cell; later binds reuse the holder stored at the end of
		// getView.
		if (convertView == null || convertView.getTag() == null) {
			holder = new GridViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cssnextgrid2, null);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.cssnextGrid2Name);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.cssnextGrid2Image);
			holder.moreTable = (TableLayout) convertView
					.findViewById(R.id.cssnextgrid2TableLayoutShowMore);
			holder.highestScoreText = (TextView) convertView
					.findViewById(R.id.cssnextGrid2TextViewHighestScore);
			holder.openCountText = (TextView) convertView
					.findViewById(R.id.cssnextGrid2TextViewOpenCount);
			holder.lastOpenTimeText = (TextView) convertView
					.findViewById(R.id.cssnextGrid2TextViewLastOpenTime);
		} else {
			holder = (GridViewHolder) convertView.getTag();
		}
		// Covers a position past the end of the list, for example after the list shrank since the
		// grid asked for the count; the cell is then returned without being rebound.
		if (position < items.size()) {
			final FileEntry2 item = items.get(position);
			holder.nameText.setText(item.name);
			// Each numeric type code from 0 to 7 selects its own background; any other code sets
			// no background here.
			if (item.type == 1) {
				holder.icon.setBackgroundResource(R.drawable.viewss2);
			} else if (item.type == 0) {
				holder.icon.setBackgroundResource(R.drawable.viewss);
			} else if (item.type == 2) {
				holder.icon.setBackgroundResource(R.drawable.buttonfolder);
			} else if (item.type == 3) {
				holder.icon.setBackgroundResource(R.drawable.stylefolderlocal);
			} else if (item.type == 4) {
				holder.icon.setBackgroundResource(R.drawable.stylefoldernet);
			} else if (item.type == 5) {
				holder.icon.setBackgroundResource(R.drawable.stylefoldersdcard);
			} else if (item.type == 7) {
				holder.icon.setBackgroundResource(R.drawable.stylefolderadd);
			} else if (item.type == 6) {
				holder.icon.setBackgroundResource(R.drawable.stylefolderuser);
			}
			// showMore toggles the statistics table; GONE rather than INVISIBLE means the cell
			// reserves no space for it when hidden.
			if (item.showMore) {
				holder.moreTable.setVisibility(View.VISIBLE);
				// The text reads "highest score N points"; the OEM edition blanks it but still
				// shows the open count ("viewed N times") and the last open time.
				holder.highestScoreText
						.setText(AppConfig.oemEdition?"":"最高得 " + item.highestScore + " 分");
				holder.openCountText.setText("浏览 " + item.openCount + " 次");
				holder.lastOpenTimeText.setText(item.lastOpenTime);
			} else {
				holder.moreTable.setVisibility(View.GONE);
			}
		}

		// Tagging after every bind, not only after inflation, keeps the holder attached to
		// whichever view is returned to the grid.
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Caches the child-view lookups so recycled cells skip findViewById.
	 */
	private class GridViewHolder {
		TextView nameText;
		ImageView icon;
		TableLayout moreTable;
		TextView highestScoreText;
		TextView openCountText;
		TextView lastOpenTimeText;
	}

}
