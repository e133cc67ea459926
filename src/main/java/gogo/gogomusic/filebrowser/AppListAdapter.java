/*
 * Supplies rows describing AppInfo entries to a list view, one row per element of the list given
 * to setItems. getView recycles rows through a ViewHolder stored as the view tag. It fills each
 * row's text and icon, enlarges the row at selectedPosition, and picks the action button image
 * from a status number. Touches on the button and clicks on the row are forwarded to the
 * AppActionListener together with the row position.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<? extends AppInfo> apps;
	/**
	 * Compared against each position in getView; the adapter never changes it itself, so a new
	 * value shows only after the list redraws.
	 */
	public int selectedPosition = -1; // -1 表示当前未选择
	private AppActionListener listener;
	
	public AppListAdapter(AppActionListener listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	/**
	 * Only swaps the reference; rows change after notifyDataSetChanged is called. A null list
	 * makes getCount report 0.
	 */
	public void setItems(ArrayList<? extends AppInfo> apps) {
		this.apps = apps;
	}

	@Override
	public int getCount() {
		if (apps == null)
			return 0;
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs do not stay tied to an item across setItems
		// calls.
		return position;
	}

	private class ViewHolder {
		TextView nameView, versionView, updateView, sizeView;
		ImageView iconView;
		ImageView actionView;
		LinearLayout container;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a holder tag is treated like having no view, and a fresh row is
		// inflated.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.cssappboxlist, null);
			holder.container = (LinearLayout) convertView.findViewById(R.id.appboxLinearLayout);
			holder.nameView = (TextView) convertView.findViewById(R.id.cssappboxlistName);
			holder.iconView = (ImageView) convertView.findViewById(R.id.cssappboxlistImage);
			holder.versionView = (TextView) convertView.findViewById(R.id.cssappboxlistVersion);
			holder.actionView = (ImageView) convertView.findViewById(R.id.cssappboxlistButton);
			holder.updateView = (TextView) convertView.findViewById(R.id.cssappboxlistTextViewUpdate);
			holder.sizeView = (TextView) convertView.findViewById(R.id.cssappboxlistSize);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AppInfo app = apps.get(position);
		// The row title shows app.packageName.
		holder.nameView.setText(app.packageName);
		if(app.icon == null)
			holder.iconView.setBackgroundResource(R.drawable.defaultappbox);
		else {
			holder.iconView.setBackgroundDrawable(app.icon);
		}
		
		LinearLayout.LayoutParams lp = null;
		// The selected row is 220 pixels high and every other row is 128. LayoutParams sizes are
		// raw pixels.
		if (position == selectedPosition)
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					220);
		else
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					128);
		holder.container.setLayoutParams(lp);

		holder.versionView.setText("版本: " + app.versionName);

		// app.size is read as a status code. The values 2, 1 and 0 each pick a button image, and
		// -1 picks another image and disables the button. setEnabled(true) runs first because a
		// recycled row may still be disabled from an earlier -1.
		int stat = app.size;
		holder.actionView.setEnabled(true);
		if (stat == 2)
			holder.actionView.setImageResource(R.drawable.buttonlauch1);
		else if (stat == 1)
			holder.actionView.setImageResource(R.drawable.buttonupdate1);
		else if (stat == 0) 
			holder.actionView.setImageResource(R.drawable.buttondownload1);
		else if (stat == -1) {
			holder.actionView.setImageResource(R.drawable.buttonlauch2);
			holder.actionView.setEnabled(false);
		}

		// app.category is shown as the size, with a KB suffix.
		holder.sizeView.setText("大小: " + app.category + "KB");
		
		holder.updateView.setText(app.description);
		
		// A new listener is set on each bind so that it captures this row's position. ACTION_DOWN
		// reports false and ACTION_UP reports true. Returning false lets the button run its own
		// touch handling as well.
		holder.actionView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					listener.onItemClick(v, false, position);
					break;
				case MotionEvent.ACTION_UP:
					listener.onItemClick(v, true, position);
					break;
				}
				return false;
			}
		});
		
		// A row click only reports the position through setSelectedPosition; the enlarged height
		// appears on the next getView.
		holder.container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.setSelectedPosition(position);
			}
		});
		
		// The tag is set on every call, so a freshly inflated row can be reused by the next
		// getView.
		convertView.setTag(holder);
		return convertView;
	}
}
