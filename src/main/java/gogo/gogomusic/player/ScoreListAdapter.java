/*
 * Adapts score index entries for an Android list: setResults copies each entry's fields into
 * string maps, and getView binds one map per row into six text views, reusing row views through a
 * tagged holder.
 */
package gogo.gogomusic.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrevex.ring.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScoreListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Map<String, Object>> items;
	/**
	 * Cached row count; it stays 0 until setResults runs, so a list asks for no rows while items
	 * is still null.
	 */
	private int count = 0;

	public ScoreListAdapter(Context c) {
		context = c;
	}

	/**
	 * 重新设置成绩数据
	 * @param results 成绩数据
	 */
	public void setResults(ArrayList<ScoreIndexFile.Entry> results) {
		// A fresh list is built on every call, so a null or empty input yields zero rows instead
		// of keeping old ones.
		items = new ArrayList<Map<String, Object>>();
		if ((results != null) && (results.size() > 0)) {
			int length = results.size();
			for (int i = 0; i < length; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				// Entry fields map to display keys as they stand: name to time, endBar to gold,
				// startBar to score, startTick to star, marker to right, endTick to error, numbers
				// turned into strings.
				item.put("time", results.get(i).name);
				item.put("gold", results.get(i).endBar + "");
				item.put("score", results.get(i).startBar + "");
				item.put("star", results.get(i).startTick + "");
				item.put("right", results.get(i).marker + "");
				item.put("error", results.get(i).endTick + "");
				items.add(item);
			}
		}
		count = items.size();
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		TextView timeView;
		TextView scoreView;
		TextView goldView;
		TextView starView;
		TextView rightView;
		TextView errorView;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		// A recycled view without a holder tag is inflated anew, so only views tagged by this
		// adapter are reused.
		if (view == null || (view.getTag() == null)) {
			holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(
					R.layout.cssssinfolist, null);
			holder.timeView = (TextView) view
					.findViewById(R.id.ssinfolistTime);
			holder.scoreView = (TextView) view
					.findViewById(R.id.ssinfolistScore);
			holder.goldView = (TextView) view
					.findViewById(R.id.ssinfolistGold);
			holder.starView = (TextView) view
					.findViewById(R.id.ssinfolistStar);
			holder.rightView = (TextView) view
					.findViewById(R.id.ssinfolistRight);
			holder.errorView = (TextView) view
					.findViewById(R.id.ssinfolistError);

		} else {
			holder = (ViewHolder) view.getTag();
		}
		Map<String, Object> item = items.get(position);
		holder.timeView.setText((String) item.get("time"));
		holder.scoreView.setText((String) item.get("score"));
		holder.goldView.setText((String) item.get("gold"));
		holder.starView.setText((String) item.get("star"));
		holder.rightView.setText((String) item.get("right"));
		holder.errorView.setText((String) item.get("error"));
		// Tagging after binding lets later reuse of this view skip the findViewById lookups.
		view.setTag(holder);
		return view;
	}
}
