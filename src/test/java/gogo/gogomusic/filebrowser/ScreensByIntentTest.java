/*
 * Starts the details and voice-search activities by intent and checks what each hands on. Details
 * loads the page named by its "path" extra. Voice search starts a registered speech recognizer for
 * a result, shows the heard phrases for a choice, and writes the pick into SearchDialog's static
 * fields before finishing. Without a recognizer, the back key alone ends it.
 */
package gogo.gogomusic.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.jalrevex.ring.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The old menu's screens that the host starts by intent. */
@RunWith(RobolectricTestRunner.class)
public class ScreensByIntentTest {

	@Test
	public void detailsShowsThePageOfItsPathExtra() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityDetails.class)
				.putExtra("path", "sdcard/smartscale/info/info.htm");
		ActivityDetails activity = Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
		WebView web = activity.findViewById(R.id.webView);
		assertEquals("file:///sdcard/smartscale/info/info.htm", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void voiceSearchHandsThePickedPhraseToTheSearchDialog() {
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new android.content.pm.ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "Recognizer";
		// Registering a resolver for the speech action lets the screen find a recognizer and start
		// it for a result.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		// These fields are static, so they are set back before the screen runs.
		SearchDialog.searchText = "";
		SearchDialog.voiceDone = false;

		ActivityController<ActivityVoiceSearch> controller = Robolectric.buildActivity(ActivityVoiceSearch.class).setup();
		ActivityVoiceSearch activity = controller.get();
		Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());

		ArrayList<String> heard = new ArrayList<String>();
		heard.add("小星星");
		heard.add("小猩猩");
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 is the second phrase, 小猩猩; it must reach searchText in place of the first phrase.
		shadowOf(choice).clickOnItem(1);

		assertEquals("小猩猩", SearchDialog.searchText);
		assertTrue(SearchDialog.voiceDone);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void voiceSearchWithoutRecognizerEndsOnBack() {
		SearchDialog.voiceDone = false;
		ActivityVoiceSearch activity = Robolectric.buildActivity(ActivityVoiceSearch.class).setup().get();
		// This test registers no recognizer, so nothing is started for a result; back alone must
		// mark voice search done and finish.
		assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(SearchDialog.voiceDone);
		assertTrue(activity.isFinishing());
	}
}
