package gogo.gogomusic.player;

import android.app.Dialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Command 4: the two bar numbers of a practice range. OK hands the numbers to the listener,
 * which reads them with getStartBar and getEndBar and closes the dialog once they are valid.
 */
public class ChapterDialog extends Dialog {
	private EditText startText;
	private EditText endText;

	public ChapterDialog(Context context, View.OnClickListener okListener) {
		super(context);
		setTitle("请输入起止小节号");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		startText = new EditText(context);
		startText.setHint("起始小节");
		startText.setInputType(InputType.TYPE_CLASS_NUMBER);
		endText = new EditText(context);
		endText.setHint("结束小节");
		endText.setInputType(InputType.TYPE_CLASS_NUMBER);
		Button okButton = new Button(context);
		okButton.setText(com.jalrevex.ring.R.string.string_main_ok);
		okButton.setOnClickListener(okListener);
		layout.addView(startText);
		layout.addView(endText);
		layout.addView(okButton);
		setContentView(layout);
	}

	public String getStartBar() {
		return startText.getText().toString();
	}

	public String getEndBar() {
		return endText.getText().toString();
	}
}
