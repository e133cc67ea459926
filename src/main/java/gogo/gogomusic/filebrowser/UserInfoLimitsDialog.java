/*
 * Lets the user edit an account's four player options, each an on/off switch plus a choice. The
 * edits go into a gogo.gogomusic.common.PlayerConfig account object, which changes in place as
 * boxes are toggled. Score uses soundEnabled and level, record uses rememberPassword and wifiOnly,
 * tempo uses vip and offline, and protect-eye uses autoLogin and notifyEnabled. OK saves the
 * account and copies the choices whose switch is on into the player-side PlayerConfig stored under
 * the account's key prefix. Every close goes through cancel, which restores the snapshot taken at
 * opening or at the last OK.
 */
package gogo.gogomusic.filebrowser;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.player.PlayerConfig;

public class UserInfoLimitsDialog extends Dialog {

	// 上下文
	private Context context;

	// 传入的帐号信息
	private gogo.gogomusic.common.PlayerConfig userInfo;

	// 打开对话框(或上次确定)时的帐号设置, 取消时恢复
	private boolean origSoundEnabled, origRememberPassword, origVip, origAutoLogin;
	private boolean origNotifyEnabled, origOffline, origWifiOnly;
	private int origLevel;

	// 几个CheckBox用于开启选项
	private CheckBox scoreCheckBox;
	private CheckBox recordCheckBox;
	private CheckBox tempoCheckBox;
	private CheckBox protectEyeCheckBox;

	// 各种选项对应的RadioButton
	private RadioButton scoreRadios[] = new RadioButton[4];
	private RadioButton recordCloseRadio;
	private RadioButton record1Radio;
	private RadioButton tempoCloseRadio;
	private RadioButton tempoOpenRadio;
	private RadioButton protectEyeCloseRadio;
	private RadioButton protectEyeOpenRadio;

	// 两个底部按钮
	private Button okButton;
	private Button cancelButton;

	// CheckBox的响应
	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
		// This fires for user taps and for setChecked calls made by the update methods. Each
		// branch writes the new state into userInfo and re-syncs that option's radios, so their
		// enabled and checked states match the fields.
		public void onCheckedChanged(CompoundButton v, boolean checked) {
			// 以下的CheckBox用于切换是否开启
			if (v == scoreCheckBox) {
				userInfo.soundEnabled = scoreCheckBox.isChecked();
				updateScoreOptions();
			} else if (v == recordCheckBox) {
				userInfo.rememberPassword = recordCheckBox.isChecked();
				updateRecordOptions();
			} else if (v == tempoCheckBox) {
				userInfo.vip = tempoCheckBox.isChecked();
				updateTempoOptions();
			} else if (v == protectEyeCheckBox) {
				userInfo.autoLogin = protectEyeCheckBox.isChecked();
				updateProtectEyeOptions();
			} else {
				// 只处理被选中的RadioButton
				if (v.isChecked() == false) {
					// An unchecked event comes from a radio being cleared, often by an update
					// method when its partner is chosen. Treating it as a choice would flip the
					// field back: picking record1Radio clears recordCloseRadio, which would
					// otherwise set wifiOnly to false.
					return;
				}
				// 四个难度其中之一的选中
				for (int i = 0; i < scoreRadios.length; i++) {
					// The radio's index in scoreRadios becomes the level, so the array order fixes
					// the mapping: Close is 0, and Score1 to Score3 are 1 to 3.
					if (scoreRadios[i] == v) {
						userInfo.level = i;
						updateScoreOptions();
						return;
					}
				}
				// 护眼模式的开关
				if (v == protectEyeCloseRadio) {
					userInfo.notifyEnabled = false;
					updateProtectEyeOptions();
					return;
				}
				if (v == protectEyeOpenRadio) {
					userInfo.notifyEnabled = true;
					updateProtectEyeOptions();
					return;
				}
				// 慢速模式的开关
				if (v == tempoCloseRadio) {
					userInfo.offline = false;
					updateTempoOptions();
					return;
				}
				if (v == tempoOpenRadio) {
					userInfo.offline = true;
					updateTempoOptions();
					return;
				}
				// 录音模式的开关
				if (v == recordCloseRadio) {
					userInfo.wifiOnly = false;
					updateRecordOptions();
					return;
				}
				if (v == record1Radio) {
					userInfo.wifiOnly = true;
					updateRecordOptions();
					return;
				}
			}
		}
	};

	/* 处理底部两个按钮的监听器 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 点"确定"保存设置
			if (v == okButton) {
				// 保存对帐号可设置项目
				gogo.gogomusic.common.PlayerConfig.saveAccount(userInfo, context);
				// This is the player-side PlayerConfig imported above, loaded and saved under the
				// account's key prefix, not the fully qualified account class.
				PlayerConfig config = PlayerConfig.load(userInfo.getKeyPrefix());
				// A choice is copied only while its switch is on; with a switch off, the stored
				// player value is left unchanged. Example: vip true and offline false set
				// tempoEnabled to false.
				if (userInfo.autoLogin) {
					config.sectionLoop = userInfo.notifyEnabled;
				}
				if (userInfo.vip) {
					config.tempoEnabled = userInfo.offline;
				}
				if (userInfo.soundEnabled) {
					config.scoreMode = userInfo.level;
				}
				if (userInfo.rememberPassword) {
					config.recordEnabled = userInfo.wifiOnly;
				}
				PlayerConfig.save(userInfo.getKeyPrefix(), config);
				// The snapshot must be refreshed here because the cancel call below restores it;
				// without this step, the values just saved would be rolled back in userInfo.
				keepOriginalValues();
			}
			// 关闭对话框
			UserInfoLimitsDialog.this.cancel();
		}
	};

	public UserInfoLimitsDialog(Context context, gogo.gogomusic.common.PlayerConfig userInfo) {
		super(context);
		this.context = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialoguserinfolimits);
		
		// 底部按钮
		okButton = (Button) findViewById(R.id.userinfolimitsOk);
		cancelButton = (Button) findViewById(R.id.userinfolimitsCancel);

		okButton.setOnClickListener(this.clickListener);
		cancelButton.setOnClickListener(this.clickListener);
		
		// 对话框初始化
		this.userInfo = userInfo;
		// This runs right after userInfo is assigned and before any listener is attached, so the
		// snapshot holds the values the dialog opened with.
		keepOriginalValues();
		
		// 设置相关文本信息
		((TextView) findViewById(R.id.userinfolimitsTextViewName)).setText(userInfo.getUserName());
		((TextView) findViewById(R.id.userinfolimitsTextViewAvaible)).setText((this.userInfo.getSettings().getAvailableCount(8)) + "");
		((TextView) findViewById(R.id.userinfolimitsTextViewHistory)).setText((this.userInfo.getSettings().getHistoryCount()) + "");
		
		// 各模式的开关
		scoreCheckBox = (CheckBox) findViewById(R.id.userinfolimitsCheckBoxScore);
		scoreCheckBox.setOnCheckedChangeListener(checkedListener);
		
		recordCheckBox = (CheckBox) findViewById(R.id.userinfolimitsCheckBoxRecord);
		recordCheckBox.setOnCheckedChangeListener(checkedListener);
		
		protectEyeCheckBox = (CheckBox) findViewById(R.id.userinfolimitsCheckBoxProtectEye);
		protectEyeCheckBox.setOnCheckedChangeListener(checkedListener);
	
		tempoCheckBox = (CheckBox) findViewById(R.id.userinfolimitsCheckBoxTempo);
		tempoCheckBox.setOnCheckedChangeListener(checkedListener);
		
		// 计分模式相关
		scoreRadios[0] = (RadioButton) findViewById(R.id.userinfolimitsRadioButtonScoreClose);
		scoreRadios[0].setOnCheckedChangeListener(checkedListener);
		
		scoreRadios[1] = (RadioButton) findViewById(R.id.userinfolimitsRadioButtonScore1);
		scoreRadios[1].setOnCheckedChangeListener(checkedListener);
		
		scoreRadios[2] = (RadioButton) findViewById(R.id.userinfolimitsRadioButtonScore2);
		scoreRadios[2].setOnCheckedChangeListener(checkedListener);
		
		scoreRadios[3] = (RadioButton) findViewById(R.id.userinfolimitsRadioButtonScore3);
		scoreRadios[3].setOnCheckedChangeListener(checkedListener);
		
		// 录音模式相关
		recordCloseRadio = (RadioButton) findViewById(R.id.userinfolimitsRadioButtonRecordClose);
		recordCloseRadio.setOnCheckedChangeListener(checkedListener);
		
		record1Radio = (RadioButton) findViewById(R.id.userinfolimitsRadioButtonRecord1);
		record1Radio.setOnCheckedChangeListener(checkedListener);
		
		// 护眼模式相关
		protectEyeCloseRadio =  (RadioButton) findViewById(R.id.userinfolimitsRadioButtonProtectEyeClose);
		protectEyeCloseRadio.setOnCheckedChangeListener(checkedListener);
		
		protectEyeOpenRadio = (RadioButton) findViewById(R.id.userinfolimitsRadioButtonProtectEyeOpen);
		protectEyeOpenRadio.setOnCheckedChangeListener(checkedListener);
		
		// 慢速模式相关
		tempoCloseRadio = (RadioButton) findViewById(R.id.userinfolimitsRadioButtonTempoClose);
		tempoCloseRadio.setOnCheckedChangeListener(checkedListener);

		tempoOpenRadio = (RadioButton) findViewById(R.id.userinfolimitsRadioButtonTempoOpen);
		tempoOpenRadio.setOnCheckedChangeListener(checkedListener);
		
		// 刷新并初始化
		updateScoreOptions();
		updateRecordOptions();
		updateProtectEyeOptions();
		updateTempoOptions();
		
		// 初始选中状态
		scoreCheckBox.setChecked(this.userInfo.soundEnabled);
		recordCheckBox.setChecked(this.userInfo.rememberPassword);
		tempoCheckBox.setChecked(this.userInfo.vip);
		protectEyeCheckBox.setChecked(this.userInfo.autoLogin);
	}
	
	// 记录当前的帐号设置
	private void keepOriginalValues() {
		origSoundEnabled = userInfo.soundEnabled;
		origRememberPassword = userInfo.rememberPassword;
		origVip = userInfo.vip;
		origAutoLogin = userInfo.autoLogin;
		origNotifyEnabled = userInfo.notifyEnabled;
		origOffline = userInfo.offline;
		origWifiOnly = userInfo.wifiOnly;
		origLevel = userInfo.level;
	}

	// 未保存的修改在关闭时恢复
	@Override
	public void cancel() {
		userInfo.soundEnabled = origSoundEnabled;
		userInfo.rememberPassword = origRememberPassword;
		userInfo.vip = origVip;
		userInfo.autoLogin = origAutoLogin;
		userInfo.notifyEnabled = origNotifyEnabled;
		userInfo.offline = origOffline;
		userInfo.wifiOnly = origWifiOnly;
		userInfo.level = origLevel;
		super.cancel();
	}

	// 更新护眼模式的选项. 如果没开启则为灰色
	private void updateProtectEyeOptions() {
		// 可能需要设置RadioButton是否可用
		if (this.userInfo.autoLogin) {
			protectEyeCloseRadio.setEnabled(true);
			protectEyeOpenRadio.setEnabled(true);
		} else {
			protectEyeCloseRadio.setEnabled(false);
			protectEyeOpenRadio.setEnabled(false);
		}
		// Both radios are set each time, so exactly one of the pair is checked, matching
		// notifyEnabled.
		if (this.userInfo.notifyEnabled) {
			protectEyeCloseRadio.setChecked(false);
			protectEyeOpenRadio.setChecked(true);
		} else {
			protectEyeCloseRadio.setChecked(true);
			protectEyeOpenRadio.setChecked(false);
		}
	}

	// 更新录音模式的选项.
	private void updateRecordOptions() {
		// 启动录音模式时才可选
		if (this.userInfo.rememberPassword) {
			record1Radio.setEnabled(true);
			recordCloseRadio.setEnabled(true);
		} else {
			record1Radio.setEnabled(false);
			recordCloseRadio.setEnabled(false);
		}

		// 选择关闭或者录音模式1
		recordCloseRadio.setChecked(this.userInfo.wifiOnly==false);
		record1Radio.setChecked(this.userInfo.wifiOnly);
	}
	
	// 更新计分模式的选项. 若计分关闭则为灰色
	private void updateScoreOptions() {
		// 四个选项, 只有打开总开关才可选
		for (int i = 0; i < scoreRadios.length; i++) {
			if (this.userInfo.soundEnabled) {
				scoreRadios[i].setEnabled(true);
			} else {
				scoreRadios[i].setEnabled(false);
			}
			// Every radio is cleared first, so no earlier selection survives.
			scoreRadios[i].setChecked(false);
		}

		// 选择到正确的选项
		final int level = this.userInfo.level;
		// An out-of-range level leaves all four radios unchecked; for example, level 2 checks only
		// scoreRadios[2], and level 5 checks none.
		if (0 <= level && level < scoreRadios.length) {
			scoreRadios[level].setChecked(true);
		}
	}

	// 更新慢速模式的选项. 如果没开启则为灰色
	private void updateTempoOptions() {
		if (this.userInfo.vip) {
			tempoCloseRadio.setEnabled(true);
			tempoOpenRadio.setEnabled(true);
		} else {
			tempoCloseRadio.setEnabled(false);
			tempoOpenRadio.setEnabled(false);
		}
		if (this.userInfo.offline) {
			tempoCloseRadio.setChecked(false);
			tempoOpenRadio.setChecked(true);
		} else {
			tempoCloseRadio.setChecked(true);
			tempoOpenRadio.setChecked(false);
		}
	}
}
