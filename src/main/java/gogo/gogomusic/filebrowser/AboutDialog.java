/*
 * Builds a dialog with no title bar that shows the version and serial passed in, whether the smart
 * classroom link is up, and two build lines read from history/about.txt under the app root.
 * Tapping the update text opens a news dialog, and the OK button cancels the dialog.
 */
package gogo.gogomusic.filebrowser;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.jalrevex.ring.R;

import java.io.File;

import smartclass.client.core.link.state.ClassroomState;
import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.common.FileUtils;

/**
 * 关于
 *
 */
public class AboutDialog extends Dialog
{
	private TextView versionName;
	private TextView serialNumber;
	private TextView txtUpdate;
	private TextView status;
	private Button buttonOK;

	
	
	View.OnClickListener okEvent = new View.OnClickListener() {
		public void onClick(View v) {
			cancel();
		}
	};

	public AboutDialog(final Context context, String vs, String sn)
	{
		super(context);

		// The no-title feature has to be requested before setContentView, because Android rejects
		// window features once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialogabout);
		
		versionName = (TextView)findViewById(R.id.aboutTextViewVersionName);
		serialNumber = (TextView)findViewById(R.id.aboutTextViewSerial);
		txtUpdate =(TextView)findViewById(R.id.textShowUpdate);
		status = (TextView)findViewById(R.id.txtStatus);
		txtUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new NewsDialog(context).show();
			}
		});
		buttonOK = (Button) findViewById(R.id.aboutButtonOK);
		buttonOK.setOnClickListener(okEvent);

		versionName.setText(vs);
		serialNumber.setText(sn);
		// The flag is read only once, here, so the status text shows the link state from when the
		// dialog was built.
		if (ClassroomState.connected) {
			status.setText("智能教室已接入");
		} else {
			status.setText("智能教室未接入");
		}
		
		File sdCard = new File(AppConfig.getRootDir());
		
		if (sdCard.exists()) {
			File aboutFile = new File(sdCard, "history/about.txt");
			
			if (aboutFile.exists()) {
				// The file is read as GBK and split on CRLF. The first two lines are shown only
				// when there are at least two; otherwise the layout's own texts stay.
				String build = FileUtils.readText(aboutFile, "gbk");
				if (build != null) {
					String []tokens = build.split("\r\n");
					if (tokens.length > 1) {
						((TextView)findViewById(R.id.TextView03)).setText(tokens[0]);
						((TextView)findViewById(R.id.TextView04)).setText(tokens[1]);
					}
				}
			}
		}
	}
}
