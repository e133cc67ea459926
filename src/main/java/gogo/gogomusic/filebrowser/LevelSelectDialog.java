/*
 * Lets the user pick an upper and a lower level on two seek bars and flip a toggle through a radio
 * group. One shared listener keeps the up bar at or below the down bar, keeps the down bar at 1 or
 * more, and mirrors each value in its label. The caller supplies the OK handler and reads
 * getUpLevel, getDownLevel and isToggled.
 */
package gogo.gogomusic.filebrowser;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalrevex.ring.R;

public class LevelSelectDialog extends Dialog {

	private Button okButton, cancelButton;
	private SeekBar upSeekBar, downSeekBar;
	private TextView downLevelView, upLevelView;
	private RadioGroup radioGroup;

	private boolean toggled = false;

	/**
	 * Moving one bar past the other pushes the other bar. That setProgress call re-enters this
	 * listener for the pushed bar, which updates its label. Example: with up 3 and down 5,
	 * dragging down to 2 sets up to 2 and its label to "2级".
	 */
	SeekBar.OnSeekBarChangeListener levelListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean boo) {
			if (seekBar == upSeekBar) {
				upLevelView.setText(String.valueOf(progress) + "级");
				if (upSeekBar.getProgress() > downSeekBar.getProgress())
					downSeekBar.setProgress(upSeekBar.getProgress());
			} else if (seekBar == downSeekBar) {
				downLevelView.setText(String.valueOf(progress) + "级");
				// Down never stays at 0; it is bumped to 1 and its label is corrected. The up bar
				// has no such floor.
				if (downSeekBar.getProgress() == 0) {
					downSeekBar.setProgress(1);
					downLevelView.setText(String.valueOf(1) + "级");
				}

				if (upSeekBar.getProgress() > downSeekBar.getProgress())
					upSeekBar.setProgress(downSeekBar.getProgress());
			}
		}
	};

	public boolean isToggled() {
		return toggled;
	}

	public LevelSelectDialog(Context context, android.view.View.OnClickListener okListener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialoglevelselect);
		
		okButton = (Button)findViewById(R.id.levelselectButtonOk);
		cancelButton = (Button)findViewById(R.id.levelselectButtonCancel);
		downLevelView = (TextView)findViewById(R.id.levelselectTextViewDown);
		upLevelView = (TextView)findViewById(R.id.levelselectTextViewUP);
		upSeekBar = (SeekBar)findViewById(R.id.levelselectSeekBarUp);
		downSeekBar = (SeekBar)findViewById(R.id.levelselectSeekBarDown);
		radioGroup = (RadioGroup)findViewById(R.id.dialoglevelRadioGroup);
		
		// OK runs the caller's listener. Nothing in this class dismisses the dialog on OK.
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});

		upSeekBar.setOnSeekBarChangeListener(levelListener);
		downSeekBar.setOnSeekBarChangeListener(levelListener);

		// Both bars start at 1. The labels are also set directly, so they read "1级" even when
		// setProgress(1) fires no change.
		upSeekBar.setProgress(1);
		downSeekBar.setProgress(1);
		upLevelView.setText("1级");
		downLevelView.setText("1级");

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Flips without reading checkedId, so toggled holds the parity of check
						// changes since construction.
						toggled = !toggled;
					}
				});
	}

	public int getDownLevel() {
		return downSeekBar.getProgress();
	}

	public int getUpLevel() {
		return upSeekBar.getProgress();
	}
}
