package gogo.gogomusic.pitch;

import app.midi.driver.MidiDriver;

/**
 * state is static and shared by all instances, while retryCount belongs to each instance. Each
 * advanceState call moves at most one step: INIT, MIDICLOSE, MIDISETTING, INITEND, then WAITKEY.
 */
public class Clock {
	private static final int STATUS_INIT = 0;
	private static final int STATUS_INITEND = 1;
	private static final int STATUS_MIDICLOSE = 2;
	private static final int STATUS_MIDISETTING = 3;
	private static final int STATUS_WAITKEY = 4;
	private static int state = STATUS_INIT;
	private ModeListener receiver;
	private PlaybackView view;
	private int retryCount = 0;

	public Clock(PlaybackView view) {
		this.view = view;
		resetState();
	}

	public static void setWaitKeyState() {
		state = STATUS_WAITKEY;
	}

	public static int getState() {
		return state;
	}

	public void releaseMidi() {
		if (MidiDriver.getSinks() != null && MidiDriver.getSinks().size() > 0) {
			MidiDriver.stop();
		}
	}

	public boolean advanceState(PlaybackController midi) {
		BaseChecker checker = midi.checker;
		switch (state) {
		case STATUS_INIT:
			releaseMidi();
			state = STATUS_MIDICLOSE;
			retryCount = 0;
			System.out.println("已经成功关闭USB系统");
			break;
		case STATUS_MIDICLOSE: // 2
			// Waits at least two calls after closing, then reopens only once the reader has
			// finished.
			if (++retryCount >= 2) {
				if (MidiDriver.isReaderFinished()) {
					System.out.println("SmartStartReceiver "
							+ midi.getEngine().hasPlayer());
					receiver = new ModeListener(midi.getEngine().hasPlayer());

					if (!MidiDriver.start()) {
						System.out.println("输入系统已经开启！");
					}

					MidiDriver.addSink(receiver);
					System.out.println("已经成功设置接收器");
					retryCount = 0;
					state = STATUS_MIDISETTING;
				}
			}
			break;
		case STATUS_MIDISETTING: // 3
			// Activation waits one more call after the sink is added.
			if ((++retryCount) >= 2) {
				receiver.activate();
				state = STATUS_INITEND;
				System.out.println("已经成功启动接收器");
			}
			break;
		case STATUS_INITEND: // 1
		{
			// Stays in this state until the receiver reports done and the reader has finished.
			// Only then does it seed the checker with the current note and return true.
			if (receiver == null || !receiver.isDone()) {
				break;
			} else {
				if (MidiDriver.isReaderFinished()) {
					if (checker != null) {
						checker.reset();
						checker.items.clear();
						checker.items.addElement(receiver.getCurrentNote());
					} else {
						System.err.println("no default checker finded!");
					}
					if (midi.getEngine().hasPlayer()) {
						boolean isEnd = midi.getSegments().elementAt(0)
								.hasSelection();
						midi.finishChecker(isEnd);
					}
					state = STATUS_WAITKEY;
					System.out.println("STATUS_WAITKEY ok");
					return true;
				} else {
					System.out.println("MidiSystem working!");
					break;
				}
			}
		}
		// WAITKEY, and any unknown state, returns true without acting.
		default:
			return true;
		}
		return false;
	}

	public void resetState() {

		state = STATUS_INIT;
		// Besides rewinding the state, this restores the view's start offset to the base offset.
		this.view.startOffset = view.baseOffset;
	}

	public void resetToIdle() {
		state = STATUS_INIT;
	}

	public void onReplay() {
		this.view.startOffset = view.baseOffset;
		if (this.view.display != null) {
			this.view.display.clear();
		}
		System.out.println("resetWhenReplay");

	}
}
