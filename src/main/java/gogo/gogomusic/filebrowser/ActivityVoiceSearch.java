/*
 * Runs the platform speech recognizer and hands the chosen phrase back through static fields of
 * SearchDialog. onCreate launches recognition with request code 1 when an installed activity can
 * handle it. onActivityResult lists the candidate phrases in a single-choice dialog. Picking a
 * phrase, cancelling, or pressing back sets SearchDialog.voiceDone and finishes the activity.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.Window;

import com.jalrevex.ring.R;

import java.util.List;

public class ActivityVoiceSearch extends Activity {

	/**
	 * The first candidate is pre-checked. Tapping an item stores that phrase in
	 * SearchDialog.searchText before setting voiceDone, while the cancel button sets voiceDone and
	 * leaves searchText untouched.
	 */
	private void showRecognitionResults(final String[] results) {
		new AlertDialog.Builder(ActivityVoiceSearch.this).setTitle("识别结果")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(results, 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								SearchDialog.searchText = results[which];
								SearchDialog.voiceDone = true;
								dialog.dismiss();
								ActivityVoiceSearch.this.finish();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SearchDialog.voiceDone = true;
						dialog.dismiss();
						ActivityVoiceSearch.this.finish();
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the request started in onCreate. Any other code, or a result
		// other than RESULT_OK, takes the cancel branch.
		if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
			List<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if(results.size() > 0) {
				// Copies the list into an array because setSingleChoiceItems takes an array of
				// items.
				String[] items = new String[results.size()];
				for(int i = 0; i < items.length; i++)
					items[i] = results.get(i);
				showRecognitionResults(items);
			}
		} else {
			// cancel
			SearchDialog.voiceDone = true;
			ActivityVoiceSearch.this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activityvoicesearch);

		PackageManager pm = getPackageManager();
		// Querying first means the recognizer is launched only when some activity handles the
		// action; startActivityForResult would throw ActivityNotFoundException otherwise.
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
				0);
		if(activities.size() != 0) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			// The free-form model asks for arbitrary dictated phrases rather than search-style
			// queries.
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "请说话，我识别");
			startActivityForResult(intent, 1);
		} 
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first press of back, not to auto-repeats while it
		// is held.
		if(keyCode == KeyEvent.KEYCODE_BACK && (event.getRepeatCount() == 0)) {
			SearchDialog.voiceDone = true;
			ActivityVoiceSearch.this.finish();
		}
		// Returns true for every key, so no key reaches the default Activity handling; back
		// finishes only through the branch above.
		return true;
	}
}
