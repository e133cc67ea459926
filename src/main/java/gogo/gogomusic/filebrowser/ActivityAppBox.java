/*
 * Shows the installed plugin packages in a grid and manages them. collectApps scans the package
 * manager into AppGlobals.internalApps, which feeds the grid. Other matching packages go to
 * AppGlobals.gogoApps. refreshList rescans and rebinds the adapter on every resume. One touch
 * listener serves the help, back, net and update buttons: a press swaps in one background and a
 * release runs the action. The F1, F2 and F7 keys are replayed through that same listener. Tapping
 * a grid item launches an app package or restarts a service package. Back stops the service
 * plugins and returns to ActivityMain.
 */
package gogo.gogomusic.filebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.ActivityBrowser;
import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.pitch.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityAppBox extends ActivityDownLoad
{
    /**
     * Created once by refreshList and then rebound to the refreshed internalApps list.
     */
    private AppBoxAdapter adapter;
    private GridView appGrid;
    private Button backButton;
    /**
     * True until the delayed focus message has run once; used only on violin builds.
     */
    private boolean firstShow;
    private Handler focusHandler;
    private Button helpButton;
    public View.OnTouchListener touchListener;
    private Button switchButton;
    private Button updateButton;
    private TextView waitText;
    /**
     * Shared update dialog, created lazily by whichever path needs it first; its mode argument
     * picks what it shows.
     */
    public AppUpdateDialog dialog;

    public ActivityAppBox() {
        this.firstShow = true;
        // Runs on the thread that built the activity, so the timer in refreshList can move focus
        // to the first grid cell without touching views from the timer thread.
        this.focusHandler = new Handler() {
            public void handleMessage(final Message message) {
                ActivityAppBox.this.appGrid.setFocusable(true);
                ActivityAppBox.this.appGrid.requestFocusFromTouch();
                ActivityAppBox.this.appGrid.setSelected(true);
                ActivityAppBox.this.appGrid.setSelection(0);
                ActivityAppBox.this.firstShow = false;
            }
        };
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP. Down only swaps the pressed background, and
        // the button's action fires on release. Returning false lets the buttons keep their normal
        // touch handling.
        this.touchListener = (View.OnTouchListener)new View.OnTouchListener() {
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                if (view == ActivityAppBox.this.helpButton) {
                    switch (motionEvent.getAction()) {
                        case 1: {
                            ActivityAppBox.this.helpButton.setBackgroundResource(R.drawable.buttonblackhelp2);
                            final Intent intent = new Intent((Context)ActivityAppBox.this, (Class)ActivityBrowser.class);
                            // Old entries are cleared so that only this help page is stored under
                            // "url" when ActivityBrowser starts.
                            AppGlobals.clearUrls();
                            AppGlobals.putUrl("url", AppConfig.oemEdition ? "file:///android_asset/smart_help/appbox_page_oem_800.html" : "file:///android_asset/smart_help/appbox_page.html");
                            ActivityAppBox.this.startActivity(intent);
                            ActivityAppBox.this.overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
                            break;
                        }
                        case 0: {
                            ActivityAppBox.this.helpButton.setBackgroundResource(R.drawable.buttonblackhelp1);
                            break;
                        }
                    }
                }
                else if (view == ActivityAppBox.this.backButton) {
                    switch (motionEvent.getAction()) {
                        case 1: {
                            ActivityAppBox.this.backButton.setBackgroundResource(R.drawable.buttonblackback2);
                            ActivityAppBox.this.exitToMain();
                            break;
                        }
                        case 0: {
                            ActivityAppBox.this.backButton.setBackgroundResource(R.drawable.buttonblackback1);
                            break;
                        }
                    }
                }
                else if (view == ActivityAppBox.this.switchButton) {
                    switch (motionEvent.getAction()) {
                        case 1: {
                            // Without a network it only offers the network settings dialog; with
                            // one, it opens the dialog in mode 0. The released background is set
                            // in both cases.
                            if (!SettingDevice.isNetworkAvailable((Context)ActivityAppBox.this)) {
                                SettingDevice.showNetworkSettingsDialog(ActivityAppBox.this);
                            }
                            else {
                                if (ActivityAppBox.this.dialog == null) {
                                    ActivityAppBox.this.dialog = new AppUpdateDialog(ActivityAppBox.this);
                                }
                                ActivityAppBox.this.dialog.showWithMode(0);
                            }
                            ActivityAppBox.this.switchButton.setBackgroundResource(R.drawable.buttonblackappboxnet2);
                            break;
                        }
                        case 0: {
                            ActivityAppBox.this.switchButton.setBackgroundResource(R.drawable.buttonblackappboxnet1);
                            break;
                        }
                    }
                }
                else if (view == ActivityAppBox.this.updateButton) {
                    switch (motionEvent.getAction()) {
                        case 1: {
                            // The released background is set before the network check, because the
                            // no-network branch leaves the case early.
                            ActivityAppBox.this.updateButton.setBackgroundResource(R.drawable.buttonblackupdate2);
                            if (!SettingDevice.isNetworkAvailable((Context)ActivityAppBox.this)) {
                                SettingDevice.showNetworkSettingsDialog(ActivityAppBox.this);
                                break;
                            }
                            if (ActivityAppBox.this.dialog == null) {
                                ActivityAppBox.this.dialog = new AppUpdateDialog(ActivityAppBox.this);
                            }
                            ActivityAppBox.this.dialog.showWithMode(1);
                            break;
                        }
                        case 0: {
                            ActivityAppBox.this.updateButton.setBackgroundResource(R.drawable.buttonblackupdate1);
                            break;
                        }
                    }
                }
                return false;
            }
        };
    }
    
    /**
     * Reuses both lists in place when they already exist; both are created together, and reset
     * nulls both together. Names containing "gogo.gogomusic.service" or "gogo.gogomusic.app" go to
     * internalApps. Any other name containing "gogo.gogomusic" goes to gogoApps. For example,
     * "gogo.gogomusic.app.tuner" is a grid item, while "gogo.gogomusic.pitch" is not.
     */
    public static void collectApps(final Context context) {
        if (AppGlobals.internalApps == null) {
            AppGlobals.internalApps = new ArrayList<AppInfo>();
            AppGlobals.gogoApps = new ArrayList<AppInfo>();
        }
        else {
            AppGlobals.internalApps.clear();
            AppGlobals.gogoApps.clear();
        }
        final List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < installedPackages.size(); ++i) {
            final PackageInfo packageInfo = installedPackages.get(i);
            // Service and app plugins go to the grid, other gogo.gogomusic packages are kept apart
            if (packageInfo.packageName.indexOf("gogo.gogomusic.service") != -1 || packageInfo.packageName.indexOf("gogo.gogomusic.app") != -1) {
                final AppInfo appInfo = new AppInfo();
                appInfo.packageName = packageInfo.packageName;
                appInfo.versionName = packageInfo.versionName;
                appInfo.icon = context.getPackageManager().getApplicationIcon(packageInfo.applicationInfo);
                appInfo.label = context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
                AppGlobals.internalApps.add(appInfo);
            }
            else if (packageInfo.packageName.indexOf("gogo.gogomusic") != -1) {
                final AppInfo appInfo2 = new AppInfo();
                appInfo2.packageName = packageInfo.packageName;
                appInfo2.versionName = packageInfo.versionName;
                appInfo2.icon = context.getPackageManager().getApplicationIcon(packageInfo.applicationInfo);
                appInfo2.label = context.getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString();
                AppGlobals.gogoApps.add(appInfo2);
            }
        }
    }
    
    /**
     * F1 maps to the net button (ignored in oemEdition, where that button is hidden), F2 to
     * update, F7 to help, and repeats are skipped. Key down and up actions share the values 0 and
     * 1 with touch down and up. Since this runs from both onKeyDown and onKeyUp, a press shows the
     * pressed background and the release fires the action.
     */
    private boolean handleKeyShortcut(final int keyCode, final KeyEvent keyEvent) {
        boolean handled = false;
        if (keyEvent.getRepeatCount() == 0) {
            Button button;
            if (keyCode != KeyEvent.KEYCODE_F1) {
                if (keyCode != KeyEvent.KEYCODE_F2) {
                    if (keyCode != KeyEvent.KEYCODE_F7) {
                        return false;
                    }
                    button = this.helpButton;
                }
                else {
                    button = this.updateButton;
                }
            }
            else {
                if (AppConfig.oemEdition) {
                    return false;
                }
                button = this.switchButton;
            }
            // Forward the key as a touch on the matching button
            this.touchListener.onTouch((View)button, MotionEvent.obtain(0L, 0L, keyEvent.getAction(), 0.0f, 0.0f, 0.0f, 0.0f, 0, 0.0f, 0.0f, 0, 0));
            handled = true;
        }
        return handled;
    }
    
    /**
     * Needs internalApps to be filled, which onResume does through refreshList. Each service
     * plugin is stopped with an intent whose action is its package name, limited to that package,
     * and failures are ignored.
     */
    private void exitToMain() {
        for (int i = 0; i < AppGlobals.internalApps.size(); ++i) {
            if (AppGlobals.internalApps.get(i).packageName.indexOf("gogo.gogomusic.service") != -1) {
                try {
                    this.stopService(new Intent(AppGlobals.internalApps.get(i).packageName).setPackage(AppGlobals.internalApps.get(i).packageName));
                }
                catch (Exception ex) {}
            }
        }
        this.finish();
        AppGlobals.popActivity();
        this.startActivity(new Intent((Context)this, (Class)ActivityMain.class));
        this.overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
    }
    
    /**
     * Only mode 2 takes the package filter, which is set before the dialog is shown.
     */
    public void showDialog(final int mode, final String filter) {
        if (this.dialog == null) {
            this.dialog = new AppUpdateDialog(this);
        }
        if (mode == 2) {
            this.dialog.setPackageFilter(filter);
        }
        this.dialog.showWithMode(mode);
    }
    
    /**
     * A true argument only rescans the packages and leaves the views alone. With false, an empty
     * list shows the wait text beside the grid. Otherwise the grid is bound to internalApps, and
     * on the first violin showing focus moves to the first cell 200 ms later.
     */
    public void refreshList(final boolean b) {
        if (this.adapter == null) {
            this.adapter = new AppBoxAdapter(this);
        }
        collectApps((Context)this);
        if (!b) {
            if (AppGlobals.internalApps != null && AppGlobals.internalApps.size() > 0) {
                this.waitText.setVisibility(View.GONE);
                this.adapter.setItems(AppGlobals.internalApps);
                this.appGrid.setAdapter(this.adapter);
                this.appGrid.setVisibility(View.VISIBLE);
                this.adapter.notifyDataSetChanged();
                if (this.firstShow && (AppConfig.defaultInstrument.equals("violin") || AppConfig.violinEnabled)) {
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ActivityAppBox.this.focusHandler.sendEmptyMessage(0);
                        }
                    }, 200L);
                }
            }
            else {
                this.appGrid.setVisibility(View.VISIBLE);
                this.waitText.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public void launchApp(final String s) {
        if (s.indexOf("gogo.gogomusic.app") != -1) {
            this.startActivity(this.getPackageManager().getLaunchIntentForPackage(s));
            this.overridePendingTransition(R.anim.out_alpha, R.anim.enter_alpha);
        }
        else {
            try {
                this.stopService(new Intent(s).setPackage(s));
            }
            catch (Exception ex2) {
                final Exception ex = ex2;
                ex.printStackTrace();
            }
            this.startService(new Intent(s).setPackage(s));
        }
    }
    
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        SettingDevice.setFullScreen(this);
        AppGlobals.pushActivity(this);
        this.setContentView(R.layout.activityappbox);
        this.appGrid = (GridView)this.findViewById(R.id.appbox_grid);
        this.backButton = (Button)this.findViewById(R.id.appboxbtnblackback);
        this.switchButton = (Button)this.findViewById(R.id.appbox_button_switch);
        this.helpButton = (Button)this.findViewById(R.id.appbox_button_help);
        this.updateButton = (Button)this.findViewById(R.id.appbox_button_update);
        this.waitText = (TextView)this.findViewById(R.id.appBoxTextViewWait);
        this.helpButton.setOnTouchListener(this.touchListener);
        this.backButton.setOnTouchListener(this.touchListener);
        // The grid position indexes internalApps directly, which matches because refreshList binds
        // the adapter to that same list.
        this.appGrid.setOnItemClickListener((AdapterView.OnItemClickListener)new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                ActivityAppBox.this.launchApp(AppGlobals.internalApps.get(n).packageName);
            }
        });
        this.appGrid.setOnItemLongClickListener((AdapterView.OnItemLongClickListener)new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int n, final long n2) {
                new AppMenuDialog(ActivityAppBox.this).showForItem(n);
                return true;
            }
        });
        this.updateButton.setOnTouchListener(this.touchListener);
        // The oemEdition build hides the net button and never attaches the listener to it.
        if (AppConfig.oemEdition) {
            this.switchButton.setVisibility(View.GONE);
        }
        else {
            this.switchButton.setOnTouchListener(this.touchListener);
        }
    }
    
    public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
        boolean handled = false;
        // Back exits only on its first event. Other keys go through the shortcuts, and then the
        // default handling still runs, because the shortcut result is ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getRepeatCount() == 0) {
            this.exitToMain();
            handled = true;
        }
        else {
            this.handleKeyShortcut(keyCode, keyEvent);
            handled = super.onKeyDown(keyCode, keyEvent);
        }
        return handled;
    }
    
    public boolean onKeyUp(final int keyCode, final KeyEvent keyEvent) {
        this.handleKeyShortcut(keyCode, keyEvent);
        return super.onKeyUp(keyCode, keyEvent);
    }
    
    /**
     * Rescans on every return, so packages installed or removed meanwhile show up, and an open
     * dialog refreshes its own list too.
     */
    public void onResume() {
        super.onResume();
        this.refreshList(false);
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.refreshList();
        }
    }
}
