/*
 * Settings panel for the player. It is inflated from a layout and keeps one private field per
 * option, showing each as an image button plus a descriptive label, and the getters at the bottom
 * hand the values back. setup(...) must run every time the panel opens: it picks the visible table
 * rows from the session and AppConfig, stripes those rows, attaches the shared touch listener and
 * copies in the current values. Touches either flip a boolean field directly or open
 * showOptionDialog, a single-choice AlertDialog whose pick writes the field, refreshes its label
 * through updateLabel and calls RobotNotifier.notifySettingsChanged(). The return button hides the
 * panel and then calls playForm.applyDialogSettings().
 */
package gogo.gogomusic.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.AppGlobals;
import gogo.gogomusic.common.PlayerConfig;
import gogo.gogomusic.robot.RobotNotifier;
import gogo.gogomusic.pitch.AppConfig;

/**
 * 设置界面
 */
public class DialogSet extends LinearLayout {

    /**
     * Activity the option dialogs are built on and that receives applyDialogSettings() on close;
     * null until setup(...) assigns it, so dialogs and the return button depend on setup having
     * run.
     */
    private ActivityPlayForm playForm;
    private Context context;

    /**
     * Indexed by the same keys updateLabel switches on: 0 replay count, 1 beat line position, 2
     * countdown, 3 record, 4 metronome, 5 scoring, 7 USB mode, 8 rest reminder, 9 beat split, 10
     * practice sound, 11 auto play, 13 follow; the constructor fills only these slots.
     */
    private TextView[] labels = new TextView[14];

    /**
     * None of these buttons react to touches until setup(...) attaches touchListener to them.
     */
    public ImageButton showNumButton;
    public ImageButton autoPlayButton;
    public ImageButton screenSaverButton;
    public ImageButton openScoreButton;
    public ImageButton openTempoButton;
    public ImageButton followButton;
    public ImageButton replayTimesButton;
    public ImageButton tempoPosButton;
    public ImageButton recordButton;
    public ImageButton returnButton;
    public ImageButton supportUsbButton;
    public ImageButton tempoNumButton;
    public ImageButton scoreVolumeButton;

    private boolean showNum = false;
    private boolean openTempo = false;
    private boolean openScreenSaver = false;
    private boolean openRecord = false;
    private boolean autoPlay = false;
    private boolean follow = false;
    /**
     * Set true whenever auto play is toggled in this panel; nothing in this class sets it back to
     * false.
     */
    private boolean autoPlayChanged = false;
    /**
     * 0 means scoring off; 1, 2 and 3 are lenient, standard and strict, as the label texts in
     * updateLabel show.
     */
    private int openScore = 0;
    /**
     * Replay count; 10 is one of the values offered in the list, so the dialog can preselect it.
     */
    private int count = 10;
    private TextView titleText;
    /**
     * Negative values shift the beat line left, positive values shift it right; the dialog offers
     * -4 to 8.
     */
    private int tempoLinePos = 0;
    /**
     * 0 compatibility mode, 1 timbre mode, 2 built-in speaker; showOptionDialog uses it directly
     * as the list index.
     */
    private int supportUsb = 0;
    /**
     * Taps per beat, 1 to 4 once chosen; it stays 0 until setup(...) copies a value in.
     */
    private int tempoNum = 0;

    /**
     * -1 smart choice, 0 none, 1 left hand, 2 right hand, 3 both hands, or with violinEnabled,
     * sound during scoring.
     */
    private int scoreVolume = 0;

    /**
     * Key of the option the open dialog edits; kept in a field because the click callback's own
     * which parameter shadows showOptionDialog's argument.
     */
    int optionType;
    /**
     * Parallel to the dialog items; the callback maps the picked row through it, and each
     * showOptionDialog call replaces it.
     */
    int[] optionValues;
    /**
     * Only inflates the dialogset layout into this LinearLayout and caches views; values, rows and
     * listeners are set up later by setup(...).
     */
    public DialogSet(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.dialogset, this);
        labels[0] = (TextView) findViewById(R.id.dialogsetTextViewReplayTimes);
        labels[4] = (TextView) findViewById(R.id.dialogsetTextViewIsOpenTempo);
        labels[2] = (TextView) findViewById(R.id.dialogsetTextViewIsShowNum);
        labels[3] = (TextView) findViewById(R.id.dialogsetTextViewRecord);
        labels[5] = (TextView) findViewById(R.id.dialogsetTextViewIsOpenScore);
        labels[1] = (TextView) findViewById(R.id.dialogsetTextViewTempoPos);
        labels[7] = (TextView) findViewById(R.id.dialogsetTextViewIsSupportUsb);
        labels[8] = (TextView) findViewById(R.id.dialogsetTextViewIsOpenScreenSaver);
        labels[9] = (TextView) findViewById(R.id.dialogsetTextViewTempoNum);
        labels[10] = (TextView) findViewById(R.id.dialogsetTextViewScoreVolume);
        labels[11] = (TextView) findViewById(R.id.dialogsetTextViewAutoPlay);
        labels[13] = (TextView) findViewById(R.id.dialogsetTextViewIsFollow);

        autoPlayButton = (ImageButton) findViewById(R.id.dialogsetSpinnerAutoPlay);
        showNumButton = (ImageButton) findViewById(R.id.dialogsetCheckBoxIsShowNum);
        screenSaverButton = (ImageButton) findViewById(R.id.dialogsetCheckBoxOpenScreenSaver);
        openScoreButton = (ImageButton) findViewById(R.id.dialogsetCheckBoxIsOpenScore);
        openTempoButton = (ImageButton) findViewById(R.id.dialogsetCheckBoxIsOpenTempo);
        followButton = (ImageButton) findViewById(R.id.dialogsetCheckBoxIsFollow);
        replayTimesButton = (ImageButton) findViewById(R.id.dialogsetSpinnerReplayTimes);
        tempoPosButton = (ImageButton) findViewById(R.id.dialogsetSpinnerTempoPos);
        recordButton = (ImageButton) findViewById(R.id.dialogsetSpinnerRecord);
        returnButton = (ImageButton) findViewById(R.id.dialogsetreturn);
        titleText = (TextView) findViewById(R.id.dialogsettitle);
        supportUsbButton = (ImageButton) findViewById(R.id.dialogsetCheckBoxSupportUsb);
        tempoNumButton = (ImageButton) findViewById(R.id.dialogsetSpinnerTempoNum);
        scoreVolumeButton = (ImageButton) findViewById(R.id.dialogsetSpinnerScoreVolume) ;
    }


    // 设置不同的文本提示
    private void updateLabel(int index, int value) {
        // Cases 0, 1, 7, 9 and 10 format the value argument; cases 2, 3, 4, 5, 8, 11 and 13 ignore
        // it and read their field, which is why callers pass 0 and must assign the field first.
        switch (index) {
            case 0:
                labels[index].setText(String.valueOf(value) + "次");
                break;
            case 1:
                String showValue = null;
                // Example: -3 is negated to 3 and shown as three units to the left; 2 shows two
                // units to the right; 0 shows the default position.
                if (value < 0) {
                    value = value * -1;
                    showValue = "偏左" + value + "单位显示";
                } else if (value > 0) {
                    showValue = "偏右" + value + "单位显示";
                } else {
                    showValue = "默认位置显示";
                }
                labels[index].setText(showValue);
                break;
            case 2:
                if (showNum) {
                    labels[index].setText("在每次重新播放时显示倒计时数字 ");
                } else {
                    labels[index].setText("已关闭显示倒计时数字");
                }
                break;
            case 3:
                labels[index].setText(openRecord ? "已开启录音功能" : "已关闭录音功能");
                break;
            case 4:
                if (openTempo) {
                    labels[index].setText("每次播放都开启节拍器声音");

                } else {
                    labels[index].setText("已关闭节拍器声音");

                }
                break;
            case 5: {
                String text = null;
                // Any openScore outside 1 to 3, including 0, gets the scoring-off text.
                if (openScore == 1) {
                    text = "每次重新播放即开始评分功能,评分难易度为简单";
                } else if (openScore == 2) {
                    text = "每次重新播放即开始评分功能,评分难易度为标准";
                } else if (openScore == 3) {
                    text = "每次重新播放即开始评分功能,评分难易度为严格";
                } else {
                    text = "评分功能已经关闭 ";
                }
                labels[index].setText(text);
                break;
            }
            case 7:{
                String text=null;
                // 0 and 1 pick the two digital piano texts; any other value, 2 included, gets the
                // built-in speaker text.
                if (0==value){
                    text="连接数码钢琴后，采用兼容模式播放声音。";
                }else   if (1==value){
                    text="连接数码钢琴后，采用支持音色播放模式。";
                }else{
                    text="采用平板内置音响播放声音。";
                }
                labels[index].setText(text);
                break;
            }
            case 8:
                if (openScreenSaver){
                    labels[index].setText("连续使用灵机琴谱超过1小时，便会智能提醒适当休息下。");
                }else{
                    labels[index].setText("已关闭灵机琴谱智能提醒功能。");
                }
                break;
            case 9:
                labels[index].setText("1拍" + value + "下");
                break;
            case 10:
                String s=null;
                // These -1 to 3 keys match both value lists in showOptionDialog; case 3 switches
                // its wording when violinEnabled is set.
                switch (value){
                    case -1:
                        s="智能选择播放陪练音";
                        break;
                    case 0:
                        s="不播放陪练音";
                        break;
                    case 1:
                        s="统一播放左手陪练音";
                        break;
                    case 2:
                        s="统一播放右手陪练音";
                        break;
                    case 3:
                        s= AppConfig.violinEnabled?"评分时开启陪练音":"统一播放双手陪练音";
                }
                labels[index].setText(s);
                break;
            case 11: {
                // autoPlayText comes from setup(...), so this case shows the right suffix only
                // after setup has chosen it.
                String text = autoPlay ? "已开启" + autoPlayText : "已关闭" + autoPlayText;
                labels[index].setText(text);
                break;
            }
            case 13:{
                String text=follow?"过关模式下全部音对才能往下弹":"普通模式下按照指定节拍匀速走谱";
                labels[index].setText(text);
                break;
            }
        }
    }
    
    /*设置行的可见性*/
	private void setRowVisible(int rowId, boolean visible){
		// The cast assumes rowId names a TableRow inside this panel's layout.
		TableRow row=(TableRow)findViewById(rowId);
		row.setVisibility(visible ? View.VISIBLE : View.GONE);

		// 同步内部标记，用于斑马纹
		for (int i = 0; i < rowIds.length; i++) {
			if (rowIds[i] == rowId) {
				rowVisible[i] = visible;
				break;
			}
		}
	}

    /*设置选择按钮的背景*/
    private void setCheckBoxBackground(ImageButton checkbox, boolean checked) {
        if (checked) {
            checkbox.setBackgroundResource(R.drawable.buttoncheckbox2);
        } else {
            checkbox.setBackgroundResource(R.drawable.buttoncheckbox);
        }
    }
    
    //设置下拉按钮的背景
    private void setSpinnerBackground(ImageButton spinner, boolean checked) {
        // true gives the pressed look, shown between ACTION_DOWN and ACTION_UP on the option
        // buttons.
        if (checked) {
            spinner.setBackgroundResource(R.drawable.buttonspaner2);
        } else {
            spinner.setBackgroundResource(R.drawable.buttonspaner);
        }
    }

    // 设置项按钮的触摸处理
    View.OnTouchListener touchListener = new OnTouchListener() {
        // One listener for every button, dispatched by view id. Toggles flip only on ACTION_UP, so
        // one tap changes a value once. Option buttons show the pressed look on ACTION_DOWN and
        // restore it and open their list on ACTION_UP.
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.dialogsetCheckBoxIsShowNum:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showNum = !showNum;
                        setCheckBoxBackground(showNumButton, showNum);
                        updateLabel(2, 0);
                    }
                    break;
                case R.id.dialogsetSpinnerReplayTimes:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSpinnerBackground(replayTimesButton, false);
                        showOptionDialog(0);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setSpinnerBackground(replayTimesButton, true);
                    }
                    break;
                case R.id.dialogsetCheckBoxIsOpenTempo:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        openTempo = !openTempo;
                        setCheckBoxBackground(openTempoButton, openTempo);
                    }
                    // Sits outside the ACTION_UP check, so it runs for every event of this button;
                    // it only re-renders the label from openTempo.
                    updateLabel(4, 0);
                    break;
                case R.id.dialogsetCheckBoxIsFollow:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        follow = !follow;
                        setCheckBoxBackground(followButton, follow);
                        updateLabel(13, 0);
                    }
                    break;
                case R.id.dialogsetCheckBoxIsOpenScore:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // openScoreButton and supportUsbButton get spinner backgrounds because
                        // they open a choice list rather than toggling.
                        setSpinnerBackground(openScoreButton, false);
                        showOptionDialog(5);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setSpinnerBackground(openScoreButton, true);
                    }
                    break;
                case R.id.dialogsetSpinnerScoreVolume:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSpinnerBackground(scoreVolumeButton, false);
                        showOptionDialog(10);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setSpinnerBackground(scoreVolumeButton, true);
                    }
                    break;
                case R.id.dialogsetSpinnerTempoPos:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSpinnerBackground(tempoPosButton, false);
                        showOptionDialog(1);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setSpinnerBackground(tempoPosButton, true);
                    }
                    break;
                case R.id.dialogsetSpinnerRecord:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        openRecord = !openRecord;
                        setCheckBoxBackground(recordButton, openRecord);
                        updateLabel(3,0);
                    }
                    break;
                case R.id.dialogsetreturn:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        returnButton.setBackgroundResource(R.drawable.buttonsetclose);
                        // Hides first, then hands control to playForm, which setup(...) must
                        // already have set.
                        hideView();
                        playForm.applyDialogSettings();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        returnButton.setBackgroundResource(R.drawable.buttonsetclose2);
                    }
                    break;
                case R.id.dialogsetSpinnerTempoNum:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSpinnerBackground(tempoNumButton, false);
                        showOptionDialog(9);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setSpinnerBackground(tempoNumButton, true);
                    }
                    break;
                case R.id.dialogsetCheckBoxSupportUsb:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        setSpinnerBackground(supportUsbButton, false);
                        showOptionDialog(7);
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        setSpinnerBackground(supportUsbButton, true);
                    }
                    break;
                case R.id.dialogsetCheckBoxOpenScreenSaver:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        openScreenSaver = !openScreenSaver;
                        updateLabel(8, 0);
                        setCheckBoxBackground(screenSaverButton, openScreenSaver);
                    }
                    break;
                case R.id.dialogsetSpinnerAutoPlay:
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        autoPlay = !autoPlay;
                        updateLabel(11, 0);
                        setCheckBoxBackground(autoPlayButton, autoPlay);
                        // Recorded so getIsChangedAutoPlay() can report that the user touched this
                        // option.
                        autoPlayChanged = true;
                    }
                    break;
            }
            // Returning false leaves the event unconsumed, so the button's normal touch handling
            // still runs after these updates.
            return false;
        }
    };

    /*隐藏界面*/
    public void hideView() {
        // Only visibility changes; the fields keep their values for the getters.
        this.setVisibility(View.GONE);
    }

    /**
     * Suffix for label 11, picked in setup(...) by instrument.
     */
    private String autoPlayText;

    /**
     * Builds the choice list for option which (0, 1, 5, 7, 9 or 10, the same keys as updateLabel),
     * preselects the current value and shows it. The builder uses playForm, so setup(...) must
     * have run first.
     */
    public void showOptionDialog(int which) {
        String[] items = null;
        String title = null;
        // Stays at the first item when the current value is not found in optionValues.
        int defaultitem = 0;
        optionType = which;
        if (which == 0) {
            items = new String[]{"1次", "2次", "4次", "6次", "8次", "10次", "15次", "20次"};
            optionValues = new int[]{1, 2, 4, 6, 8, 10, 15, 20};
            title = "标签重复播放次数";
            // Example: a count of 10 matches index 5, so 10次 is preselected; a count of 3 matches
            // nothing, and the first item is used.
            for (int i = 0; i < optionValues.length; i++) {
                if (optionValues[i] == count) {
                    defaultitem = i;
                    break;
                }
            }
        } else if (which == 1) {
            items = new String[]{"偏左4个单位", "偏左3个单位", "偏左2个单位", "偏左1个单位", "标准位置", "偏右1个单位", "偏右2个单位", "偏右3个单位", "偏右4个单位", "偏右5个单位", "偏右6个单位", "偏右7个单位", "偏右8个单位"};
            optionValues = new int[]{-4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8};
            title = "节拍线位置";
            for (int i = 0; i < optionValues.length; i++) {
                // Example: a tempoLinePos of -2 is found at index 2.
                if (optionValues[i] == tempoLinePos){
                    defaultitem = i;
                    break;
                }
            }

        } else if (which==9){
            items=new String[]{"1拍1下","1拍2下","1拍3下","1拍4下"};
            optionValues=new int[]{1,2,3,4};
            title="拍点分解设置";
            // Maps tempoNum 1 to 4 onto indexes 0 to 3 by subtraction; a tempoNum of 0 gives -1,
            // which leaves no item checked.
            defaultitem = tempoNum-1;
        }else if (which==7){
            items=new String[]{"采用兼容模式播放声音","采用支持音色播放模式，部分USB接口钢琴不支持此模式","采用平板内置音响播放声音"};
            optionValues=new int[]{0,1,2};
            title="USB MIDI声音播放模式设置";
            // The value works as the index because optionValues is 0, 1, 2 in order.
            defaultitem=supportUsb;
        }  else if (which==5){
            // OEM editions drop the off choice, so an openScore of 0 finds no match and the
            // lenient item is preselected.
            if (AppConfig.oemEdition) {
                items = new String[]{"宽松评分模式", "标准评分模式", "严格评分模式"};
                optionValues = new int[]{1, 2, 3};
            }else{
                items = new String[]{"关闭评分陪练", "宽松评分模式", "标准评分模式", "严格评分模式"};
                optionValues = new int[]{0, 1, 2, 3};
            }
            title="评分功能";
            for (int i = 0; i < optionValues.length; i++) {
                if (optionValues[i] == openScore){
                    defaultitem = i;
                    break;
                }
            }
        }else if (10==which){
            // With violinEnabled only 0 and 3 are offered, so a current scoreVolume of -1, 1 or 2
            // preselects the first item.
            if (AppConfig.violinEnabled){
                items = new String[]{ "不播放陪练音", "评分时开启陪练音"};
                optionValues = new int[]{ 0, 3};
            }else{
                items = new String[]{"智能选择播放陪练音", "不播放陪练音", "统一播放左手陪练音","统一播放右手陪练音", "统一播放双手陪练音"};
                optionValues = new int[]{-1,0, 1, 2, 3};
            }

            for (int i = 0; i < optionValues.length; i++) {
                if (optionValues[i] == scoreVolume ){
                    defaultitem = i;
                    break;
                }
            }
            title="设置评分时的示范音";
        }

        // A pick applies at once: it writes the field for optionType, refreshes its label,
        // dismisses and notifies RobotNotifier. The cancel button has no listener, so it only
        // closes and leaves the fields unchanged.
        AlertDialog customAlertDialog = new AlertDialog.Builder(playForm).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(items, defaultitem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // optionType chooses the field; the callback's which is the picked row index into
                // optionValues.
                switch (optionType) {
                    case 0:
                        count = optionValues[which];
                        updateLabel(0, count);
                        break;
                    case 1:
                        tempoLinePos = optionValues[which];
                        updateLabel(1, tempoLinePos);
                        break;
                    case 5:
                        openScore = optionValues[which];
                        updateLabel(5, 0);
                        break;
                    case 7:
                        supportUsb=optionValues[which];
                        updateLabel(7,supportUsb);
                        break;
                    case 9:
                        tempoNum=optionValues[which];
                        updateLabel(9,tempoNum);
                        break;
                    case 10:
                        scoreVolume=optionValues[which];
                        updateLabel(10,scoreVolume);
                        break;
                }
                dialog.dismiss();
                RobotNotifier.notifySettingsChanged();
            }
        }).setNegativeButton("取消", null).show();
    }

    /**
     * Rows that take part in striping; rowVisible and highlightRow use indexes into this array.
     */
    private int[] rowIds=new int[]{
            R.id.setTableRowTempo,
            R.id.setTableRowProtectEye,
            R.id.setTableRowShowNum,
            R.id.setTableRowRecord,
            R.id.setTableAutoStart,
            R.id.setTableRowScore,
            R.id.setTableRowScoreVolume,
            R.id.setTableRowPlayCount,
            R.id.setTableRowTempoLinePos,
            R.id.setTableRowSupportUsbMidi,
            R.id.setTableRowTempoSplit
    };

    /**
     * All false at construction; resetRowVisibility sets them true at the start of each
     * setup(...).
     */
    private boolean[] rowVisible = new boolean[rowIds.length];
    /**
     * Index into rowIds painted with the highlight colour; -1 matches no row.
     */
    private int highlightRow = -1;
    /**
     * The two colours that alternate down the visible rows.
     */
    private int[] rowColors = new int[]{0xAA7DBDDF, 0xDF7DBDDF};

    private void resetRowVisibility() {
        // Changes only these markers, not the TableRow views, so a row hidden by an earlier setup
        // stays hidden unless setup sets it visible again.
        for (int i = 0; i < rowVisible.length; i++) {
            rowVisible[i] = true;
        }
        highlightRow = -1;
    }

    private void applyRowColors() {
        int[] rowIds = this.rowIds;
        boolean odd = false;

        // Example: with rows 0, 2 and 3 visible and row 1 hidden, row 0 gets the first colour, row
        // 1 is skipped, row 2 gets the second and row 3 the first again.
        for (int i = 0; i < rowIds.length; i++) {
            if (!rowVisible[i]) {

                continue;
            }

            // 只有可见行参与交替着色
            odd = !odd;
            // A highlighted row still flips odd, so the rows after it alternate as if it had taken
            // a stripe colour.
            if (i == highlightRow) {
                ((TableRow) findViewById(rowIds[i]))
                        .setBackgroundColor(0xFFA69300);

            } else if (odd) {
                ((TableRow) findViewById(rowIds[i]))
                        .setBackgroundColor(rowColors[0]);

            } else {
                ((TableRow) findViewById(rowIds[i]))
                        .setBackgroundColor(rowColors[1]);
            }
        }
    }

    /**
     * Called each time the panel opens. Order matters: row visibility is settled before
     * applyRowColors, autoPlayText is chosen before updateLabel(11), and fields are assigned
     * before the labels are drawn because several label cases read fields.
     */
    public void setup(ActivityPlayForm playActivity, int count, boolean show, boolean openTempo, boolean openRecord, int openScore, int tempoPos, int supportUsb, boolean openScreenSaver, int tempoNum, int scoreVolume, boolean isAutoPlay, boolean isAutoPlaySwithc, boolean isFollow) {
        // 每次打開初始化
        PlayerConfig
                pc=AppGlobals.getSession(context);
        // Starts from all-visible markers so the hides below are the only ones the striping sees.
        resetRowVisibility();
        // For a session kind other than 0, each of four session flags hides one row when true and
        // shows it when false; kind 0 leaves these rows untouched.
        if (pc.getKind()!=0){
            if (pc.autoLogin){
                setRowVisible(R.id.setTableRowProtectEye, false);
            }else{
                setRowVisible(R.id.setTableRowProtectEye, true);
            }
            if (pc.rememberPassword){
                setRowVisible(R.id.setTableRowRecord, false);
            }else{
                setRowVisible(R.id.setTableRowRecord, true);
            }
            if (pc.soundEnabled){
                setRowVisible(R.id.setTableRowScore, false);
            }else{
                setRowVisible(R.id.setTableRowScore, true);
            }
            if (pc.vip){
                setRowVisible(R.id.setTableRowTempo, false);
            }else{
                setRowVisible(R.id.setTableRowTempo, true);
            }

        }
			// Non-OEM editions show the practice sound row; OEM editions keep its current
			// visibility and get a different panel title.
			if (!AppConfig.oemEdition) {
				setRowVisible(R.id.setTableRowScoreVolume, true);
			}else {
			    titleText.setText("播放器设定");
            }
			// OEM editions at a screen width of 800 lose three rows; otherwise a violin default
			// instrument hides the USB MIDI and follow rows. Only the last two branches set
			// autoPlayText and the auto-play title.
			if (AppConfig.oemEdition&&AppConfig.screenWidth==800){
				setRowVisible(R.id.setTableRowSupportUsbMidi, false);
				setRowVisible(R.id.setTableAutoStart, false);
				setRowVisible(R.id.setTableRowScore, false);
			}else if (AppConfig.defaultInstrument.equals("violin")) {
                setRowVisible(R.id.setTableRowSupportUsbMidi, false);
                setRowVisible(R.id.setTableRowFollow, false);
                autoPlayText = "智能声控功能";
                ((TextView)findViewById(R.id.dialogsetTextViewAutoPlayTitle)).setText("全自动声音感应功能");
            }else{
				autoPlayText="自动监听按键，按下自动播放功能";
                ((TextView)findViewById(R.id.dialogsetTextViewAutoPlayTitle)).setText("智能感知按键播放");
            }

        // Runs after every visibility change above, so the stripes alternate across the visible
        // rows only.
        applyRowColors();

        screenSaverButton.setOnTouchListener(touchListener);
        supportUsbButton.setOnTouchListener(touchListener);
        showNumButton.setOnTouchListener(touchListener);
        openScoreButton.setOnTouchListener(touchListener);
        openTempoButton.setOnTouchListener(touchListener);
        followButton.setOnTouchListener(touchListener);
        replayTimesButton.setOnTouchListener(touchListener);
        tempoPosButton.setOnTouchListener(touchListener);
        tempoNumButton.setOnTouchListener(touchListener);
        recordButton.setOnTouchListener(touchListener);
        returnButton.setOnTouchListener(touchListener);
        scoreVolumeButton.setOnTouchListener(touchListener);
        autoPlayButton.setOnTouchListener(touchListener);
        // The listeners above fire only on later touches, so assigning playForm here still comes
        // before any dialog or return tap needs it.
        this.playForm = playActivity;
        this.openScore = openScore;
        this.openTempo = openTempo;
        this.follow = isFollow;
        this.showNum = show;
        this.count = count;
        this.tempoLinePos = tempoPos;
        this.tempoNum = tempoNum;
        this.openRecord=openRecord;
        this.supportUsb=supportUsb;
        this.openScreenSaver=openScreenSaver;
        this.scoreVolume=scoreVolume;
        this.autoPlay=isAutoPlay;
        // Only the boolean options have a checked look to restore; option buttons keep their
        // resting background.
        setCheckBoxBackground(openTempoButton, openTempo);
        setCheckBoxBackground(followButton, follow);
        setCheckBoxBackground(showNumButton, show);
        setCheckBoxBackground(screenSaverButton, openScreenSaver);
        setCheckBoxBackground(recordButton, openRecord);
        setCheckBoxBackground(autoPlayButton, autoPlay);

        // The boolean-backed cases read the fields assigned just above, so this block must stay
        // after those assignments.
        updateLabel(11, 0);
        updateLabel(5, 0);
        updateLabel(4, 0);
        updateLabel(13, 0);
        updateLabel(2, 0);
        updateLabel(0, count);
        updateLabel(1, tempoLinePos);
        updateLabel(9, tempoNum);
        updateLabel(7, supportUsb);
        updateLabel(8, 0);
        updateLabel(10, scoreVolume);
        updateLabel(3,0);
    }

    /*返回界面是否可见*/
    public boolean isVisible() {
        return this.getVisibility() == View.VISIBLE;
    }

    /*显示界面*/
    public void show() {
        // Makes the panel visible only; the values and rows are refreshed by setup(...), not here.
        this.setVisibility(View.VISIBLE);
    }

    /* 获得标签重复播放次数 */
    public int getCount() {
        return count;
    }

    /*获得自动播放状态*/
    public boolean getIsAutoPlay(){
        return autoPlay;
    }

    /*获得自动播放状态是否改变*/
    public boolean getIsChangedAutoPlay(){
        // Stays true once auto play has been toggled during this object's life.
        return autoPlayChanged;
    }

    public boolean getIsFollow(){
        return follow;
    }

    /*获得录音状态*/
    public boolean getOpenRecordState(){
        return openRecord;
    }

    /*获得评分状态*/
    public int getOpenScore(){
        return openScore;
    }

    /*获得智能提醒状态*/
    public boolean getOpenScreen(){
        return openScreenSaver;
    }

    /*获得节拍器声音状态*/
    public boolean getOpenTempo(){
        return openTempo;
    }

    /*获得评分音量*/
    public int getScoreVolume(){
        // One of the -1 to 3 keys described at the scoreVolume field.
        return scoreVolume;
    }

    /* 获得是否显示倒计时 */
    public boolean getShowNum() {
        return showNum;
    }

    /*获得USB MIDI声音播放模式*/
    public int getSupportUsb(){
        // 0 to 2, as picked in the USB mode list or passed to setup(...).
        return supportUsb;
    }

    /* 获得节拍线设置方式 */
    public int getTempoLinePos() {
        return tempoLinePos;
    }

    /*获得1拍下数*/
    public int getTempoNum(){
        // 1 to 4 after a pick in the beat split list; otherwise whatever setup(...) received.
        return tempoNum;
    }

}
