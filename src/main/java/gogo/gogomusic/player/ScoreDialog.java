/*
 * Shows the end-of-practice result: a six-digit coin counter, the right, error and star counts, a
 * rating image, and buttons to replay, replay errors or look back. The caller feeds it through
 * setCount and then setScore. Both methods only store values and post to scoreHandler, which
 * updates the views on the thread that built the dialog. Handling the score message rates the
 * result, awards values through AppGlobals, records or reports the result and stops the player.
 * Only after that does it enable the buttons and set finished. Key handling stays locked until
 * finished is set. cancel always stops the player and saves the record for the current file.
 */
package gogo.gogomusic.player;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import app.device.link.CornReporter;
import app.device.link.SharedState;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.CoinSync;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.common.SmartEncrypt;
import gogo.gogomusic.filebrowser.ActivitySpectrum;
import gogo.gogomusic.filebrowser.RecordInfo;
import gogo.gogomusic.firework.CustomLayout;
import gogo.gogomusic.firework.FireworkView;
import gogo.gogomusic.pitch.AppConfig;

import java.util.Timer;

public class ScoreDialog extends Dialog
{
	private ImageView stateImage;
	/**
	 * Digit images of the coin counter, most significant first. numValue holds the digit each
	 * image shows, and dResID maps a digit 0–9 to its drawable.
	 */
	private ImageView[] numArray = new ImageView[6];
	private int[] numValue = new int[6];
	private int[] dResID = new int[10];
	private TextView rightTextView;
	private TextView errorTextView;
	private TextView starTextView;
	public ImageButton replayButton;
	public ImageButton replayErrorButton;
	public ImageButton backLookButton;
	private TextView percentTextView;
	private TextView highestTextView;
	private TextView totalTextView;
	private TextView detailTextView;

	private int star;
	private int error;
	private int right;
	private int coins;
	private Context context;
	private ActivitySpectrum ActivitySpectrum;
	private int score = 0;
	private PlayManager playerController;
	/**
	 * Set once the score message has been handled. Until then onKeyUp swallows every key, so Back
	 * cannot close the dialog while the result is being processed.
	 */
	private boolean finished = false;
	private String songName = null;
	private FireworkView fireworkView;
	private int itemCount = 0;
	
	public ScoreDialog(final ActivityPlayForm activity, String songName, int itemCount, ActivitySpectrum spectrum, PlayManager controller)
	{
		super(activity);
		this.requestWindowFeature(1);

		// Shared-state mode uses its own layout. Further down it also hides the history, total and
		// detail views instead of reading the score file.
		if(SharedState.enabled) {
			this.setContentView(R.layout.dialogscorescc);
		} else {
			this.setContentView(R.layout.dialogscore);
		}
		this.itemCount = itemCount;
		this.context = activity;
		this.songName = songName;
		
		this.playerController = controller;
		this.ActivitySpectrum = spectrum;
		
		finished = false;
		
		stateImage = (ImageView)this.findViewById(R.id.scoreImageViewState);
		numArray[0] = (ImageView) this.findViewById(R.id.scoreImageViewNum0);
		numArray[1] = (ImageView) this.findViewById(R.id.scoreImageViewNum1);
		numArray[2] = (ImageView) this.findViewById(R.id.scoreImageViewNum2);
		numArray[3] = (ImageView) this.findViewById(R.id.scoreImageViewNum3);
		numArray[4] = (ImageView) this.findViewById(R.id.scoreImageViewNum4);
		numArray[5] = (ImageView) this.findViewById(R.id.scoreImageViewNum5);
		
		rightTextView = (TextView)this.findViewById(R.id.scoreTextViewRight);
		errorTextView = (TextView)this.findViewById(R.id.scoreTextViewError);
		starTextView = (TextView)this.findViewById(R.id.scoreTextViewStar);
		replayButton = (ImageButton)this.findViewById(R.id.scoreImageButtonReplay);
		backLookButton = (ImageButton)this.findViewById(R.id.scoreImageButtonBackLook);
		replayErrorButton = (ImageButton)this.findViewById(R.id.scoreImageButtonReplayError);
		percentTextView = (TextView)this.findViewById(R.id.scoreTextViewPercentScore);
		highestTextView = (TextView)this.findViewById(R.id.scoreTextViewHighestScore);
		totalTextView = (TextView)this.findViewById(R.id.scoreTextViewTotalScore);
		detailTextView = (TextView)this.findViewById(R.id.scoreTextViewDetail);
		qrButton = (ImageButton)this.findViewById(R.id.scoreImageEWM);
		
		
		replayButton.setOnTouchListener(buttonListener);
		backLookButton.setOnTouchListener(buttonListener);
		replayErrorButton.setOnTouchListener(buttonListener);
		qrButton.setOnTouchListener(buttonListener);
		
		// Android does not call a view's touch listener while the view is disabled, so these three
		// buttons stay inert until the score message enables them. qrButton is never disabled.
		replayButton.setEnabled(false);
		backLookButton.setEnabled(false);
		replayErrorButton.setEnabled(false);
		
		dResID[0] = R.drawable.viewscorenum0;
		dResID[1] = R.drawable.viewscorenum1;
		dResID[2] = R.drawable.viewscorenum2;
		dResID[3] = R.drawable.viewscorenum3;
		dResID[4] = R.drawable.viewscorenum4;
		dResID[5] = R.drawable.viewscorenum5;
		dResID[6] = R.drawable.viewscorenum6;
		dResID[7] = R.drawable.viewscorenum7;
		dResID[8] = R.drawable.viewscorenum8;
		dResID[9] = R.drawable.viewscorenum9;
		
		star = 0;
		error = 0;
		right = 0;
		coins = 0;
		
		// Shows zeros right away; the caller's later setCount replaces them.
		setCount(0,0,0,0);
		
		if(SharedState.enabled) {
			highestTextView.setVisibility(TextView.GONE);
			totalTextView.setVisibility(TextView.GONE);
			detailTextView.setVisibility(TextView.GONE);
		} else {
			ScoreIndexFile export = new ScoreIndexFile(songName, activity);
			// The last-played entry serves as the best record: its endBar is shown as coins and
			// its startBar as score. This matches the comparison made when a new result is saved.
			highestTextView.setText("历史最多金币 " + export.getLastPlayed().endBar + " (成绩 " + export.getLastPlayed().startBar + "分)");
			totalTextView.setText("拥有总金币："+AppGlobals.getHandle(activity).getValue(8));
			detailTextView.setText(Html.fromHtml("<u>详细</u>"));
		    detailTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SongInfoDialog song = new SongInfoDialog(activity, "", "","", "", "", ScoreDialog.this.songName);
					song.showHistoryList();
				}
			});
		    // Enabled together with the buttons once the score is in.
		    detailTextView.setEnabled(false);
		}
	}
	
	public ImageButton qrButton;
	
	/**
	 * Each of the three practice buttons shows its pressed image on ACTION_DOWN. On ACTION_UP it
	 * shows its released image and closes the dialog. Replay-error then restarts scoring with true
	 * and replay with false, while look-back only closes. Returning false leaves the event to the
	 * view's own handling. dispatchKeyEvent also calls this listener directly with a synthetic
	 * ACTION_UP.
	 */
	public View.OnTouchListener buttonListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (v == replayErrorButton)
			{
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					replayErrorButton.setBackgroundResource(R.drawable.buttonscoreerrorpractice1);
					break;
				case MotionEvent.ACTION_UP:
					replayErrorButton.setBackgroundResource(R.drawable.buttonscoreerrorpractice2);
					// cancel runs first, so the player is stopped and the record saved before
					// scoring restarts.
					cancel();
					playerController.restartScore(true);					
					break;
				}
			}
			else if (v == replayButton)
			{
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					replayButton.setBackgroundResource(R.drawable.buttonscorerepractice1);
					break;
				case MotionEvent.ACTION_UP:
					replayButton.setBackgroundResource(R.drawable.buttonscorerepractice2);
					cancel();
					playerController.restartScore(false);
					break;
				}
			}
			else if (v == backLookButton)
			{
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
					backLookButton.setBackgroundResource(R.drawable.buttonscorebacklook1);
					break;
				case MotionEvent.ACTION_UP:
					backLookButton.setBackgroundResource(R.drawable.buttonscorebacklook2);
					cancel();
					break;	
				}
			}else if(v== qrButton){
				if(event.getAction() == MotionEvent.ACTION_UP){
					AboutDialog dialog = new AboutDialog(context, SmartEncrypt.getEncryptedId());
					dialog.show();
				}
			}
			return false;
		}
	};
	
	private Handler scoreHandler = new Handler() 
	{
		@Override
        public void handleMessage(Message msg) {
			switch(msg.what)
			{
			// Message 0, posted by setCount: copies the counts into the text views and the six
			// digits into the images.
			case 0:
				rightTextView.setText(String.valueOf(right));
				errorTextView.setText(String.valueOf(error));
				starTextView.setText(String.valueOf(star));
				for (int i = 0; i < 6; i++)
					numArray[i].setBackgroundResource(dResID[numValue[i]]);
				break;
				
			// Message 1, posted by setScore. A score of 90 or more gives the top image and
			// fireworks, which are large at exactly 100. A score of 60–89 gives the middle image
			// and anything lower the bottom one; each tier sends its own updateCommand value.
			// Example: score 75 with itemCount 6 lands in the middle tier and, being 70 or more,
			// also adds 50 under key 6.
			case 1:
				if (score >= 90)
				{
					if (score==100) {
						playerController.updateCommand(100);
					} else {
						playerController.updateCommand(3);
					}
					stateImage.setBackgroundResource(R.drawable.viewscore3);
					AppGlobals.getHandle(context).addValue(5, 10);
					
					CustomLayout layout = (CustomLayout)((RelativeLayout)findViewById(R.id.mLayout)).
							findViewById(R.id.cLayout);
					fireworkView = new FireworkView(getContext());
					
					// The firework view is 300 by 500 units scaled by SettingDevice.getDensity().
					// Calling layout right after addView gives it those bounds at the container's
					// top-left at once.
					ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(
							(int)(300*SettingDevice.getDensity()),(int)(500*SettingDevice.getDensity()));
					
					layout.addView(fireworkView,params);
					fireworkView.layout(
							0, 0, (int)(300*SettingDevice.getDensity()), (int)(500*SettingDevice.getDensity()));	

					if (score==100)
					fireworkView.setLarge(true);
				}
				else if (score >= 60)
				{ 
					playerController.updateCommand(2);
					stateImage.setBackgroundResource(R.drawable.viewscore2);
					AppGlobals.getHandle(context).addValue(4, 10);
					if (itemCount >= 6 && score >= 70) {
						AppGlobals.getHandle(context).addValue(6, 50);
					}
				}
				else
				{
					playerController.updateCommand(1);
					stateImage.setBackgroundResource(R.drawable.viewscore1);
				}
						
				percentTextView.setText(Html.fromHtml("本次练习得 <u>" + String.valueOf(score)+"</u> 分"));
			
				backLookButton.setEnabled(true);
				replayButton.setEnabled(true);
				replayErrorButton.setEnabled(true);
				detailTextView.setEnabled(true);
				
				backLookButton.setBackgroundResource(R.drawable.buttonscorebacklook1);
				replayButton.setBackgroundResource(R.drawable.buttonscorerepractice1);
				
				// In shared-state mode nothing is written to the score file. After the player
				// stops, a background thread either reports the coins or, when any of the three
				// feature flags is set, schedules an upload. That upload's id carries the sid:
				// prefix, which ScoreUploadTask reads as a song id.
				if (SharedState.enabled) {
					finished = true;
					playerController.stop(true);
					
					new Thread() {
						public void run() {
							if(!AppConfig.featureP && !AppConfig.featureQ && !AppConfig.featureR) {
								CornReporter.reportCorn(coins);
								
							} else {
								new Timer().schedule(new ScoreUploadTask(playerController.player, 
										score, star, right, error, coins, "sid:"+SharedState.size), 30);
								try {
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}.start();	    	  
				} else {
					// The record is added with addEntry and written with save below, whether or
					// not it beats the best.
					ScoreIndexFile export = new ScoreIndexFile(songName, context);
					ScoreIndexFile.Entry rec = export.newEntry(SettingDevice.getCurrentDateTime(), 
						score, coins, star, error, right);
					
					// A result replaces the best when its score is higher, or when the score is
					// equal and it has more coins. Example: with a best of 80 and 30 coins, 80
					// with 35 coins replaces it but 80 with 30 does not. A new best also saves the
					// spectrum's play position and adds 20 under key 7.
					if (score > export.getLastPlayed().startBar
						|| (score == export.getLastPlayed().startBar && coins > export.getLastPlayed().endBar) )

					{
						playerController.updateCommand(0);
						export.setLastPlayed(rec);
						if (ActivitySpectrum != null)
						{
							
							ActivitySpectrum.savePlayPosition(score);
						}
						
						AppGlobals.getHandle(context).addValue(7, 20);
					}
					
					//保存练习记录
					export.addEntry(rec);		
					export.save();
					// The coin total is raised before the label is refreshed. Syncing runs only
					// when coins were earned.
					AppGlobals.getHandle(context).addValue(8, coins);
					if(coins > 0){
						CoinSync.sync(AppGlobals.getSession(context), context);
					}
					totalTextView.setText("拥有总金币："+AppGlobals.getHandle(context).getValue(8));
					// Unlocks key handling in onKeyUp.
					finished = true;
					playerController.stop(true);
					
					// When launched from an external intent, the result and an end marker are
					// written through AppGlobals. Full screen is toggled when isActive(100) holds.
					if (ActivityPlayForm.fromExternalIntent)
					{
						AppGlobals.writePlayData(new String[]{songName, songName, score + "", 
								SettingDevice.getCurrentDateTime(), coins + "", star + "", right + "", error + ""} );
						AppGlobals.writePlayEnd(songName);

						if(playerController.isActive(100)){
							playerController.toggleFullScreen();
						}
					}
					// This upload uses the song path as id, which ScoreUploadTask splits into a
					// folder type and a file id. The task runs after 30 ms on the Timer's own
					// thread.
					if(SettingDevice.isNetworkAvailable(context) ) {
						new Timer().schedule(new ScoreUploadTask(playerController.player, 
								score, star, right, error, coins, playerController.songPath), 30);
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				break;
			}
		}
	};

	/**
	 * The counts used by message 1 are read when the message is handled, so counts set before this
	 * call are the ones rated and saved.
	 */
	public void setScore(int score)
	{
		this.score = score;
		scoreHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Splits c into six decimal digits, lowest last: c = 1234 gives 0,0,1,2,3,4. From a million
	 * up, only the lowest six digits remain. The views update through message 0.
	 */
	public void setCount(int c, int r, int e, int s)
	{
		coins = c;
		right = r;
		error = e;
		star = s;
		
		for (int i = 0; i < 6; i++)
		{
			numValue[5-i] = c % 10;
			c /= 10;
		}
		
		scoreHandler.sendEmptyMessage(0);
	}

	public boolean shown = false;
	/**
	 * Reached from the buttons and from Back. Each time, the player is stopped and the record for
	 * the current file is saved with the latest score. The fireworks are stopped only if they were
	 * started.
	 */
	public void cancel()
	{
		super.cancel();
		shown = false;
		
		playerController.stop(true);
		RecordInfo.saveByPath(playerController.currentFile, playerController.player, score);
		
		if(fireworkView != null)
		fireworkView.setRunning(false);
	}

	/**
	 * The button chosen with the D-pad: 0 is replay-error, 1 is replay, 2 is look-back and -1 is
	 * none. It only moves in onKeyUp after finished is set, so before that Enter does nothing.
	 */
	private int focusIndex = -1;
	/**
	 * Enter, L1 and D-pad centre are always consumed here and never reach onKeyUp. On key up, the
	 * focused button gets a synthetic ACTION_UP through buttonListener, which acts on it just as a
	 * touch would.
	 */
	public boolean dispatchKeyEvent(final KeyEvent event){
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_L1 || 
				event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER){
			if(event.getAction() == KeyEvent.ACTION_UP){
				View selectedView =  null;
				MotionEvent motionEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0,0, 0);

				if(focusIndex == 0){
					selectedView = (View)replayErrorButton;
					buttonListener.onTouch(selectedView, motionEvent);
				}else if(focusIndex == 1){
					selectedView = (View)replayButton;
					buttonListener.onTouch(selectedView, motionEvent);
				}else if(focusIndex == 2){
					selectedView = (View)backLookButton;
					buttonListener.onTouch(selectedView, motionEvent);
				} else {
					return true;
				}
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(!finished) {
			return true;
		}

		// Back closes the dialog only on its first, non-repeated event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) 
		{
			cancel();
			return true;
		}
		else
		{
			// Left/up and right/down move the focus, clamped to 0–2. From the start value -1,
			// either direction lands on 0: left gives -2, which is clamped up. All three images
			// are reset to released before the focused one is highlighted.
			if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP){
				focusIndex--;
				if(focusIndex < 0){
					focusIndex = 0;
				}
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
				focusIndex++;
				if(focusIndex > 2){
					focusIndex = 2;
				}
			}
				replayErrorButton.setBackgroundResource(R.drawable.buttonscoreerrorpractice2);
				replayButton.setBackgroundResource(R.drawable.buttonscorerepractice2);
				backLookButton.setBackgroundResource(R.drawable.buttonscorebacklook2);

			if(focusIndex == 0){
				replayErrorButton.setBackgroundResource(R.drawable.buttonscoreerrorpractice1);
			}else if(focusIndex == 1){
				replayButton.setBackgroundResource(R.drawable.buttonscorerepractice1);
			}else if(focusIndex == 2){
				backLookButton.setBackgroundResource(R.drawable.buttonscorebacklook1);
			}else {
				return false;
			}
			return false;
		}		
	}

	/**
	 * shown tracks whether the dialog is open; cancel clears it.
	 */
	public void show()
	{
		super.show();
		shown = true;
	}
}
