/*
 * Adapts the dialog's list of TrackItem entries to rows that hold a text view and an add button,
 * reusing recycled rows through a ViewHolder stored as the view tag. Releasing the add button
 * calls the dialog's selectItem, and releasing a touch on the row body calls enterFolder, both
 * with the row's position.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import java.util.ArrayList;

public class AddItemAdapter extends BaseAdapter {
	private class ViewHolder {
		RelativeLayout container;
		TextView nameView;
		Button addButton;
	}

	// 内部的对话框
	private AddDirectoryDialog dialog;
	
	// 对话框中显示的文件列表
	private ArrayList<TrackItem> items;
	
	// Context
	private Context context;
	
	public AddItemAdapter(Context context, AddDirectoryDialog dialog) {
		this.context = context;
		this.dialog = dialog;
	}

	/**
	 * 获得当前显示的列表中的项目
	 */
	public ArrayList<TrackItem> getItems() {
		return items;
	}

	/**
	 * 重新设置对话框中显示的列表
	 */
	public void setItems(ArrayList<TrackItem> items) {
		// This only swaps the reference; the caller must call notifyDataSetChanged afterwards for
		// the list to redraw.
		this.items = items;
	}

	@Override
	public int getCount() {
		// Before the first setItems the list is null, and the adapter reports zero rows.
		if (this.items != null) {
			return items.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int location) {
		if (this.items != null) {
			return items.get(location);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view without a tag was not built here, so it is inflated afresh instead of
		// cast.
		if ((convertView == null) || (convertView.getTag() == null)) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.local_add_adapter, null);
			holder.container = (RelativeLayout) convertView.findViewById(R.id.mainAddAdapterRelativeLayout);
			holder.nameView = (TextView) convertView.findViewById(R.id.mainAddAdapterTextViewName);
			holder.addButton = (Button) convertView.findViewById(R.id.mainAddAdapterButtonAdd);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// 重新设置列表项的文本
		final TrackItem item = items.get(position);
		holder.nameView.setText(item.path);

		// 为按钮注册监听事件
		holder.addButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Down and up swap the pressed and normal backgrounds; returning false leaves the
				// button's own touch handling in place.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.local_open_add2);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.local_open_add);
					dialog.selectItem(position);
					break;
				}
				return false;
			}
		});
		
		// 点击列表项进入该目录
		holder.container.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					dialog.enterFolder(position);
					break;
				}
				return false;
			}
		});

		convertView.setTag(holder);
		return convertView;
	}
}
