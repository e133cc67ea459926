/*
 * Binds a list of TrackItem entries to grid cells inflated from the cssnextgrid2 layout. The
 * caller hands in the list with setItems, and the view then pulls cells through getCount and
 * getView. Only the reference is kept, so later changes to that list appear once the view redraws.
 * Each cell shows the item's path as its label and an icon chosen by the item's position field.
 * When started is set, it also shows a table with score, open count and status text.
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

public class FolderGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<TrackItem> items;

	public FolderGridAdapter(Context context) {
		this.context = context;
	}

	public void setItems(ArrayList<TrackItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list, as before setItems is first called, counts as zero cells, so the view draws
		// nothing.
		return items==null?0:items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int id) {
		// The id is the position itself, so an id follows a slot in the list, not a particular
		// item.
		return id;
	}

	@Override
	public View getView(final int position,  
			View convertView, 
			ViewGroup parent) { 
		FolderViewHolder viewHolder;
		// A recycled view is reused only if it carries a holder tag. Otherwise a fresh cell is
		// inflated and its child views are looked up once and cached in the holder, so later binds
		// skip findViewById.
		if (convertView != null && convertView.getTag() != null) {
			viewHolder = (FolderViewHolder) convertView.getTag();
		} else {
			viewHolder = new FolderViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(
					R.layout.cssnextgrid2, null);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.cssnextGrid2Name);
			viewHolder.iconView = (ImageView) convertView.findViewById(R.id.cssnextGrid2Image);
			viewHolder.showMoreLayout= (TableLayout) convertView.findViewById(R.id.cssnextgrid2TableLayoutShowMore);
			viewHolder.highestScoreText= (TextView) convertView.findViewById(R.id.cssnextGrid2TextViewHighestScore);
			viewHolder.openCountText= (TextView) convertView.findViewById(R.id.cssnextGrid2TextViewOpenCount);
			viewHolder.lastOpenText= (TextView) convertView.findViewById(R.id.cssnextGrid2TextViewLastOpenTime);
		}

		// For a position past the end of the list nothing is bound, and the cell keeps whatever a
		// recycled view last showed.
		if (position < items.size()) {
			TrackItem item=items.get(position);
			viewHolder.nameText.setText(item.path);
			
			// icon by item kind
			switch(item.position){
				// Values outside 0 to 7 set no background, so a recycled cell keeps its previous
				// icon.
				case 0:
					viewHolder.iconView.setBackgroundResource(R.drawable.viewss);
					break;
				case 1:
					viewHolder.iconView.setBackgroundResource(R.drawable.viewss2);
					break;
				case 2:
					viewHolder.iconView.setBackgroundResource(R.drawable.buttonfolder);
					break;
				case 3:
					viewHolder.iconView.setBackgroundResource(R.drawable.stylefolderlocal);
					break;
				case 4:
					viewHolder.iconView.setBackgroundResource(R.drawable.stylefoldernet);
					break;
				case 5:
					viewHolder.iconView.setBackgroundResource(R.drawable.stylefoldersdcard);
					break;
				case 6:
					viewHolder.iconView.setBackgroundResource(R.drawable.stylefolderuser);
					break;
				case 7:
					viewHolder.iconView.setBackgroundResource(R.drawable.stylefolderadd);
					break;
			}
			
			// When started is false the extra table is set to GONE so it takes no space; its three
			// text views are left unchanged.
			if(item.started){
				viewHolder.showMoreLayout.setVisibility(View.VISIBLE);
				// In the OEM edition the score line is blank; otherwise bitrate is shown as the
				// best score, e.g. a bitrate of 85 gives 最高得 85 分.
				viewHolder.highestScoreText.setText(AppConfig.oemEdition?"":"最高得 "+item.bitrate+" 分");
				viewHolder.openCountText.setText("浏览 "+item.total+" 次");
				viewHolder.lastOpenText.setText(item.status);
			}else{
				viewHolder.showMoreLayout.setVisibility(View.GONE);
			}
		}

		// Tagging on every bind keeps the holder attached, so the next recycle of this view takes
		// the fast path.
		convertView.setTag(viewHolder);
		return convertView;
	}

	private class FolderViewHolder {
		TextView nameText;
		ImageView iconView;
		TableLayout showMoreLayout;
		TextView highestScoreText;
		TextView openCountText;
		TextView lastOpenText;
		
	}
}
