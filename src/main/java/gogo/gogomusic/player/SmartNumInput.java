/*
 * Provides an on-screen digit keypad that edits either a bar number to jump to (mode 0) or a
 * playback speed (mode 1), echoing the typed value into the play form's progress or speed text.
 * show resets the value, sets the allowed range and starts a Timer that every 500 ms posts to
 * handler, which alternates the text between the plain value and the value with a trailing '|'
 * cursor. Digit presses build the number, OK clamps it and applies it to the player, and hide
 * stops the timer and restores the display from the player's state.
 */
package gogo.gogomusic.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.pitch.PlaybackEngine;

import java.util.Timer;
import java.util.TimerTask;

public class SmartNumInput extends TableLayout {
    private Button[] digitButtons = new Button[10];
    private ActivityPlayForm playForm;
    private TextView titleView;
    // 0 小节跳转模式 1 速度调节模式
    private int mode;
    private int inputValue;
    private int maxValue;
    private int minValue;
    private Button cancelButton;
    private Button okButton;
    Timer timer;
    boolean blinkOn = false;
    /**
     * Timer ticks run off the UI thread, so text changes are posted here: message 8 shows the
     * plain value, 9 the value with a cursor.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0x8:
                    if (mode == 0) {
                        playForm.progressShowView.setText("" + inputValue);
                    } else {
                        if (mode != 1) {
                            break;
                        }
                        playForm.speedShowView.setText(String.valueOf(inputValue));
                    }
                    break;
                case 0x9:
                    // A null timer means hide has run, so cursor messages still queued are
                    // ignored.
                    if (timer == null) {
                        break;
                    }

                    if (mode == 0) {
                        playForm.progressShowView.setText(inputValue + "|");
                    } else {
                        if (mode != 1) {
                            break;
                        }
                        playForm.speedShowView.setText(inputValue + "|");
                    }

                    break;
                default:
            }
        }
    };

    public SmartNumInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.smart_numinput, this);
        digitButtons[0] = (Button) findViewById(R.id.playformNum0);
        digitButtons[1] = (Button) findViewById(R.id.playformNum1);
        digitButtons[2] = (Button) findViewById(R.id.playformNum2);
        digitButtons[3] = (Button) findViewById(R.id.playformNum3);
        digitButtons[4] = (Button) findViewById(R.id.playformNum4);
        digitButtons[5] = (Button) findViewById(R.id.playformNum5);
        digitButtons[6] = (Button) findViewById(R.id.playformNum6);
        digitButtons[7] = (Button) findViewById(R.id.playformNum7);
        digitButtons[8] = (Button) findViewById(R.id.playformNum8);
        digitButtons[9] = (Button) findViewById(R.id.playformNum9);
        titleView = (TextView) findViewById(R.id.textViewTitle);
        cancelButton = (Button) findViewById(R.id.playformNumCancel);
        okButton = (Button) findViewById(R.id.playformNumOk);
        for (int i = 0; i < digitButtons.length; i++) {
            digitButtons[i].setOnClickListener(clickListener);
        }
        cancelButton.setOnClickListener(clickListener);
        okButton.setOnClickListener(clickListener);
    }

    public void hide() {
        // Only a visible keypad is hidden, so repeated calls do not refresh the display again.
        if (getVisibility() == View.VISIBLE) {
            setVisibility(View.GONE);
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (playForm != null) {

                if (mode == 0) {
                    PlaybackEngine song = playForm.player.player;
                    playForm.updateProgress(song.getRenderer().getCurrentIndex(), song.getTrackSize());
                } else if (mode == 1) {

                    // The speed shown is the frame rate when positive, otherwise the player's
                    // length value.
                    playForm.showSpeed(playForm.player.player.getFrameRateValue() > 0 ? playForm.player.player
                            .getFrameRateValue() : playForm.player.player.getLength());
                }
            }
        }
    }

    public void show(int mode, ActivityPlayForm playform) {
        this.setVisibility(View.VISIBLE);
        inputValue = 0;
        this.playForm = playform;
        this.mode = mode;
        if (mode == 0) {
            titleView.setText("小节跳转");
            minValue = 1;
            // Bar numbers run from 1 to the player's track size; speed is limited to 15 through
            // 300.
            maxValue = playform.player.player.getTrackSize();

        } else {
            titleView.setText("速度调节");
            minValue = 15;
            maxValue = 300;
        }
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // blinkOn is read before flipping: with it false a tick sends 9 (cursor) and the
                // next sends 8, alternating.
                handler.sendEmptyMessage(blinkOn ? 8 : 9);
                blinkOn = !blinkOn;
            }
        }, 500, 500);
    }

    OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            for (int k = 0; k < digitButtons.length; k++) {
                if (view == (View) digitButtons[k]) {
                    // A value of 0 is replaced, not extended, so leading zeros are dropped;
                    // otherwise the digit is appended and capped at maxValue, e.g. 45 then 6 with
                    // maximum 300 gives 300.
                    if (inputValue == 0) {
                        inputValue = k;
                    } else {
                        int value = inputValue * 10 + k;
                        if (value <= maxValue) {
                            inputValue = value;
                        } else {
                            inputValue = maxValue;
                        }
                    }
                    // In a mode other than 0 or 1 a digit press returns without any display
                    // change.
                    if (mode == 1)
                        playForm.speedShowView.setText(String.valueOf(inputValue));
                    else if (mode == 0) {
                        playForm.progressShowView.setText(String.valueOf(inputValue));
                    } else
                        return;
                    break;
                }
            }
            switch (view.getId()) {
                case R.id.playformNumCancel:
                    hide();
                    break;
                case R.id.playformNumOk: {
                    // Clamping turns an untouched 0 into minValue, e.g. 1 for a bar jump or 15 for
                    // speed.
                    if (inputValue < minValue) {
                        inputValue = minValue;
                    }
                    if (inputValue > maxValue) {
                        inputValue = maxValue;
                    }
                    if (mode == 1) {
                        PlaybackEngine song = playForm.player.player;
                        // The chosen speed is stored on the player and also passed to the play
                        // form's seekTo.
                        song.setFrameRate(inputValue);
                        playForm.seekTo(inputValue);
                        hide();
                    } else {
                        if (mode == 0) {
                            PlaybackEngine song = playForm.player.player;
                            // The input is 1-based; seekTo takes a 0-based index.
                            song.getRenderer().seekTo(inputValue - 1);
                        }
                        hide();
                    }
                }

                break;
            }

        }

    };
}
