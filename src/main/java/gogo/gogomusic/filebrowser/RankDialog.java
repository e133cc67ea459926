/*
 * Shows a ranking list in a dialog with nine tab buttons, of which only the first is visible.
 * Selecting a tab either shows that tab's cached rows or schedules FetchRankTask on a Timer
 * thread. The task fills the shared RequestClient and signals the Handler. The Handler builds ten
 * rows, feeds them to MedalRankAdapter and caches them under the selected tab, switching the
 * waiting and error layouts. cancel stops any pending fetch and sets a flag so that late results
 * are dropped.
 */
package gogo.gogomusic.filebrowser;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;

import app.scale.net.NetUtils;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.RequestClient;

import java.util.Timer;
import java.util.TimerTask;

public class RankDialog extends Dialog {

	private ListView listView;
	private TableLayout errorLayout, waitingLayout;
	
	private Button backButton;
	private Button[] tabButtons;
	
	private MedalRankAdapter adapter;
	/**
	 * Indexed by tab: each tab's background is its selected icon when active and its normal icon
	 * otherwise.
	 */
	private int[] normalIcons = new int[9];
	private int[] selectedIcons = new int[9];
	
	/**
	 * One slot per tab holds that tab's String[][] once fetched; null means selecting the tab
	 * starts a fetch.
	 */
	private Object[] cache;
	
	private RequestClient requestClient;

	public RankDialog(Context context) {
		super(context);
		// tab click listener; it is never attached to the tab buttons
		new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for(int i = 0; i < tabButtons.length; i++){
					if(view == tabButtons[i]){
						errorLayout.setVisibility(View.GONE);
						selectTab(i);
						break;
					}
				}
			}
		};
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogmedaltoprank);
		
		listView = (ListView)findViewById(R.id.medaltoprankListView);
		
		backButton = (Button)findViewById(R.id.medaltoprankButtonBack);
		
		tabButtons = new Button[9];
		tabButtons[0] = (Button)findViewById(R.id.medaltoprankButton1);
		tabButtons[1] = (Button)findViewById(R.id.medaltoprankButton2);
		tabButtons[2] = (Button)findViewById(R.id.medaltoprankButton3);
		tabButtons[3] = (Button)findViewById(R.id.medaltoprankButton4);
		tabButtons[4] = (Button)findViewById(R.id.medaltoprankButton5);
		tabButtons[5] = (Button)findViewById(R.id.medaltoprankButton6);
		tabButtons[6] = (Button)findViewById(R.id.medaltoprankButton7);
		tabButtons[7] = (Button)findViewById(R.id.medaltoprankButton8);
		tabButtons[8] = (Button)findViewById(R.id.medaltoprankButton9);
		// Only tab 0 stays visible, but selectTab still sets the backgrounds of all nine.
		for(int i = 1; i < tabButtons.length; i++){
			tabButtons[i].setVisibility(View.GONE);
		}
				
		adapter = new MedalRankAdapter(context);
		listView.setAdapter(adapter);
		
		waitingLayout = (TableLayout)findViewById(R.id.medaltoprankTableLayoutWaiting);
		errorLayout = (TableLayout)findViewById(R.id.medaltoprankTableLayoutError);
		errorLayout.setVisibility(View.GONE);
		
		cache = new Object[9];
		requestClient = new RequestClient();
		
		selectedIcons[0] = R.drawable.rank_type_0s;
		selectedIcons[1] = R.drawable.rank_type_1s;
		selectedIcons[2] = R.drawable.rank_type_2s;
		selectedIcons[3] = R.drawable.rank_type_3s;
		selectedIcons[4] = R.drawable.rank_type_4s;
		selectedIcons[5] = R.drawable.rank_type_5s;
		selectedIcons[6] = R.drawable.rank_type_6s;
		selectedIcons[7] = R.drawable.rank_type_7s;
		selectedIcons[8] = R.drawable.rank_type_8s;
		
		normalIcons[0] = R.drawable.rank_type_0;
		normalIcons[1] = R.drawable.rank_type_1;
		normalIcons[2] = R.drawable.rank_type_2;
		normalIcons[3] = R.drawable.rank_type_3;
		normalIcons[4] = R.drawable.rank_type_4;
		normalIcons[5] = R.drawable.rank_type_5;
		normalIcons[6] = R.drawable.rank_type_6;
		normalIcons[7] = R.drawable.rank_type_7;
		normalIcons[8] = R.drawable.rank_type_8;
		
		// Runs before the back button is wired and starts the first fetch for tab 0.
		selectTab(0);
		
		// The back button's image swaps on press and release, and release also cancels the dialog.
		// Returning false keeps the button's default touch handling.
		backButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					backButton.setBackgroundResource(R.drawable.buttonblackback1);
					break;
				case MotionEvent.ACTION_UP:
					backButton.setBackgroundResource(R.drawable.buttonblackback2);
					cancel();
					break;
				}
				return false;
			}
		});
	
		cancelled = false;
	}
	
	private int selectedIndex;
	
	private void selectTab(int index){
		selectedIndex = index;
		for(int i = 0; i < 9; i++) {
			if(i == selectedIndex){
				tabButtons[i].setBackgroundResource(selectedIcons[i]);
			} else {
				tabButtons[i].setBackgroundResource(normalIcons[i]);
			}
		}
		// Cancelling the previous Timer drops a fetch for an earlier tab that has not run yet.
		if(timer != null) timer.cancel();
		if(cache[selectedIndex] == null) {
			timer = new Timer();
			// A delay of 0 runs the task at once on the Timer's own thread, so the network call
			// stays off the calling thread.
			timer.schedule(new FetchRankTask(), 0);
			waitingLayout.setVisibility(View.VISIBLE);
		} else {
			// On a cache hit the rows are shown directly, and no fetch or waiting layout is
			// involved.
			adapter.setData((String[][])cache[index], index);
			adapter.notifyDataSetChanged();
		}
	}
	
	private boolean cancelled = false;
	private Timer timer;
	/**
	 * A Handler built without a Looper binds to the constructing thread's looper, so handleMessage
	 * touches views on that thread rather than the Timer thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (cancelled) return;
			// Any exception, such as fewer than ten rows coming back, hides the waiting layout and
			// shows the error layout. The slot stays null, so selecting the tab again
			// refetches.
			try {
				String[][] array = new String[10][];
				// Code 100 is taken as success. Each of the first ten rows uses columns 0 and 2;
				// for example, i = 0 gives "第 1 名", rows.get(0)[0], " ", rows.get(0)[2].
				if (requestClient.getCode() == 100) {
					for(int i = 0; i < 10; i++){
						array[i] = new String[]{
								"第 " + (i + 1) + " 名",
								requestClient.rows.get(i)[0],
								" ",
								requestClient.rows.get(i)[2]
						};
					}
				}
				// Uses selectedIndex as it stands when the message is handled.
				adapter.setData(array, selectedIndex);
				adapter.notifyDataSetChanged();
				cache[selectedIndex] = array;
				errorLayout.setVisibility(View.GONE);
				waitingLayout.setVisibility(View.GONE);
			} catch (Exception e) {
				waitingLayout.setVisibility(View.GONE);
				errorLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	class FetchRankTask extends TimerTask {
		@Override
		public void run() {
			// Resetting the code to -1 first means a success code left over from an earlier fetch
			// is not read again. fetchTop20 runs on this thread before the message is posted.
			requestClient.setCode(-1);
			requestClient.sendCode(2010);
			NetUtils.fetchTop20(requestClient);
			handler.sendEmptyMessage(0);
			// Each Timer runs one task, so it is cancelled once its task has signalled, which ends
			// the Timer's thread.
			if(timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	@Override
	public void cancel() {
		// Besides closing the dialog, cancel stops a pending fetch and sets cancelled so the
		// Handler ignores a message already in flight.
		super.cancel();
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		cancelled = true;
	}
}
