/*
 * Lists account names as single-text rows, reusing recycled rows through a ViewHolder kept as the
 * view tag; getNameAt lets a caller map a tapped position back to its name.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.ring.R;

import java.util.ArrayList;

public class UserSwitchAdapter extends BaseAdapter {

	private class ViewHolder {
		TextView nameView;
	}

	private Context context;
	private ArrayList<String> items;

	public UserSwitchAdapter(Context context) {
		this.context = context;
	}
	
	public String getNameAt(int pos) {
		// This returns null, instead of throwing, while no list has been set.
		if (items != null) {
			return items.get(pos);
		}
		return null;
	}

	public void setItems(ArrayList<String> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		if (items == null) {
			return 0;
		}
		return items.size();
	}

	@Override
	public Object getItem(int location) {
		return items.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.cssuserinfoswitchselect, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.userinfoswitchselectTextViewName);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 文本设置

		if (items != null && items.size() > position) {
			holder.nameView.setText(items.get(position));
		}
		convertView.setTag(holder);
		return convertView;
	}
}
