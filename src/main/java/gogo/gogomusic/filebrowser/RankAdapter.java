/*
 * Binds TrackItem entries to rows that show an icon, a name, a composer, a difficulty level and a
 * date, reusing recycled rows through a ViewHolder kept as the view tag. The item's position field
 * picks the icon, and the value 2 marks a directory row that shows only its name.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrevex.ring.R;

import java.util.ArrayList;

public class RankAdapter extends BaseAdapter {

	private class ViewHolder {
		ImageView icon;
		TextView nameView, authorView, rankView, dateView;
	}

	private ArrayList<TrackItem> items;
	private Context context;

	public RankAdapter(Context context) {
		this.context = context;
	}

	public void setItems(ArrayList<TrackItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// setItems may not have been called yet; a null list counts as zero rows.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if ((convertView == null) || (convertView.getTag() == null)) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.cssnextlist, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.cssnextlistImage);
			holder.nameView = (TextView) convertView.findViewById(R.id.cssnextlistName);
			holder.authorView = (TextView) convertView.findViewById(R.id.cssnextlistAuthor);
			holder.rankView = (TextView) convertView.findViewById(R.id.cssnextlistRank);
			holder.dateView = (TextView) convertView.findViewById(R.id.cssnextlistDate);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		TrackItem trackItem = items.get(position);
		// The name column shows path, and the other labels read composer, difficulty and date; for
		// example, progress 3 gives "难度: 3 级".
		holder.nameView.setText(trackItem.path);
		holder.authorView.setText("作曲: " + trackItem.artist);
		holder.rankView.setText("难度: " + trackItem.progress + " 级");
		holder.dateView.setText("日期: " + trackItem.album);
		// All texts are filled before this branch, so a row reused from a directory row gets its
		// details back; the value 2 then blanks them again and leaves only the name.
		if (trackItem.position == 1) {
			holder.icon.setBackgroundResource(R.drawable.sviewss2);
		} else if (trackItem.position == 0) {
			holder.icon.setBackgroundResource(R.drawable.sviewss);
		} else if (trackItem.position == 2) {
			// 目录项只显示名称
			holder.icon.setBackgroundResource(R.drawable.sbuttonfolder);
			holder.authorView.setText("");
			holder.rankView.setText("");
			holder.dateView.setText("");
		}
		convertView.setTag(holder);
		return convertView;
	}
}
