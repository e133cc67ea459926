/*
 * Opens ActivityBrowser on the URL stored under "url" in AppGlobals. It checks that the browser
 * loads that URL, registers itself as the top activity, and loads a followed link in its own
 * WebView. It then checks that Back goes back once through history before it finishes and clears
 * the top activity.
 */
package gogo.gogomusic.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.webkit.WebView;

import com.jalrevex.ring.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ActivityBrowserTest {
	@Test
	public void opensTheUrlAndGoesBackThroughItsPages() {
		AppGlobals.reset();
		AppGlobals.putUrl("url", "file:///android_asset/smart_help/main_page.html");
		ActivityBrowser browser = Robolectric.buildActivity(ActivityBrowser.class).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.webView);
		ShadowWebView shadow = (ShadowWebView) Shadow.extract(web);
		assertEquals("file:///android_asset/smart_help/main_page.html", shadow.getLastLoadedUrl());
		assertSame(browser, AppGlobals.getTopActivity());
		// ShadowWebView keeps no history of its own, so each loaded URL is pushed, which gives
		// goBack something to return to.
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());

		shadow.getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/smart_help/medal_page.html");
		assertEquals("file:///android_asset/smart_help/medal_page.html", shadow.getLastLoadedUrl());
		shadow.pushEntryToHistory(shadow.getLastLoadedUrl());

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The first Back, with two entries, calls goBack and keeps the activity. The second one
		// finds nothing left and finishes it.
		assertFalse(browser.isFinishing());
		assertEquals(1, shadow.getGoBackInvocations());
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(browser.isFinishing());
		assertEquals(null, AppGlobals.getTopActivity());
	}
}
