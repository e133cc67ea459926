/*
 * Drives MIDI input setup as a state machine polled through advance: it closes the driver,
 * installs and starts a SmartStartListener, then waits for that listener's key before seeding the
 * pitch checker and reporting that setup is ready.
 */
package gogo.gogomusic.pitch;

import app.midi.driver.MidiDriver;

/**
 * state is static and shared by all instances, while retryCount belongs to each instance. Each
 * advance call moves at most one step: INIT, MIDICLOSE, MIDISETTING, INITEND, then WAITKEY.
 */
public class ReceiverStateMachine {
	private static final int STATUS_INIT = 0;
	private static final int STATUS_INITEND = 1;
	private static final int STATUS_MIDICLOSE = 2;
	private static final int STATUS_MIDISETTING = 3;
	private static final int STATUS_WAITKEY = 4;
	/**
	 * Because state is static, constructing another instance (its constructor calls restart) or
	 * calling stop on any instance rewinds every instance's sequence.
	 */
	private static int state = STATUS_INIT;
	private SmartStartListener receiver;
	private BaseScoreView view;
	private int retryCount = 0;

	public ReceiverStateMachine(BaseScoreView view) {
		this.view = view;
		restart();
	}

	public static void setWaitKeyState() {
		state = STATUS_WAITKEY;
	}

	public static int getState() {
		return state;
	}

	public void release() {
		if (MidiDriver.getSinks() != null && MidiDriver.getSinks().size() > 0) {
			MidiDriver.stop();
		}
	}

	/**
	 * Returns false while setup is still in progress and true once the state is WAITKEY, so a
	 * caller keeps polling it until it returns true.
	 */
	public boolean advance(PlaybackEngine midi) {
		PitchAnalyzer checker = midi.callback;
		switch (state) {
		case STATUS_INIT:
			release();
			state = STATUS_MIDICLOSE;
			retryCount = 0;
			System.out.println("已经成功关闭USB系统");
			break;
		case STATUS_MIDICLOSE: // 2
			// retryCount is zeroed on entry to this state, so the first call here only counts to
			// 1; from the second call on, each call retries until the reader has finished.
			if (++retryCount >= 2) {
				if (MidiDriver.isReaderFinished()) {
					System.out.println("SmartStartReceiver "
							+ midi.getController().isPlaying());
					receiver = new SmartStartListener(midi.getController().isPlaying());

					// A false result is only logged; the sink is still added and the state still
					// moves on.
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
			if ((++retryCount) >= 2) {
				receiver.start();
				state = STATUS_INITEND;
				System.out.println("已经成功启动接收器");
			}
			break;
		case STATUS_INITEND: // 1
		{
			// Stays in INITEND and returns false until a receiver exists and reports done.
			if (receiver == null || !receiver.isDone()) {
				break;
			} else {
				if (MidiDriver.isReaderFinished()) {
					if (checker != null) {
						checker.reset();
						checker.recentNotes.clear();
						// The checker's note history is restarted with only the note from the
						// receiver's key event.
						checker.recentNotes.addElement(receiver.getKeyEvent().note);
					} else {
						System.err.println("no default checker finded!");
					}
					if (midi.getController().isPlaying()) {
						boolean isEnd = midi.getTracks().elementAt(0)
								.hasOverride();
						midi.updateSurface(isEnd);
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
		// Reached for WAITKEY, where nothing more is done and true is returned.
		default:
			return true;
		}
		return false;
	}

	public void restart() {

		state = STATUS_INIT;
		// Besides rewinding the state, this puts the view's scroll line back on the ticker line.
		this.view.lineSpacing = BaseScoreView.tickerLineOffset;
	}

	public void stop() {
		state = STATUS_INIT;
	}

	/**
	 * Unlike restart, leaves state untouched.
	 */
	public void reset() {
		this.view.lineSpacing = BaseScoreView.tickerLineOffset;
		System.out.println("resetWhenReplay");

	}
}
