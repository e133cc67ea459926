/*
 * Feeds the app box grid: setItems turns each AppInfo into a map of package name, icon and
 * labelled version, and getView binds those maps to recycled grid cells through a ViewHolder kept
 * as each view's tag.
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

public class AppBoxAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Map<String, Object>> items;
	private int count = 0;

	public AppBoxAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Replaces the whole list on each call; null or empty input leaves an empty list and a count
	 * of 0.
	 */
	public void setItems(ArrayList<AppInfo> apps) {
		items = new ArrayList<Map<String, Object>>();
		if(apps != null && apps.size() > 0) {
			for(int i = 0; i < apps.size(); i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("name", apps.get(i).packageName);
				item.put("icon", apps.get(i).icon);
				item.put("version", "版本: " + apps.get(i).versionName);
				items.add(item);
			}
		}
		// Count is cached here, so getCount reports 0 before the first setItems, while items is
		// still null.
		count = items.size();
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
	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView nameView, versionView;
		ImageView iconView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a holder tag is inflated afresh, since the holder is what caches
		// its three child views.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cssappboxgrid, null);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.cssappboxgridName);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.cssappboxgridImage);
			holder.versionView = (TextView) convertView
					.findViewById(R.id.cssappboxgridVersion);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Map<String, Object> item = items.get(position);
		holder.nameView.setText((String)item.get("name"));
		holder.iconView.setImageDrawable((Drawable)item.get("icon"));
		holder.versionView.setText((String)item.get("version"));
		// Tag is set after binding, so a newly inflated view carries its holder the next time it
		// is recycled.
		convertView.setTag(holder);
		return convertView;
	}

}
