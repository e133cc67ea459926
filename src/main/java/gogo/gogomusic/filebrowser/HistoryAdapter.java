/*
 * Binds HistoryItem recordings into a list for ActivityHistory and sends each row's taps back to
 * that activity by position. getView reuses cells through a HistoryViewHolder tag, fills in text
 * and a format icon, and picks an upload-status button image from the item's info. It attaches
 * fresh listeners on every bind so that recycled rows act on their current item. setItems replaces
 * the list and the delete-button flag without notifying the view, while the favorite toggle
 * changes the item in place and then redraws.
 */
package gogo.gogomusic.filebrowser;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.pitch.AppConfig;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter {

	private ActivityHistory activity;
	private ArrayList<HistoryItem> items;
	/**
	 * Read during each getView, so a change takes effect only once the rows are bound again.
	 */
	private boolean showDeleteButton;

	public HistoryAdapter(ActivityHistory c) {
		super();
		activity = c;
	}

	public void setItems(ArrayList<HistoryItem> items, boolean showDeleteButton) {
		this.items = items;
		this.showDeleteButton = showDeleteButton;
	}

	public int getCount() {
		if (items != null) {
			return items.size();
		} else {
			return 0;
		}
	}

	/**
	 * Returns null while no list has been set, which matches the zero count.
	 */
	public Object getItem(int position) {
		if (items != null) {
			return items.get(position);
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		HistoryViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			holder = new HistoryViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.csshistorylist2, null);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.historylist2Image);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.historylist2Name);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.historylist2Time);
			holder.sizeText = (TextView) convertView
					.findViewById(R.id.historylist2Size);
			holder.typeText = (TextView) convertView
					.findViewById(R.id.historylist2Type);
			holder.scoreText = (TextView) convertView
					.findViewById(R.id.historylist2Score);
			holder.steButton = (Button) convertView
					.findViewById(R.id.historylist2ButtonSte);
			holder.deleteButton = (Button) convertView
					.findViewById(R.id.historylist2ButtonDelete);
			holder.collectButton = (Button) convertView
					.findViewById(R.id.historylist2ButtonCollect);
			holder.rootLayout = (LinearLayout) convertView
					.findViewById(R.id.historylist2LinearLayout);
			holder.statusText = (TextView) convertView
					.findViewById(R.id.historylist2TextViewSte);
		} else {
			holder = (HistoryViewHolder) convertView.getTag();
		}

		// The final item and position captured here tie every listener below to this row's data,
		// even after the cell is recycled and rebound.
		final HistoryItem item = items.get(position);
		 
		holder.nameText.setText(item.title);
		// The labels mean time, type and size; the size line appends the info name directly after
		// "KB".
		holder.timeText.setText("时间："+item.info.getPath());
		holder.typeText.setText("类型："+item.type);
		holder.sizeText.setText("大小："+item.sizeKb + "KB"
				+ item.info.getName());
		// Left blank in the OEM edition, as in the grid adapter.
		holder.scoreText.setText(AppConfig.oemEdition?"":item.info.getScoreText());
		// Matches substrings in the order PCM, AMR, MID, so a type containing more than one tag
		// gets the first matching icon; other types set no icon here.
		if (item.type.indexOf("PCM")!=-1) {
			holder.icon.setBackgroundResource(R.drawable.history_record2);
		} else if (item.type.indexOf("AMR")!=-1) {
			holder.icon.setBackgroundResource(R.drawable.history_record1);
		} else if (item.type.indexOf("MID")!=-1) {
			holder.icon.setBackgroundResource(R.drawable.history_record3);
		}
		
		
	
		// There are three upload states. With no comment, the label reads "not uploaded". A
		// detailed item shows a read or unread image depending on isFinished, plus the comment
		// time taken from getAlbum. Any other item shows a waiting image with the upload time
		// taken from getComment.
		if (!item.info.hasComment()) {
			holder.steButton.setBackgroundResource(R.drawable.button_history_upload1);
			holder.statusText.setText("未上传");
		} else if (item.info.isDetailed()) {
			if (item.info.isFinished()) {
				holder.steButton.setBackgroundResource(R.drawable.button_history_read1);
			} else {
				holder.steButton.setBackgroundResource(R.drawable.button_history_unread1);
			}
			holder.statusText.setText("评论时间:"+item.info.getAlbum());
		} else {
			holder.steButton.setBackgroundResource(R.drawable.button_history_waiting1);
			holder.statusText.setText("上传时间:"+item.info.getComment());
		}
		// Acts only on ACTION_UP, so the choice follows the state at release, and returns false so
		// the touch is not consumed and the button's normal touch handling still runs.
		holder.steButton.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!item.info.hasComment()) {
						//没有上传，则打开上传窗口
						activity.startUploadRecord(position);
						return false;
					}
					if (item.info.isDetailed()) {
						activity.showRecordDetail(position);
					} else {
						// The toast says the teacher has not yet commented on the uploaded
						// recording.
						activity.showToast("您上传的录音还没有老师评论！ ");
					}
 
				} 
				return false;
			}
			
		});
		// Tapping anywhere on the row layout plays the recording at this position.
		holder.rootLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.playRecord(position);
			}
		});
		// When disabled, the delete button is hidden with GONE so it leaves no gap; its click
		// listener is attached only while it is shown.
		if (showDeleteButton) {
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.deleteButton
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							activity.confirmDeleteItem(position);
						}
					});
		} else {
			holder.deleteButton.setVisibility(View.GONE);
		}
		if (item.favorite) {
			holder.collectButton.setBackgroundResource(R.drawable.button_history_collect3);		
		} else {
			holder.collectButton.setBackgroundResource(R.drawable.button_history_collect1);
		}
		
	 
		holder.collectButton
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The activity is told about the change first, keyed by path. The local
						// flag then flips, and notifyDataSetChanged rebinds the rows so the
						// collect icon matches the new state.
						if (item.favorite) {
							activity.removeFavorite(item.path);
						} else {
							activity.addFavorite(item.path);
						}
						item.favorite = !item.favorite;
						notifyDataSetChanged();
					}
				});
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Caches the child-view lookups for one row layout so recycled rows skip findViewById.
	 */
	private class HistoryViewHolder {
		ImageView icon;
		TextView nameText;
		TextView timeText;
		TextView sizeText;
		TextView typeText;
		TextView statusText;
		TextView scoreText;
		Button steButton;
		Button deleteButton;
		Button collectButton;
		LinearLayout rootLayout;
	}

}
