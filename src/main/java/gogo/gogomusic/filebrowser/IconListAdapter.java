/*
 * Converts ActivitySpectrum.FolderItem entries into name and icon maps and binds them to cells
 * inflated from cssnextgrid1. setItems rebuilds the map list and caches its size in count, which
 * getCount returns. getView reads the maps back and falls back to a default drawable when an entry
 * has no icon.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.ring.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class IconListAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Map<String, Object>> items;
	/**
	 * Cached row count; it stays 0 until setItems is first called.
	 */
	private int count = 0;

	public IconListAdapter(Context context) {
		this.context = context;
	}

	public void setItems(ArrayList<ActivitySpectrum.FolderItem> items) {
		// A fresh list is built on each call, so a null or empty input leaves zero items rather
		// than the previous ones. The caller's list is read once and not kept.
		this.items = new ArrayList<Map<String, Object>>();
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", items.get(i).folderName);
				map.put("icon", items.get(i).icon);
				this.items.add(map);
			}
		}
		// count must be refreshed together with the list, because getCount returns it instead of
		// asking the list.
		count = this.items.size();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position,  
			View convertView, 
			ViewGroup parent) { 
		IconViewHolder viewHolder;
		// Reuses the cached name and image views when the recycled view carries a holder;
		// otherwise inflates a new cell.
		if (convertView != null && convertView.getTag() != null) {
			viewHolder = (IconViewHolder) convertView.getTag();
		} else {
			viewHolder = new IconViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.cssnextgrid1, null);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.cssnextgrid1Name);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.cssnextgrid1Image);
		}

		Map<String, Object> map = items.get(position);
		viewHolder.nameText.setText((String) map.get("name"));
		// A null icon falls back to the buttonmusicbook resource. Since both branches set an
		// image, a recycled cell never shows a stale one.
		if (map.get("icon") != null)
			viewHolder.iconView.setImageDrawable((Drawable) map.get("icon"));
		else
			viewHolder.iconView
					.setImageResource(R.drawable.buttonmusicbook);// default icon

		convertView.setTag(viewHolder);
		return convertView;
	}

	private class IconViewHolder {
		TextView nameText;
		ImageView iconView;
	}
}
