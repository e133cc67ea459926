/*
 * Runs a single dialog that manages the app's local player accounts. It has six pages: user info,
 * account manager, password setting, account switch, forum binding and new-account creation. Pages
 * sit on a small stack: pushPage adds one and reloads it, goBack pops one, re-activates
 * currentAccount and redraws the page below, and popping the last page cancels the dialog. One
 * click listener dispatches on the page at the top of the stack. Forum binding logs in on a timer
 * thread and reports back through a Handler, which updates the account and pops the bind page.
 */
package gogo.gogomusic.filebrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.ScaleHandle;
import gogo.gogomusic.common.PlayerConfig;
import gogo.gogomusic.common.ActivityBrowser;
import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.common.Protocol;
import gogo.gogomusic.common.RequestClient;
import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.common.SmartEncrypt;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class UserInfoDialog extends Dialog  {

	/**
	 * Kept for starting activities, building dialogs and reading or saving accounts through
	 * PlayerConfig.
	 */
	private Context context;
	/**
	 * Account the bind page attaches a forum login to; it is either currentAccount or the account
	 * being built on the new-account page.
	 */
	private PlayerConfig bindAccount;
	private PlayerConfig currentAccount;
	/**
	 * Account picked in the switch grid; it is null until the user taps an entry and is reset each
	 * time the switch page is redrawn.
	 */
	private PlayerConfig switchTarget;
	/**
	 * Account being built on the new-account page; it is replaced with a fresh PlayerConfig
	 * whenever that page is pushed, but kept when the page is returned to with goBack.
	 */
	private PlayerConfig newAccount;
	/**
	 * Timer of the latest bind request; a new request cancels it first.
	 */
	private Timer bindTimer;
	private UserSwitchAdapter switchAdapter;
	private UserManagerAdapter managerAdapter;

	/**
	 * Page stack of MODE_* values, with modeIndex as its top (-1 when empty); it holds at most ten
	 * pages.
	 */
	private int modeStack[] = new int[10];
	private int modeIndex = -1;
	/**
	 * Set only by showMode; after a successful bind it makes the dialog call accountListener as
	 * well.
	 */
	private boolean callbackPending = false;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen.
	 */
	private Toast toast;

	private TableLayout userInfoLayout;
	private TableLayout managerLayout;
	private TableLayout newAccountLayout;
	private TableLayout setPwdLayout;
	private TableLayout switchLayout;
	private TableLayout bindLayout;

	private Button bindOkButton;
	private Button bindReturnButton;
	private TextView bindRegisterText;
	private EditText bindForumNameEdit;
	private EditText bindPwdEdit;
	private TextView bindNameText;

	private Button managerNewButton;
	private Button managerReturnButton;
	private ListView managerList;
	private TextView managerTipText;

	private Button switchOkButton;
	private Button switchReturnButton;
	private GridView switchGrid;
	private TextView switchNameText;
	private TextView switchTipText;
	private EditText switchPwdEdit;
	private TextView switchPwdLabel;

	private EditText newNameEdit;
	private EditText newPwdEdit;
	private TextView newForumNameText;
	private TextView newBindText;
	private Button newReturnButton;
	private Button newSaveButton;

	private TextView nameText;
	private TextView forumNameText;
	private TextView historyScoreText;
	private TextView availableScoreText;
	private TextView tipText;

	private TextView bindEntryText;
	private TextView switchCountText;
	private Button helpButton;
	private Button managerButton;
	private Button setButton;
	private Button cancelButton;

	private EditText setOldPwdEdit;
	private EditText setNewPwdEdit;
	private TextView setOldPwdLabel;
	private Button setOkButton;
	private Button setReturnButton;

	private ActionCallback accountListener;

	/**
	 * initViews must run before pushPage, because switchPage hides and shows the layouts it looks
	 * up, and currentAccount must be loaded first because the user info page reads it.
	 */
	public UserInfoDialog(Context context, ActionCallback loginListener) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialoguserinfo);
		initViews();

		currentAccount = AppConfig.getCurrentAccount(context);
		modeIndex = -1;
		pushPage(MODE_USERINFO_PAGE);
		bindTimer = null;
		
		this.accountListener = loginListener;
	}
	
	
	static final int MODE_USERINFO_PAGE = 0;
	static final int MODE_MANAGER_PAGE = 1;
	static final int MODE_SET_PAGE = 2;
	static final int MODE_SWITCH_PAGE = 3;
	static final int MODE_BIND_PAGE = 4;
	static final int MODE_NEW_PAGE = 5;

	/**
	 * The account is re-activated before the page below is redrawn, so that page shows
	 * currentAccount. After a switch, currentAccount already holds the chosen account at this
	 * point. Passing false keeps the new-account page's typed data when the user comes back from
	 * binding.
	 */
	private void goBack() {
		modeIndex--;
		if(modeIndex < 0) {
			cancel();
		} else {
			PlayerConfig.activate(currentAccount, context);
			int mode = modeStack[modeIndex];
			switchPage(mode, false);
		}
	}
	
	/**
	 * All six layouts are hidden first, so only the page for mode is visible afterwards;
	 * reloadContent matters only to the new-account page.
	 */
	private void switchPage(int mode, boolean reloadContent) {
		userInfoLayout.setVisibility(View.GONE);
		managerLayout.setVisibility(View.GONE);
		newAccountLayout.setVisibility(View.GONE);
		setPwdLayout.setVisibility(View.GONE);
		switchLayout.setVisibility(View.GONE);
		bindLayout.setVisibility(View.GONE);

		switch(mode) {
		case MODE_USERINFO_PAGE:
			userInfoLayout.setVisibility(View.VISIBLE);
			refreshUserInfoPage();
			break;
		case MODE_MANAGER_PAGE:
			managerLayout.setVisibility(View.VISIBLE);
			refreshManagerPage();
			break;
		case MODE_SET_PAGE:
			setPwdLayout.setVisibility(View.VISIBLE);
			refreshSetPage();
			break;
		case MODE_SWITCH_PAGE:
			switchLayout.setVisibility(View.VISIBLE);
			refreshSwitchPage();
			break;
		case MODE_BIND_PAGE:
			bindLayout.setVisibility(View.VISIBLE);
			refreshBindPage();
			break;
		case MODE_NEW_PAGE:
			newAccountLayout.setVisibility(View.VISIBLE);
			refreshNewPage(reloadContent);
			break;
			
		}
	}


	/**
	 * Created with no Looper argument, so it is bound to the thread that builds the dialog; the
	 * timer thread in bindForum posts codes 1 to 4 here for the UI work.
	 */
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				showToast("账号绑定成功！", false);
				// The session is built from the edit fields as they read when the result arrives,
				// with the password hashed again by md5, matching what bindForum sent.
				bindAccount.setSession(bindForumNameEdit.getText().toString().trim(), 
									Protocol.md5(bindPwdEdit.getText().toString().trim()));
				goBack();
				// After the pop, index 0 means the bind page was opened straight from the user
				// info page, or by showMode on top of it, so bindAccount is saved here. When
				// binding from the new-account page, the pop lands on that page at index 2 and the
				// account is saved later by its Save button.
				if(modeIndex == 0)
					PlayerConfig.saveAccount(bindAccount, context);
				if(callbackPending) {
					accountListener.onAction();
				}
				break;
			case 2:
				showToast("密码错误！", false);
				break;
			case 3:
				showToast("用户名不存在！", false);
				break; 
			case 4:
				showToast("网络原因，绑定失败！", false);
			default:
				break;
			}
			// The waiting indicator is hidden for every result code, including unknown ones.
			final LinearLayout layout = (LinearLayout) findViewById(R.id.userinfoLinearLayoutBindWaiting);
			layout.setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * password arrives already md5-hashed. The waiting indicator stays up until resultHandler
	 * handles the reply.
	 */
	private void bindForum(final String forumName, final String password) {
		final LinearLayout layout = (LinearLayout) findViewById(R.id.userinfoLinearLayoutBindWaiting);
		layout.setVisibility(View.VISIBLE);
		
        if (bindTimer != null)
        	bindTimer.cancel();
        // The task runs at once on the timer's own background thread, so the network login never
        // blocks the UI thread.
        final Timer timer = new Timer();
        bindTimer = timer;
        timer.schedule(new TimerTask() {
            public void run() {
            	RequestClient client = new RequestClient();
                int res = client.login(forumName, password);
                // 506: success, 507: wrong password, 508: user does not exist
                if(res == 506)
                	resultHandler.sendEmptyMessage(1);
                else if(res == 507)
                	resultHandler.sendEmptyMessage(2);
                else if(res == 508)
                	resultHandler.sendEmptyMessage(3);
                else {
                	// Every code other than the three above, including failures in the request
                	// itself, is reported as a network failure.
                	resultHandler.sendEmptyMessage(4);
                }
                // The timer cancels itself after its one run, which ends its thread.
                timer.cancel();
            }
        }, 0);
		
	}

	/**
	 * Shared by every button of every page; it acts only on the page at the top of the stack, so
	 * clicks are matched against that page's views alone.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		public void onClick(View v) {
			int nowMode = modeStack[modeIndex];
			Intent intent;
			switch(nowMode){
			case MODE_BIND_PAGE:
				if(v == bindOkButton) {
					// No bind request is made without a network connection; the user is offered
					// the Wi-Fi settings instead.
					if (!SettingDevice.isNetworkAvailable(context)) {
						showNetworkDialog();
						return;
					}
					String name = bindForumNameEdit.getText().toString().trim();
					String password =  bindPwdEdit.getText().toString().trim();
					if(name.length() > 0 && password.length() > 0) {
						// Both fields are trimmed first, and only their md5 hash is sent.
						bindForum(name ,Protocol.md5(password));
					} else {
						showToast("论坛账号和密码都不能为空！", false);
					}
				} else if(v == bindRegisterText) {
					if(!SettingDevice.isNetworkAvailable(context)) {
						showNetworkDialog();
						return;
					}
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/bbs/register.php"));
					context.startActivity(intent);
				} else if(v == bindReturnButton) {
					goBack();
				}
				break;
				
			case MODE_USERINFO_PAGE:
				if(v == cancelButton) {
					cancel();
				} else if(v == bindEntryText) {
					// The user info page binds the current account; the new-account page sets
					// bindAccount to newAccount instead.
					bindAccount = currentAccount;
					pushPage(MODE_BIND_PAGE);
				} else if(v == helpButton) {
					intent = new Intent(context, ActivityBrowser.class);
					// The shared params are cleared first, so the browser activity is left with
					// only this url entry.
					AppConfig.clearParams();
					AppConfig.putParam("url", "file:///android_asset/smart_help/account_page.html");
					context.startActivity(intent);
				} else if(v == managerButton) {
					pushPage(MODE_MANAGER_PAGE);
				} else if(v == setButton) {
					pushPage(MODE_SET_PAGE);
				} else if(v == switchCountText) {
					pushPage(MODE_SWITCH_PAGE);			
				}
				break;
			
			case MODE_MANAGER_PAGE:
				if(v == managerNewButton) {
					pushPage(MODE_NEW_PAGE);
				} else if(v == managerReturnButton) {
					goBack();
				}
				break;
				
			// Save and Return both end in goBack below; any other view returns early, which also
			// covers the bind link that pushed a page.
			case MODE_NEW_PAGE:
				if(v == newBindText) {
					bindAccount = newAccount;
					pushPage(MODE_BIND_PAGE);
					return;
				} else if(v == newSaveButton) {
					String name = newNameEdit.getText().toString().trim();
					String password = newPwdEdit.getText().toString().trim();
					if(name == null || name.length() <= 0) {
						showToast("账号输入不能为空！", false);
						return ;
					}
					// A name is accepted only if it is non-empty after trimming, has none of : ? *
					// < > / \, has at most 16 characters and is not already in listAccounts. For
					// example, a 16-character name passes and a 17-character one is rejected.
					if(name.indexOf(":") >= 0 || name.indexOf("?") >= 0 || name.indexOf("*") >= 0 || name.indexOf("<") >= 0 ||
						name.indexOf(">") >= 0 || name.indexOf("/") >= 0 || name.indexOf("\\") >= 0) {
						showToast("输入的账号不能包含“: ? * < > / \\ ”", false);
						return ;
					}
					if(name.length() > 16) {
						showToast("账号长度不能超过16字符！", false);
						return ;
					}
					ArrayList<String> namelist = PlayerConfig.listAccounts(context);
					int i;
					for(i=0;i<namelist.size();i++) {
						if(namelist.get(i).equals(name))
							break ;
					}
					if(i < namelist.size()) {
						showToast("此账号名称已经存在，请换个账号！", false);
						return ;
					}
					// A password may have at most 15 characters. An empty password leaves the new
					// account without one, so switching to it needs no password.
					if(password.length() >= 16) {
						showToast("密码长度不能超过15字符！", false);
						return ;
					}
					newAccount.setUserName(name);
					if(password.length() > 0 && password.length() < 16)
						newAccount.setPassword(SmartEncrypt.encrypt(password));
					PlayerConfig.saveAccount(newAccount, context);
					showToast("新建账号成功! ", false);
				} else if(v != newReturnButton) {
					return;
				}
				goBack();
				break;
			
			case MODE_SET_PAGE:
				// The old password is checked only when one is stored. The typed old password is
				// encrypted without trimming, while the new one is trimmed.
				if(v == setOkButton) {
					
					if(currentAccount.getPassword() != null && 
					 !(SmartEncrypt.encrypt(setOldPwdEdit.getText().toString())).equals(currentAccount.getPassword())) {
						showToast("输入旧密码错误！", false);
						return ;
					}
					String s =setNewPwdEdit.getText().toString().trim() ;
					if(s.length() >= 16) {
						showToast("密码长度不能超过15字符！", false);
						return ;
					}
					// A new password of 1 to 15 characters is encrypted and stored; an empty one
					// clears the password.
					if(s.length() > 0 && s.length() < 16) {
						currentAccount.setPassword(SmartEncrypt.encrypt(s));
						showToast("密码设置成功!", false);
					} else {
						currentAccount.setPassword(null);
						showToast("密码清除成功！", false);
					}
					PlayerConfig.saveAccount(currentAccount, context);	
				} else if (v != setReturnButton) {
					return;
				}
				goBack();
				break;
			
			case MODE_SWITCH_PAGE:
				if(v == switchOkButton) {
					// switchTarget is assigned to currentAccount before goBack, so goBack's
					// activate call switches the app to the chosen account before the listener
					// runs.
					if(switchTarget != null) {
						if(switchTarget.getPassword() != null && 
						   !(SmartEncrypt.encrypt(switchPwdEdit.getText().toString())).equals(switchTarget.getPassword())){
							showToast("密码错误！", false);
							return ;
						}
						currentAccount = switchTarget;
						goBack();
						accountListener.onAction();
					} else {
						showToast("你还未选择你要切换的账号！", false);
					}
				} else if(v == switchReturnButton) {
					goBack();
				}
			}					
		}
	};
	

	/**
	 * Finds every view of the six pages, attaches the two adapters and routes all buttons and link
	 * texts to the one clickListener.
	 */
	private void initViews() {
		userInfoLayout = (TableLayout) findViewById(R.id.userinfoTableLayoutUserInfo);
		managerLayout = (TableLayout) findViewById(R.id.userinfoTableLayoutManager);
		newAccountLayout = (TableLayout) findViewById(R.id.userinfoTableLayoutNew);
		setPwdLayout = (TableLayout) findViewById(R.id.userinfoTableLayoutSet);
		switchLayout = (TableLayout) findViewById(R.id.userinfoTableLayoutSwitch);
		bindLayout = (TableLayout) findViewById(R.id.userinfoTableLayoutBind);

		nameText = (TextView) findViewById(R.id.userInfoTextViewName);
		forumNameText = (TextView) findViewById(R.id.userInfoTextViewForumName);
		historyScoreText = (TextView) findViewById(R.id.userInfoTextViewHistoryScore);
		tipText = (TextView) findViewById(R.id.userInfoTextViewTip);
		availableScoreText = (TextView) findViewById(R.id.userInfoTextViewAvaibleScore);
		bindEntryText = (TextView) findViewById(R.id.userInfoButtonBind);
		helpButton = (Button) findViewById(R.id.userInfoButtonHelp);
		managerButton = (Button) findViewById(R.id.userInfoButtonManager);
		setButton = (Button) findViewById(R.id.userInfoButtonSet);
		switchCountText = (TextView) findViewById(R.id.userInfoButtonSwitchCount);
		cancelButton = (Button) findViewById(R.id.userInfoButtonCancel);

		setNewPwdEdit = (EditText) findViewById(R.id.userInfoEditTextSetNewPwd);
		setOldPwdEdit = (EditText) findViewById(R.id.userInfoEditTextSetOldPwd);
		setOldPwdLabel = (TextView)findViewById(R.id.userInfoTextViewSetOldPwd);
		setOkButton = (Button) findViewById(R.id.userInfoButtonSetOk);
		setReturnButton = (Button) findViewById(R.id.userInfoButtonSetReturn);

		bindNameText = (TextView) findViewById(R.id.userinfoTextViewBindName);
		bindForumNameEdit = (EditText) findViewById(R.id.userInfoEditTextBindForumName);
		bindPwdEdit = (EditText) findViewById(R.id.userinfoEditTextBindPwd);
		bindRegisterText = (TextView) findViewById(R.id.userInfoButtonBindRegist);
		bindOkButton = (Button) findViewById(R.id.userInfoButtonBindOk);
		bindReturnButton = (Button) findViewById(R.id.userInfoButtonBindReturn);
        
		managerNewButton = (Button) findViewById(R.id.userInfoButtonManagerNew);
		managerReturnButton = (Button) findViewById(R.id.userInfoButtonManagerReturn); 
		managerList = (ListView) findViewById(R.id.userinfoListViewManager);
		managerTipText = (TextView) findViewById(R.id.userinfoTextViewManagerTip);
		
        switchOkButton = (Button) findViewById(R.id.userInfoButtonSwitchOk);
        switchReturnButton = (Button) findViewById(R.id.userInfoButtonSwitchReturn);
        switchNameText = (TextView) findViewById(R.id.userinfoTextViewSwitchName);
        switchTipText = (TextView) findViewById(R.id.userinfoTextViewSwitchTip);
        switchPwdEdit = (EditText) findViewById(R.id.userinfoEditTextSwitchPwd);
        switchPwdLabel = (TextView) findViewById(R.id.userinfoTextViewSwitchPwd);

        newNameEdit = (EditText) findViewById(R.id.userinfoEditTextNewName);
        newPwdEdit = (EditText) findViewById(R.id.userinfoEditTextNewPwd);
        newForumNameText = (TextView) findViewById(R.id.userInfoTextViewNewForumName);
        newBindText = (TextView) findViewById(R.id.userInfoButtonNewBind);
        newReturnButton =(Button)findViewById(R.id.userInfoButtonNewReturn);
        newSaveButton = (Button)findViewById(R.id.userInfoButtonNewSave);

        switchGrid = (GridView) findViewById(R.id.userinfoGridViewSwitch);
        managerAdapter = new UserManagerAdapter(context);
        UserSwitchAdapter switchadapter = new UserSwitchAdapter(context);
        switchAdapter = switchadapter;
        switchGrid.setAdapter(switchadapter);
        managerList.setAdapter(managerAdapter);
        
    	switchOkButton.setOnClickListener(clickListener);
    	switchReturnButton.setOnClickListener(clickListener);
    	newBindText.setOnClickListener(clickListener);
    	newReturnButton.setOnClickListener(clickListener);
    	newSaveButton.setOnClickListener(clickListener);
    	managerNewButton.setOnClickListener(clickListener);
    	managerReturnButton.setOnClickListener(clickListener);
    	bindRegisterText.setOnClickListener(clickListener);
    	bindOkButton.setOnClickListener(clickListener);
    	bindReturnButton.setOnClickListener(clickListener);
    	cancelButton.setOnClickListener(clickListener);
    	bindEntryText.setOnClickListener(clickListener);
    	helpButton.setOnClickListener(clickListener);
    	managerButton.setOnClickListener(clickListener);
    	setButton.setOnClickListener(clickListener);
    	switchCountText.setOnClickListener(clickListener);
    	setOkButton.setOnClickListener(clickListener);
    	setReturnButton.setOnClickListener(clickListener);
    	
		switchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
		public void onItemClick(AdapterView<?> parent, View adapterView, //点击GridView子组件项时触发的监听器 
		      int id, long arg3) { 
		    // id here is the grid position; the name at that position is loaded as a full account
		    // so its password state can be checked.
		    switchNameText.setText(switchAdapter.getNameAt(id));
		    switchTarget = PlayerConfig.openAccount(switchAdapter.getNameAt(id), context);
		    switchTipText.setVisibility(View.VISIBLE);
		    // The password field and label appear only when the chosen account has a password,
		    // which matches the check made by the OK button.
		    if(switchTarget.getPassword() != null) {
		    	switchPwdEdit.setVisibility(View.VISIBLE);
		    	switchPwdLabel.setVisibility(View.VISIBLE);
		    	switchTipText.setText("此账号有口令保护，你在切换到此账号前必须输入正确的口令。");
		    } else {
		    	switchPwdEdit.setVisibility(View.INVISIBLE);
		    	switchPwdLabel.setVisibility(View.INVISIBLE);
		    	switchTipText.setText("此账号没有设置口令保护，你可以直接点击确定切换。");
		    }
		  } 
		});
        managerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}

         });
	}

	/**
	 * It always reloads the page, so pushing the new-account page starts a fresh account and
	 * clears its fields.
	 */
	private void pushPage(int mode) {
		modeIndex ++;
		modeStack[modeIndex] = mode;
		switchPage(mode, true);
	}
	/**
	 * The positive button opens the system Wi-Fi settings; the negative button only closes the
	 * prompt.
	 */
	private void showNetworkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("您的设备目前还未连接上网络，是否立即设置连接？");
		builder.setPositiveButton("设置",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialoginterface, int i) {
					context.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
				}		
		});
		builder.setNegativeButton("取消", null);
		builder.show();
	}
	
	/**
	 * The forum fields are emptied and the waiting indicator is hidden, so nothing is left over
	 * from an earlier bind attempt.
	 */
	private void refreshBindPage() {
		bindNameText.setText(bindAccount.getUserName());
		bindForumNameEdit.setText("");
		bindPwdEdit.setText("");
		// The underline makes the text look like a link; clicking it opens the registration page
		// in a browser.
		bindRegisterText.setText(Html.fromHtml("<u> 注册 </u>"));
		LinearLayout layout = (LinearLayout) findViewById(R.id.userinfoLinearLayoutBindWaiting);
		layout.setVisibility(View.INVISIBLE);
		PlayerConfig.saveAccount(currentAccount, context);
	}

	private void refreshNewPage(boolean erase) {
		String str;

		// erase is true on a push and false on goBack, so returning from the bind page keeps the
		// typed name and password and shows the bound forum name.
		if(erase) {
			newAccount = new PlayerConfig();
			newNameEdit.setText("");
			newPwdEdit.setText("");
		}
		// A null session id is shown as an empty text.
		if(newAccount.getSessionId() != null)
			str = newAccount.getSessionId();
		else
			str = "";
		newForumNameText.setText(str);
		newBindText.setText(Html.fromHtml("<u> 绑定 </u>"));
		PlayerConfig.saveAccount(currentAccount, context);
	}

	/**
	 * Fills the page from currentAccount; the manager button is shown only for kind 0 accounts, so
	 * only those can open the manager page.
	 */
	private void refreshUserInfoPage() {
		nameText.setText(currentAccount.getUserName());
		if(currentAccount.getSessionId() != null)
			forumNameText.setText(currentAccount.getSessionId());
		else
			forumNameText.setText("");
		ScaleHandle settings = currentAccount.getSettings();
		historyScoreText.setText(""+settings.getHistoryScore());
		availableScoreText.setText(""+settings.getScore(8));
		if(currentAccount.getKind() == 0) {
			tipText.setText("此账号为管理员账号，可以管理其他账号!");
			managerButton.setVisibility(View.VISIBLE);
		} else {
			tipText.setText("此账号为普通用户账号，如果要管理其他账号，需要切换到管理员!");
			managerButton.setVisibility(View.GONE);
		}
		bindEntryText.setText(Html.fromHtml("<u> 绑定论坛账号 </u>"));
		switchCountText.setText(Html.fromHtml("<u> 切换账号 </u>"));
	}

	/**
	 * The tip is picked before "admin" is removed, so a list holding only one account gives the
	 * "no other accounts" text. Only the first "admin" entry is taken out of the list.
	 */
	private void refreshManagerPage() {
		ArrayList<String> nameList = PlayerConfig.listAccounts(context);
		if(nameList.size() <=1)
			managerTipText.setText("您还没有新建任何其他账号!");
		else
			managerTipText.setText("下面列出的是本机新建的所有账号!");
		for(int i=0;i<nameList.size();i++) {
			if(nameList.get(i).equals("admin")) {
				nameList.remove(i);
				break;
			}
		}
		managerAdapter.setItems(nameList);
		managerAdapter.notifyDataSetChanged();
		
		PlayerConfig.saveAccount(currentAccount, context);
	}

	private void refreshSetPage() {
		PlayerConfig.saveAccount(currentAccount, context);
		setNewPwdEdit.setText("");
		setOldPwdEdit.setText("");
		if(currentAccount.getPassword() != null) {
			setOldPwdEdit.setVisibility(View.VISIBLE);
			setOldPwdLabel.setVisibility(View.VISIBLE);
		} else {
			setOldPwdEdit.setVisibility(View.INVISIBLE);
			setOldPwdLabel.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Starts with no selection: switchTarget is null and the password row and tip are hidden until
	 * a grid item is tapped.
	 */
	private void refreshSwitchPage() {
		switchTarget = null;
		switchPwdEdit.setText("");
		switchNameText.setText("");
		switchPwdEdit.setVisibility(View.INVISIBLE);
		switchTipText.setVisibility(View.INVISIBLE);
		switchPwdLabel.setVisibility(View.INVISIBLE);

		ArrayList<String> nameList= PlayerConfig.listAccounts(context);
		switchAdapter.setItems(nameList);
		switchAdapter.notifyDataSetChanged();
		PlayerConfig.saveAccount(currentAccount, context);
	}

	/**
	 * Shows the dialog and pushes mode on top of the user info page that the constructor pushed.
	 * Returning from it therefore lands on user info, and a successful bind also calls the
	 * listener.
	 */
	public void showMode(int mode) {
		super.show();
		callbackPending = true;
		bindAccount = currentAccount;
		pushPage(mode);
	}
    /**
     * longmode only affects the first call, which creates the Toast; later calls keep that first
     * duration and change only the text. Any exception from the Toast is printed and swallowed.
     */
    public void showToast(String text, boolean longmode) {
    	try {
    		if (toast == null) {
    			toast = Toast.makeText(context, text, longmode ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    		} else {
    			toast.setText(text);
    		}
    		toast.show();    		
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}	
    }
    
    @Override
	public void cancel() {
		super.cancel();
	}
    
	 @Override 
	 public boolean onKeyDown(int keyCode, KeyEvent event) { 
	   // Only the first back press is handled (repeat count 0). It closes the whole dialog
	   // whatever the stack depth, and re-activates currentAccount first only when the manager or
	   // switch page is on top.
	   if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
	     if(modeStack[modeIndex] == MODE_MANAGER_PAGE || modeStack[modeIndex] == MODE_SWITCH_PAGE)
	       PlayerConfig.activate(currentAccount, context);
	     cancel();
	   } 
	   return false; 
	 }
	
}
