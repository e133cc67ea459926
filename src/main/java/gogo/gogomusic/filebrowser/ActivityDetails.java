/*
 * Shows the local HTML file named by the "path" extra in a WebView with JavaScript on, and keeps
 * followed links inside that view. Back walks the page history, then scrolls to the top, and only
 * then leaves. Leaving pops this activity off the AppGlobals stack and starts a fresh instance of
 * the class now on top.
 */
package gogo.gogomusic.filebrowser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;

public class ActivityDetails extends Activity
{
    private String path;
    private WebView webView;
    
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activityweb);
        AppGlobals.pushActivity((Activity)this);
        // The intent must carry extras with a "path" string.
        this.path = this.getIntent().getExtras().getString("path");
        (this.webView = (WebView)this.findViewById(R.id.webView)).getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        this.webView.setWebViewClient((WebViewClient)new WebViewClient() {
            public boolean shouldOverrideUrlLoading(final WebView webView, final String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        this.webView.loadUrl("file:///" + this.path);
    }
    
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            }
            else if (this.webView.getScrollY() > 0) {
                this.webView.scrollTo(0, 0);
            }
            else {
                this.finish();
                // The pop must come before getTopActivity so the restart targets the activity
                // beneath this one.
                AppGlobals.popActivity();
                if (this.webView != null) {
                    this.webView.getScrollY();
                    this.webView.destroy();
                }
                this.startActivity(new Intent(this, ((Object)AppGlobals.getTopActivity()).getClass()));
                this.overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
                System.gc();
            }
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
    
    protected void onDestroy() {
        // Pops only while still on top, so an exit through the back key, which already popped, is
        // not popped a second time.
        if (AppGlobals.getTopActivity() == this) {
            AppGlobals.popActivity();
        }
        super.onDestroy();
    }
}
