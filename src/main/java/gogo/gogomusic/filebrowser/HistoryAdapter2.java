/*
 * Renders FavoriteStore records as rows of a history list owned by an ActivityHistory, and routes
 * each row's actions back to that activity by position. setData supplies the records and whether
 * delete buttons show. getView fills the name, time, type, size and score text, picks an icon from
 * the type string, and sets the read button's image from the record's upload and review state.
 * Releasing the read button uploads the record, shows its review or shows a message, and tapping
 * the row opens the record. The collect button flips the favorite flag on the record object
 * itself, tells the activity, and redraws the list.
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

import gogo.gogomusic.playback.AppConfig;

import java.util.ArrayList;

public class HistoryAdapter2 extends BaseAdapter {

	private ActivityHistory activity;
	private ArrayList<FavoriteStore> records;
	private boolean showDelete;

	public HistoryAdapter2(ActivityHistory activity) {
		this.activity = activity;
	}

	/**
	 * The list is stored by reference, not copied, together with the flag that getView reads on
	 * every bind; later edits to the list show on the next redraw.
	 */
	public void setData(ArrayList<FavoriteStore> records, boolean showDelete) {
		this.records = records;
		this.showDelete = showDelete;
	}

	@Override
	public int getCount() {
		// Zero rows while no data has been set.
		if (records != null)
			return records.size();
		else
			return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null rather than throwing when no data has been set.
		if (records != null)
			return records.get(position);
		else
			return null;

	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position,
			View convertView,
			ViewGroup parent) { 
		HistoryViewHolder viewHolder;
		// A recycled view is reused only if it carries a holder tag; otherwise the row is inflated
		// and all eleven child views are looked up once and cached.
		if (convertView != null && convertView.getTag() != null) {
			viewHolder = (HistoryViewHolder) convertView.getTag();
		} else {
			viewHolder = new HistoryViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.csshistorylist2, null);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.historylist2Image);
			viewHolder.nameText = (TextView) convertView.findViewById(R.id.historylist2Name);
			viewHolder.timeText = (TextView) convertView.findViewById(R.id.historylist2Time);
			viewHolder.sizeText = (TextView) convertView.findViewById(R.id.historylist2Size);
			viewHolder.typeText = (TextView) convertView.findViewById(R.id.historylist2Type);
			viewHolder.scoreText = (TextView) convertView.findViewById(R.id.historylist2Score);
			viewHolder.readButton = (Button) convertView.findViewById(R.id.historylist2ButtonSte);
			viewHolder.deleteButton = (Button) convertView.findViewById(R.id.historylist2ButtonDelete);
			viewHolder.collectButton = (Button) convertView.findViewById(R.id.historylist2ButtonCollect);
			viewHolder.rowLayout = (LinearLayout) convertView.findViewById(R.id.historylist2LinearLayout);
			viewHolder.reviewText=(TextView) convertView.findViewById(R.id.historylist2TextViewSte);
		}
		
		
		// Final because the listeners created below capture it. Each bind creates new listeners
		// bound to this record and position, replacing those left from the view's previous row.
		final FavoriteStore record = records.get(position);

		viewHolder.nameText.setText(record.name);
		viewHolder.timeText.setText("时间：" + record.info.getRecordTime());
		viewHolder.typeText.setText("类型：" + record.title);
		viewHolder.sizeText.setText("大小：" + record.timestamp + "KB" + record.info.getSizeSuffix());
		// Score text is blank in the OEM build.
		viewHolder.scoreText.setText(AppConfig.isOem?"":record.info.getScoreText());
		
		// Substrings are tested in the order PCM, AMR, MID, so a title containing both PCM and AMR
		// gets the PCM icon. A title with none of them keeps the recycled view's previous icon.
		if (record.title.indexOf("PCM") != -1) {
			viewHolder.icon.setBackgroundResource(R.drawable.history_record2);
		} else if (record.title.indexOf("AMR") != -1) {
			viewHolder.icon.setBackgroundResource(R.drawable.history_record1);
		} else if (record.title.indexOf("MID") != -1) {
			viewHolder.icon.setBackgroundResource(R.drawable.history_record3);
		}

		// upload and review state of the recording
		if (!record.info.isUploaded()) {
			// Not uploaded: the button offers upload and the status line reads 未上传.
			viewHolder.readButton.setBackgroundResource(R.drawable.button_history_upload1);
			viewHolder.reviewText.setText("未上传");
			
		} else {
			// Uploaded records show one of three images: reviewed and read gives read1, reviewed
			// but unread gives unread1, both with the review time. Not yet reviewed gives waiting1
			// with the upload time.
			if (record.info.isReviewed()) {
				if (record.info.isReviewRead()) {
					viewHolder.readButton.setBackgroundResource(R.drawable.button_history_read1);
				}
				else {
					viewHolder.readButton.setBackgroundResource(R.drawable.button_history_unread1);
				}
				viewHolder.reviewText.setText("评论时间:"+record.info.getReviewTime());
			} else {
				viewHolder.readButton.setBackgroundResource(R.drawable.button_history_waiting1);
				viewHolder.reviewText.setText("上传时间:"+record.info.getUploadTime());
			}
		}

		viewHolder.readButton.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Always returns false, so the button's own touch handling still runs; the action
				// fires only on ACTION_UP.
				boolean consume = false;
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					// The upload and review state is read again at release time, so the action
					// matches the record's state when the finger lifts, not when the row was
					// bound.
					if (!record.info.isUploaded()) {
						activity.uploadRecord(position);
					} else {
						if (record.info.isReviewed()) {
							activity.showReview(position);
						}else{
							activity.showMessage("您上传的录音还没有老师评论！ ");
						}
					}
				}

				return consume;
			}
			
		});
		
		viewHolder.rowLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The whole row opens the record at this position.
				activity.openRecord(position);
			}
		});
		
		// Delete is offered only when setData asked for it, and the activity receives the row
		// position.
		if (showDelete) {
			viewHolder.deleteButton.setVisibility(View.VISIBLE);
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					activity.deleteRecord(position);
				}
			});
		} else {
			viewHolder.deleteButton.setVisibility(View.GONE);
		}

		if (record.favorite) {
			viewHolder.collectButton.setBackgroundResource(R.drawable.button_history_collect3);
		} else {
			viewHolder.collectButton.setBackgroundResource(R.drawable.button_history_collect1);
		}

		viewHolder.collectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The activity is told first, using the state before the flip. The flag is then
				// flipped on the shared record, so the redraw shows the other collect image.
				if (record.favorite) {
					activity.removeFavorite(record.path);
				} else {
					activity.addFavorite(record.path);
					
				}
				record.favorite = !record.favorite;
				// Rebinds every visible row, which picks collect3 or collect1 from the new flag.
				HistoryAdapter2.this.notifyDataSetChanged();
			}
		});

		convertView.setTag(viewHolder);
		return convertView;
	}

	private class HistoryViewHolder {
		ImageView icon;
		TextView nameText;
		TextView timeText;
		TextView sizeText;
		TextView typeText;
		TextView scoreText;
		Button readButton;
		Button deleteButton;
		Button collectButton;
		LinearLayout rowLayout;
		TextView reviewText;
	}
}
