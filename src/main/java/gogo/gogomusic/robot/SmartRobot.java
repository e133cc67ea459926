/*
 * Animates an on-screen character inside a RelativeLayout by running queued commands one frame at
 * a time. Public methods such as speak, speakAt, showAt and clearSpeech only append RobotSpeech
 * entries, each tagged with a type code from 10 to 100, to messageQueue. After startTimer, a Timer
 * thread calls processMessage every 100 ms. processMessage advances the head entry, stores new
 * state through the apply methods and ORs their flag bits into a mask. The handler receives that
 * mask and updates the views on the thread that built it. Nothing queued takes effect until
 * startTimer runs, and hide stops the timer.
 */
package gogo.gogomusic.robot;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.jalrevex.ring.R;

import gogo.gogomusic.common.SettingDevice;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 展示播放的智能人
 */
public class SmartRobot extends RelativeLayout
{
	private ImageView bodyImage;
	private ImageView pointerImage;
	private ImageView cloudImage;
	private LinearLayout yuanLayout;
	private ImageButton enableScreenButton;

	private TextView speechView;
	private Button leftButton;
	private Button rightButton;

	private RelativeLayout objectLayout;
	private TableLayout textTable;

	/**
	 * Pending commands in FIFO order; index 0 is the one being played, and queue changes go
	 * through synchronized methods shared by callers and the timer thread.
	 */
	private ArrayList<RobotSpeech> messageQueue;
	private RobotEventListener eventListener;

	/**
	 * Set by pauseTimer and stopTimer; while true the timer task skips its tick, so queued
	 * commands wait instead of being lost.
	 */
	private boolean timerPaused;
	private boolean isShowing;
	private boolean enableScreen;

	private Timer timer;

	private int bodyBackground;
	private int yuanBackground;
	private int pointerBackground;

	private int yuanLeft;
	private int yuanTop;

	/**
	 * Zero hides the cloud image; any other value shows it.
	 */
	private int yunVisibility = 0;

	private String speechText;
	private String leftButtonText;
	private String rightButtonText;

	private int objectTop;
	private int objectLeft;
	private int screenHeight;
	private int screenWidth;

	private int bodyHeight;
	private int bodyWidth;

	/**
	 * The delay tag of the head command, passed to every listener callback; processMessage resets
	 * it to 0 when the queue is empty.
	 */
	private int currentMessageId = 0;

	/**
	 * Returning false leaves the long press unconsumed, so the click listener can still fire when
	 * the press ends.
	 */
	private OnLongClickListener longClickListener = new OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View view)
		{
			if (eventListener != null)
				eventListener.onLongClick(currentMessageId);
			return false;
		}
	};

	private OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (eventListener == null)
				return;

			// Only the two buttons call finishCurrent, releasing the head command after the
			// listener has been told.
			if (view == yuanLayout)
				eventListener.onPointerClick(currentMessageId);
			else if (view == leftButton)
			{
				eventListener.onLeftClick(currentMessageId);
				finishCurrent();
			}
			else if (view == rightButton)
			{
				eventListener.onRightClick(currentMessageId);
				finishCurrent();
			}
		}
	};

	/**
	 * Each bit of msg.what selects one part to refresh: 0x80 visibility, 0x10 position, 1 body, 2
	 * pointer, 4 cloud, 8 speech bubble, 0x20 enable-screen button; a speak tick sends 1|2|8 = 11,
	 * and 0 changes nothing.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if ((msg.what & 0x80) == 0x80)
			{
				if (isShowing)
					setVisibility(View.VISIBLE);
				else
				{
					// Hiding also collapses the inner parts; show() does not restore them, so they
					// stay gone until later commands set them again.
					setVisibility(View.GONE);
					textTable.setVisibility(View.GONE);
					pointerImage.setVisibility(View.GONE);

					yuanLayout.setVisibility(View.GONE);
					cloudImage.setVisibility(View.GONE);
				}
			}

			if ((msg.what & 0x10) == 0x10)
			{
				RelativeLayout.LayoutParams layout = (LayoutParams) objectLayout.getLayoutParams();
				layout.leftMargin = objectLeft;
				layout.topMargin = objectTop;
				objectLayout.setLayoutParams(layout);
			}

			if ((msg.what & 1) == 1)
			{
				if (bodyBackground > 0)
					bodyImage.setBackgroundResource(bodyBackground);
			}


			if ((msg.what & 2) == 2)
			{
				// A pointerBackground of 0 means no pointer, so both the pointer and the yuan
				// layout are removed.
				if (pointerBackground == 0)
				{
					pointerImage.setVisibility(View.GONE);
					yuanLayout.setVisibility(View.GONE);
				}
				else
				{
					pointerImage.setVisibility(View.VISIBLE);
					yuanLayout.setVisibility(View.VISIBLE);

					pointerImage.setBackgroundResource(pointerBackground);
					yuanLayout.setBackgroundResource(yuanBackground);

					RelativeLayout.LayoutParams lparam = (RelativeLayout.LayoutParams) yuanLayout.getLayoutParams();
					lparam.leftMargin = yuanLeft;
					lparam.topMargin = yuanTop;
					yuanLayout.setLayoutParams(lparam);
				}
			}

			if ((msg.what & 4) == 4)
			{
				if (yunVisibility == 0)
					cloudImage.setVisibility(View.GONE);
				else
					cloudImage.setVisibility(View.VISIBLE);
			}

			if ((msg.what & 8) == 8)
			{
				if (speechText != null && speechText.length() > 0)
				{
					textTable.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams lparam = (LayoutParams) textTable.getLayoutParams();

					// The bubble goes on the side with more room. With screenWidth 1280, bodyWidth
					// 200 and objectLeft 300, the check is 400 < 640, so the bubble sits at left
					// margin 451 with the right-hand background.
					if (objectLeft + bodyWidth / 2 < screenWidth / 2)
					{
						lparam.leftMargin = objectLeft + 151;
						lparam.topMargin = objectTop + 55;
						speechView.setBackgroundResource(R.drawable.text_bg_right);
					}
					else
					{
						lparam.leftMargin = objectLeft - 281;
						lparam.topMargin = objectTop + 55;
						speechView.setBackgroundResource(R.drawable.text_bg_left);
					}
					textTable.setLayoutParams(lparam);

					speechView.setText(speechText);

					if (leftButtonText != null && leftButtonText.length() > 0)
					{
						leftButton.setVisibility(View.VISIBLE);
						leftButton.setText(leftButtonText);
					}
					else
						leftButton.setVisibility(View.GONE);

					if (rightButtonText != null && rightButtonText.length() > 0)
					{
						rightButton.setVisibility(View.VISIBLE);
						rightButton.setText(rightButtonText);
					}
					else
						rightButton.setVisibility(View.GONE);
				}
				else
					textTable.setVisibility(View.GONE);
			}

			if ((msg.what & 0x20) == 0x20)
			{
				// The button shows only while enableScreen is false.
				enableScreenButton.setVisibility(enableScreen ? View.GONE
						: View.VISIBLE);
			}
		}
	};

	/**
	 * The apply methods only store state and return their handler bit; they run on the timer
	 * thread, so all view work is left to the handler.
	 */
	private int applyBodyBackground(int id)
	{
		bodyBackground = id;
		return 1;
	}

	/**
	 * Any id of 0 or below clears the pointer without reading anchor, which is why callers may
	 * pass null there.
	 */
	private int applyPointer(int id, int id2, int[] anchor)
	{
		if (id > 0)
		{
			pointerBackground = id;
			yuanBackground = id2;
			yuanLeft = anchor[0];
			yuanTop = anchor[1];
		}
		else
			pointerBackground = 0;

		return 2;
	}

	private int applySpeech(String speech, String leftText, String rightText)
	{
		speechText = speech;
		leftButtonText = leftText;
		rightButtonText = rightText;
		return 8;
	}

	private int applyObjectPosition(int[] pos)
	{
		objectLeft = pos[0];
		objectTop = pos[1];
		return 16;
	}

	private synchronized void enqueue(int id, Object[] data, int messageId)
	{
		messageQueue.add(new RobotSpeech(id, data, messageId));
	}

	private int applyYunVisibility(int value)
	{
		yunVisibility = value;
		return 4;
	}

	/**
	 * Picks the screen quadrant of the target point (0 top-left, 1 bottom-left, 2 top-right, 3
	 * bottom-right), shifts the body so the point lies beside it, clamps the result and queues a
	 * walk. On a 1280x720 screen, (1000, 500) is quadrant 3: x becomes 780 and y 300, both inside
	 * the limits of 1040 and 450.
	 */
	private int dispatchObjectMove(int x, int y)
	{
		int posType;
		if (x <= screenWidth / 2)
		{
			if (y <= screenHeight / 2)
			{
				posType = 0;
				y -= 62;
			}
			else
			{
				posType = 1;
				y -= 200;
			}
		}
		else
		{
			if (y <= screenHeight / 2)
			{
				posType = 2;
				x -= bodyWidth + 20;
				y -= 62;
			}
			else
			{
				posType = 3;
				x -= bodyWidth + 20;
				y -= 200;
			}
		}

		// Clamping keeps the body inside the margins given by the get...Pos methods.
		if (x < getLeftPos())
			x = getLeftPos();
		if (x > getRightPos())
			x = getRightPos();
		if (y < getTopPos())
			y = getTopPos();
		if (y > getBottomPos())
			y = getBottomPos();
		enqueue(30, new Object[] { new int[] { x, y } }, 0);
		return posType;
	}

	private int applyEnableScreen(boolean forceShow)
	{
		enableScreen = forceShow;
		return 32;
	}

	/**
	 * The screen is taken as landscape, with the long side as width, and the body is treated as a
	 * fixed 200x270 for all placement math.
	 */
	public SmartRobot(Context context, AttributeSet attr)
	{
		super(context, attr);

		LayoutInflater factory = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		factory.inflate(R.layout.smart_robot, this);

		bodyImage = (ImageView) findViewById(R.id.robotImageViewBody);
		pointerImage = (ImageView) findViewById(R.id.robotImageViewPointer);
		cloudImage = (ImageView) findViewById(R.id.robotImageViewYun);
		yuanLayout = (LinearLayout) findViewById(R.id.robotLinearLayoutYuan);
		enableScreenButton = (ImageButton) findViewById(R.id.robotImageButtonEnableScreen);

		speechView = (TextView) findViewById(R.id.robotTextViewSpeek);
		leftButton = (Button) findViewById(R.id.robotButtonLeft);
		rightButton = (Button) findViewById(R.id.robotButtonRight);

		objectLayout = (RelativeLayout) findViewById(R.id.robotRelativeObject);

		textTable = (TableLayout) findViewById(R.id.robotTableLayoutText);
		textTable.setVisibility(View.GONE);
		pointerImage.setVisibility(View.GONE);
		bodyImage.setBackgroundResource(R.drawable.robot_fly6);
		enableScreenButton.setVisibility(View.GONE);

		yuanLayout.setVisibility(View.GONE);
		yuanLayout.setOnClickListener(clickListener);
		yuanLayout.setClickable(true);

		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
		yuanLayout.setOnLongClickListener(longClickListener);
		messageQueue = new ArrayList<RobotSpeech>();

		screenWidth = SettingDevice.getLongSide();
		screenHeight = SettingDevice.getShortSide();
		bodyWidth = 200;
		bodyHeight = 270;

		System.out.println("robot created.");

		RobotSpeech.loadFrames();
	}

	/**
	 * The timer stops as well, so queued commands stay frozen until startTimer is called.
	 */
	public void hide()
	{
		isShowing = false;
		handler.sendEmptyMessage(128);
		stopTimer();
	}

	/**
	 * The three commands run in queue order: fly to (x, y), show the cloud, then clear any speech.
	 */
	public void showAt(int x, int y)
	{
		enqueue(50, new Object[] { new Integer(0), new int[] { x, y } }, 0);

		requestYunVisibility(true);
		clearSpeech();
	}

	public void speak(String content, String leftText,
			String rightText, int messageId)
	{
		enqueue(10, new Object[] { content, leftText, rightText }, messageId);
	}

	/**
	 * clearSpeech and the walk are queued before the speech, so the bubble appears only after the
	 * robot has moved. The speech command also gets the quadrant and an anchor offset 40 pixels up
	 * and left of the target.
	 */
	public void speakAt(String content, String leftText,
			String rightText, int x,
			int y, int messageId)
	{
		clearSpeech();
		int dir = dispatchObjectMove(x, y);
		enqueue(60, new Object[] {
				content,
				leftText,
				rightText,
				new Integer(dir),
				new int[] { x - 40, y - 40 } },
				messageId);
	}

	public void requestEnableScreen(boolean value)
	{
		enqueue(90, new Object[] { new Boolean(value) }, 0);
	}

	/**
	 * Releases only the head entry, meaning the command now playing.
	 */
	public synchronized void finishCurrent()
	{
		if (messageQueue.size() > 0)
			messageQueue.get(0).release();
	}

	/** Keeps the last queued message from ending until finishCurrent releases it. */
	public synchronized void holdCurrent()
	{
		if (messageQueue.size() > 0)
			messageQueue.get(messageQueue.size() - 1).hold();
	}

	public void requestYunVisibility(boolean value)
	{
		enqueue(80, new Object[] { new Integer(value ? 1 : 0) }, 0);
	}

	public void pauseTimer()
	{
		timerPaused = true;
	}

	/**
	 * Runs on the timer thread. The head entry advances only when tickFrame allows it, and it
	 * leaves the queue only once isAtEnd reports true.
	 */
	public synchronized void processMessage()
	{
		if (messageQueue.size() > 0)
		{
			RobotSpeech speech = messageQueue.get(0);
			currentMessageId = speech.delay;

			int result = 0;
			if (speech.tickFrame())
			{
				switch (speech.type)
				{
				case 10: // speak
					result |= applySpeech(speech.nextSpeakText(),
							speech.getTitle(),
							speech.getHint());
					result |= applyBodyBackground(speech.getSpeakFrame());

					result |= applyPointer(0, 0, null);

					// onMessageAction fires only on the tick where completeCount equals exactly 5.
					if (speech.completeCount == 5 && eventListener != null)
						eventListener.onMessageAction(currentMessageId);
					break;
				case 20: // play
					speech.advanceMusic();
					result |= applyBodyBackground(speech.getMusicFrame());
					break;
				case 30: // walk
					result |= applyObjectPosition(speech.walkPosition(objectLeft,
							objectTop));
					result |= applyBodyBackground(speech.getWalkFrame());
					break;
				case 40: // set pointer
					result |= applyPointer(speech.getPointerFrame(),
							speech.getYuanFrame(),
							speech.anchor);
					break;
				case 50: // show at
					result |= applyObjectPosition(speech.stepPosition(objectLeft, objectTop));
					result |= applyBodyBackground(speech.getFlyFrame());
					break;
				case 60: // speak at
					result |= applySpeech(speech.nextTextStep(),
							speech.getTitle(),
							speech.getHint());
					result |= applyBodyBackground(speech.getSpeakFrame());
					result |= applyPointer(speech.getPointerFrame(),
							speech.getYuanFrame(),
							speech.anchor);
					break;
				case 70: // clear speech
					result |= applyBodyBackground(speech.getIdleFrame());
					result |= applySpeech(null, null, null);
					result |= applyPointer(0, 0, null);
					break;
				case 80: // show yun
					result |= applyYunVisibility(speech.extraValue);
					break;
				case 90: // enable screen
					result |= applyEnableScreen(speech.forceShow);
					break;
				case 100: // hide
					hide();
					break;
				default:
				}
			}

			// The handler is sent the mask even when it is 0, which updates nothing.
			if (speech.isAtEnd())
				messageQueue.remove(0);
			handler.sendEmptyMessage(result);
		}
		else
			currentMessageId = 0;
	}

	public void clearSpeech()
	{
		enqueue(70, null, 0);
	}

	public void show()
	{
		isShowing = true;
		handler.sendEmptyMessage(128);
	}

	/**
	 * The first call starts a timer with a 100 ms delay and period; later calls only unpause it
	 * and show the view.
	 */
	public void startTimer()
	{
		timerPaused = false;
		if (timer == null)
		{
			timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					if (timerPaused)
						return;
					processMessage();
				}
			}, 100, 100);
		}
		this.show();
	}

	/**
	 * The lowest top margin that keeps the 270-pixel body fully on screen.
	 */
	public int getBottomPos()
	{
		return screenHeight - bodyHeight;
	}

	/**
	 * Top-left corner that centers the body, for example (540, 225) on a 1280x720 screen.
	 */
	public int[] getCenterPos()
	{
		return new int[] {
				(screenWidth - bodyWidth) / 2,
				(screenHeight - bodyHeight) / 2 };
	}

	public RobotSpeech getCurrenMessage()
	{
		if (messageQueue.size() > 0)
			return messageQueue.get(0);
		return null;
	}

	public boolean getIsShowing()
	{
		return isShowing;
	}

	public int[] getLeftBottomPos()
	{
		return new int[] { 40, screenHeight - bodyHeight };
	}

	public int getLeftPos()
	{
		return 40;
	}

	public int[] getLeftTopPos()
	{
		return new int[] { 40, 0 };
	}

	public int[] getRightBottomPos()
	{
		return new int[] { screenWidth - bodyWidth - 40, screenHeight
				- bodyHeight };
	}

	public int getRightPos()
	{
		return screenWidth - bodyWidth - 40;
	}

	public int[] getRightTopPos()
	{
		return new int[] { screenWidth - bodyWidth - 40, 0 };
	}

	/**
	 * The centered position moved 150 pixels right.
	 */
	public int[] getSpeekCenterPos()
	{
		return new int[] {
				(screenWidth - bodyWidth) / 2 + 150,
				(screenHeight - bodyHeight) / 2 };
	}

	public int getTopPos()
	{
		return 0;
	}

	/**
	 * Clearing the field lets the next startTimer make a new Timer; the queue is kept.
	 */
	public void stopTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		timerPaused = true;
	}

	/**
	 * Changes the view directly, so unlike requestEnableScreen it must be called on the view's
	 * thread.
	 */
	public void setEnableScreen(boolean value)
	{
		enableScreen = value;
		enableScreenButton.setVisibility(enableScreen ? View.GONE : View.VISIBLE);
	}

	public void setOnRobotEvent(RobotEventListener listener)
	{
		eventListener = listener;
	}

	public void setTextColor(int color)
	{
		speechView.setTextColor(color);
	}

	public void setTextSize(int size)
	{
		speechView.setTextSize(size);
	}
}
