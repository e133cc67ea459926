/*
 * Shows a ranking table whose rows are String arrays, in cells inflated from cssmedaltopranklist.
 * setData supplies the rows and a score mode. getView sets the rank badge for the row's position
 * and colours the first three rows with their own colours, the rest with one shared colour. It
 * then fills name, place and score from the row, or shows a vacancy text when the row is null. The
 * badge table has ten entries, for positions 0 to 9.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.ring.R;

public class MedalRankAdapter extends BaseAdapter {

	private Context context = null;
	private String[][] rows;
	/**
	 * Badge drawables by position, from index 0 for rank_1 to index 9 for rank_10; getView indexes
	 * this array directly with the row position.
	 */
	private int[] rankIcons = new int[10];
	private int scoreMode = 0;
	/**
	 * Only indices 0 to 3 are filled: 0 to 2 for the top three rows and 3 shared by every other
	 * row. The other six stay 0.
	 */
	private int[] rankColors = new int[10];

	public MedalRankAdapter(Context context) {
		this.context = context;

		rankIcons[0] = R.drawable.rank_1;
		rankIcons[1] = R.drawable.rank_2;
		rankIcons[2] = R.drawable.rank_3;
		rankIcons[3] = R.drawable.rank_4;
		rankIcons[4] = R.drawable.rank_5;
		rankIcons[5] = R.drawable.rank_6;
		rankIcons[6] = R.drawable.rank_7;
		rankIcons[7] = R.drawable.rank_8;
		rankIcons[8] = R.drawable.rank_9;
		rankIcons[9] = R.drawable.rank_10;

		rankColors[0] = 0xfff0de13;
		rankColors[1] = 0xffc3c3c1;
		rankColors[2] = 0xff8b411c;
		rankColors[3] = 0xff525251;
	}

	/**
	 * rows is kept by reference, and a null entry inside it marks an empty rank slot. scoreMode 0
	 * labels scores as 金币; any other value labels them 积分.
	 */
	public void setData(String[][] rows, int scoreMode) {
		this.rows = rows;
		this.scoreMode = scoreMode;
	}

	@Override
	public int getCount() {
		if (rows == null) {
			return 0;
		} else {
			return rows.length;
		}
	}

	@Override
	public Object getItem(int position) {
		return rows[position];
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position,  
			View convertView, 
			ViewGroup parent) { 
		RankViewHolder viewHolder;
		if (convertView != null && convertView.getTag() != null) {
			viewHolder = (RankViewHolder) convertView.getTag();
		} else {
			viewHolder = new RankViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.cssmedaltopranklist, null);
			viewHolder.rankNumber = (TextView) convertView.findViewById(R.id.cssmedaltopranklistTextViewID);
			viewHolder.userName = (TextView) convertView.findViewById(R.id.cssmedaltopranklistTextViewForum);
			viewHolder.localText = (TextView) convertView.findViewById(R.id.cssmedaltopranklistTextViewLocal);
			viewHolder.scoreText = (TextView) convertView.findViewById(R.id.cssmedaltopranklistTextViewScore);

			viewHolder.userLabel = (TextView) convertView.findViewById(R.id.cssmedaltopranklistTextViewForum1);
			viewHolder.localLabel = (TextView) convertView.findViewById(R.id.cssmedaltopranklistTextViewLocal1);
			viewHolder.scoreLabel = (TextView) convertView.findViewById(R.id.cssmedaltopranklistTextViewScore1);
		}

		// May be null. A non-null row is read at indices 1, 2 and 3 as name, place and score;
		// index 0 is not used here.
		String[] score = rows[position];

		// the first three ranks get their own colour, the rest share one
		viewHolder.rankNumber.setBackgroundResource(rankIcons[position]);
		// Example: position 1 takes rankColors[1], while position 5 takes the shared
		// rankColors[3].
		if (position < 3) {
			viewHolder.userName.setTextColor(rankColors[position]);
			viewHolder.localText.setTextColor(rankColors[position]);
			viewHolder.scoreText.setTextColor(rankColors[position]);
		} else {
			viewHolder.userName.setTextColor(rankColors[3]);
			viewHolder.localText.setTextColor(rankColors[3]);
			viewHolder.scoreText.setTextColor(rankColors[3]);
		}

		// an empty slot in the ranking
		if (score == null) {
			viewHolder.userName.setText("空缺中...");
			viewHolder.localText.setText("");
			viewHolder.scoreText.setText("");
			// The labels are hidden for a vacancy and made visible again in the other branch,
			// because a recycled cell may come from either kind of row.
			viewHolder.userLabel.setVisibility(View.GONE);
			viewHolder.localLabel.setVisibility(View.GONE);
			viewHolder.scoreLabel.setVisibility(View.GONE);

		} else {
			// Label texts are set on every bind, and the score label follows the current
			// scoreMode.
			viewHolder.userLabel.setVisibility(View.VISIBLE);
			viewHolder.localLabel.setVisibility(View.VISIBLE);
			viewHolder.scoreLabel.setVisibility(View.VISIBLE);
			viewHolder.userLabel.setText("序列号/用户名");
			viewHolder.userName.setText(score[1]);
			viewHolder.localLabel.setText(" ");
			viewHolder.localText.setText(score[2]);
			viewHolder.scoreText.setText(score[3]);
			// Mode 0 shows 金币; any other mode shows 积分.
			viewHolder.scoreLabel.setText(this.scoreMode == 0 ? "金币 " : "积分 ");
		}

		convertView.setTag(viewHolder);
		return convertView;
	}

	private class RankViewHolder {
		TextView rankNumber;
		TextView userName;
		TextView localText;
		TextView scoreText;

		TextView userLabel;
		TextView localLabel;
		TextView scoreLabel;
	}
}
