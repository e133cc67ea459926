/*
 * Asks which hand to practise or score with. The left and right buttons close the dialog and start
 * either scoring or a demo for hand 1 or 2, depending on controller.settings.scoreMode. The four
 * radio buttons are kept mutually exclusive in code and pick a mode 0–3. That mode is stored in
 * the PlayerConfig passed to setConfig and saved for the session's user. setConfig must therefore
 * run before the user can change a radio, since saving writes to that config.
 */
package gogo.gogomusic.player;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrevex.ring.R;

import app.device.link.SharedState;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.pitch.AppConfig;

public class SelectHandDialog extends Dialog
{
	private ImageButton leftButton;
	private ImageButton rightButton;
	private PlayManager controller;
	private TextView leftText;
	private TextView rightText;
	private RadioButton closeRadio;
	private RadioButton leftRadioOne;
	private RadioButton leftRadioTwo;
	private RadioButton leftRadioThree;
	public ImageButton closeButton;
	public TextView titleText;
	private int selectedHand;
	private PlayerConfig config;
	private Context context;
	/**
	 * Only ACTION_UP acts, but returning true consumes every touch, including down and move.
	 */
	public View.OnTouchListener buttonListener = new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			if (v == leftButton)
			{
				switch(event.getAction())
				{
					case MotionEvent.ACTION_UP:
						cancel();
						if(controller.settings.scoreMode > 0) {
							controller.startScore(1, true);
						} else {
							controller.playDemo(1);
						}
						break;
				}
			}
			else if(v == rightButton)
			{
				switch(event.getAction())
				{
					case MotionEvent.ACTION_UP:
						cancel();
						if(controller.settings.scoreMode > 0) {
							controller.startScore(2, true);
						} else {
							controller.playDemo(2);
						}							
						break;
				}
			}

			return true;	
		}
	};

	/**
	 * Unchecking the other radios calls this listener again with isChecked false, which is
	 * ignored, so no loop arises. Mode 0 switches the texts to practice wording and modes 1–3 to
	 * scoring wording.
	 */
	private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override  
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {  
            if (isChecked) 
            {  
                if (buttonView==closeRadio)
                {
                	leftRadioOne.setChecked(false);
                	leftRadioTwo.setChecked(false);
                	leftRadioThree.setChecked(false);

                	updateHandText(0);
                }
                else if (buttonView==leftRadioOne)
                {
                	closeRadio.setChecked(false);
                	leftRadioTwo.setChecked(false);
                	leftRadioThree.setChecked(false);

                	updateHandText(1);
                }
                else if (buttonView==leftRadioTwo)
                {
                	closeRadio.setChecked(false);
                	leftRadioOne.setChecked(false);
                	leftRadioThree.setChecked(false);

                	updateHandText(2);
                }
                else if (buttonView==leftRadioThree)
                {
                	closeRadio.setChecked(false);
                	leftRadioOne.setChecked(false);
                	leftRadioTwo.setChecked(false);
                	updateHandText(3);
                }
            }  
        }  
    }; 
	
	public SelectHandDialog(Context context, PlayManager controller)
	{
		super(context);
		
		this.controller = controller;
		this.context = context;
		
		this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialogselectleftorright);
		
		leftButton = (ImageButton)this.findViewById(R.id.selectImageButtonLeft);
		rightButton = (ImageButton)this.findViewById(R.id.selectImageButtonRight);
		titleText = (TextView)this.findViewById(R.id.selectTextViewTitle);
		closeButton = (ImageButton)this.findViewById(R.id.dialogsetreturn);
		leftText = (TextView)this.findViewById(R.id.textViewLeft);
		rightText = (TextView)this.findViewById(R.id.textViewRight);
		closeRadio = (RadioButton)this.findViewById(R.id.radioButtonClose);
		leftRadioOne = (RadioButton)this.findViewById(R.id.radioButtonL1);
		leftRadioTwo = (RadioButton)this.findViewById(R.id.radioButtonL2);
		leftRadioThree = (RadioButton)this.findViewById(R.id.radioButtonL3);

		// In the OEM edition the radios and hint are hidden and get no listener. In shared-state
		// mode only the mode-0 radio is hidden and left without a listener.
		if(AppConfig.oemEdition) {
			TextView hintText = (TextView)this.findViewById(R.id.selectTextViewTitle2);
			hintText.setVisibility(TextView.GONE);
			closeRadio.setVisibility(TextView.GONE);
			leftRadioOne.setVisibility(TextView.GONE);
			leftRadioTwo.setVisibility(TextView.GONE);
			leftRadioThree.setVisibility(TextView.GONE);
		} else {
			if (SharedState.enabled) {
				closeRadio.setVisibility(TextView.GONE);
			} else {
				closeRadio.setOnCheckedChangeListener(checkListener);
			}
			leftRadioOne.setOnCheckedChangeListener(checkListener);
			leftRadioTwo.setOnCheckedChangeListener(checkListener);
			leftRadioThree.setOnCheckedChangeListener(checkListener);
		}
		
		leftButton.setOnTouchListener(buttonListener);
		rightButton.setOnTouchListener(buttonListener);
		
		// Closing this way starts nothing.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * Requires config to have been set by setConfig.
	 */
	private void saveHand() {
		config.scoreMode = selectedHand;
		PlayerConfig.save(AppGlobals.getSession(context).getUserId(), config);
	}
	
	private void checkRadio(int value) {
		switch (value) {
			case 0:
				closeRadio.setChecked(true);
				break;
			case 1:
				leftRadioOne.setChecked(true);
				break;
			case 2:
				leftRadioTwo.setChecked(true);
				break;
			case 3:
				leftRadioThree.setChecked(true);
				break;
		}
	}
	
	/**
	 * Values outside 0–3 leave the texts unchanged but are still saved when they differ. Saving
	 * happens only on a change, so choosing the current mode again writes nothing.
	 */
	private void updateHandText(int hand)
	{
		switch(hand)
		{
			case 0:
				titleText.setText("您希望单练哪一只手？");
				leftText.setText("播放右手伴奏音");
				rightText.setText("播放左手伴奏音");
				break;
			case 1:
			case 2:
			case 3:
				titleText.setText("您希望评分哪一只手？");
				leftText.setText("对左手部分评分并播放右手陪练音");
				rightText.setText("对右手部分评分并播放左手陪练音");
				break;
		}
		if (hand != selectedHand) {
			selectedHand = hand;
			saveHand();
		}
	}
	/**
	 * selectedHand is set before checkRadio, so the listener's updateHandText sees no change and
	 * does not save again. Example: scoreMode 2 checks the second left radio. The listener
	 * unchecks the others and shows the scoring texts, and since 2 equals selectedHand, nothing is
	 * written.
	 */
	public void setConfig(PlayerConfig config) {
		this.config = config;
		selectedHand = config.scoreMode;
		int itemCount = config.maxCount;
		checkRadio(selectedHand);
	}
}
