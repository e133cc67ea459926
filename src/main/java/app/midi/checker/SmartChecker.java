/*
 * Scores live keyboard input against the notes of a score. send() turns MIDI note on and off
 * messages into PressedKey entries in activeNotes, and checkTick() compares them under the same
 * lock with the notes whose window covers the current tick, updating per-note counts and then
 * ageing released keys. doCheck() resets the counters, walks all measures through checkMeasures()
 * and reports a percentage to the listener and, if a hook is set, to CheckHooks. start2() and
 * stop() switch the MIDI driver and the running flag, and stop() may schedule a timer that
 * finishes playback once the driver's reader ends.
 */
package app.midi.checker;

import android.util.Log;

import app.midi.checker.input.PressedKey;
import app.midi.driver.MidiDriver;
import app.midi.driver.MidiMessage;
import app.midi.driver.MidiSink;
import gogo.gogomusic.common.AppConfig;
import gogo.gogomusic.player.PlaybackContext;
import gogo.gogomusic.player.PlaybackListener;
import gogo.gogomusic.playback.AudioBuffer;
import gogo.gogomusic.playback.BaseChecker;
import gogo.gogomusic.playback.NoteEvent;
import gogo.gogomusic.playback.NoteLine;
import gogo.gogomusic.playback.PlaybackController;
import gogo.gogomusic.playback.ReceiverStateMachine;
import gogo.gogomusic.playback.ScanStore;
import gogo.gogomusic.playback.ScoreLine;
import remote.scale.core.hooks.CheckHooks;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class SmartChecker extends BaseChecker implements MidiSink {
	private PlaybackListener midiPlayer;
	private PlaybackContext player;
	/**
	 * Gates checkTick; subclasses set it from their own connection threads.
	 */
	protected volatile boolean running = false;
	/**
	 * Created by stop() and cancelled either by its own task or by start2; both sides lock on this
	 * object, so finishPlayback runs once per timer.
	 */
	private Timer timer;
	private void reportProgress(PlaybackController pc) {
		int progress = 0;
		// Perfect 3, good 1, miss 2 gives 500/7 = 71; the hook gets the same counts when its level
		// is positive and a target is set.
		if(perfectCount == 0 && goodCount == 0 && missCount == 0 ) progress = 0;
		else progress = (perfectCount + 2* goodCount) * 100 / (perfectCount + 2*goodCount + missCount);
		setProgress(progress);
    	if(CheckHooks.hookLevel > 0 && CheckHooks.hookTarget != null) {
    		CheckHooks.report(pc, progress, goodCount, perfectCount, missCount, extraCount);
		} 

	}
	@Override
	public void checkTick(float count, int measureIndex, PlaybackController pc) {
		// Ticks arriving while stopped change no state.
		if (!running)
			return;
		Vector<NoteLine> ns = pc.getSegments();
		synchronized (lock) {
			for (PressedKey o : activeNotes) {
				o.noteOn = false;
			}
			playingNotes.clear();
			lateNotes.clear();
			candidateNotes.clear();
			// timing tolerance in ticks, depends on the check mode
			int margin = 8;
			switch (mode) {

			case 3:
				margin = 4;
				break;
			case 1:
				margin = 16;
				break;
			}
			for (NoteLine line : ns) {
				Vector<Integer> indices = line.getActiveIndices();
				// Each segment must have an active index for measureIndex, or elementAt throws.
				ScoreLine sc = line.getNote(indices.elementAt(measureIndex));

				tickNotes.clear();
				Vector<NoteEvent> tn = sc
						.findNotes(measureIndex);
				// A missing group is built once and looked up again; if it is still absent, the
				// segment is skipped for this tick.
				if (tn == null) {
					sc.addGroup(measureIndex);
					tn = sc.findNotes(measureIndex);

					if (tn == null) {
						Log.e("SmartChecker", "checkOneTick notes null "
								+ measureIndex);
						continue;
					}
				}
				tickNotes.addAll(tn);
				if (measureIndex > 0) {
					ScoreLine pre = line.getNote(indices.elementAt(measureIndex - 1));
					Vector<NoteEvent> n2 = pre.findNotes(measureIndex - 1);

					if (n2 != null) {
						// notes of the previous measure that reach into this one
						int ll = (64 / pre.getBeatUnit() * pre.getBeatWidth())+0;
						for (NoteEvent e:n2) {
							if (e.startTime + e.pitch > ll - margin) {
								e.baseOffset = -ll;
								tickNotes.addElement(e);
							}
						}
					}
				}

				for (NoteEvent nn : tickNotes) {
					// handMode 2 skips notes with state 0 and handMode 1 skips state 1; other
					// modes keep all.
					if ((handMode == 2
							&& nn.state == 0)
							|| (handMode == 1 && nn.state == 1)) {
						continue;
					}
					int st = nn.getEndTime();
					int et = nn.pitch + st;
					int startV = st;
					int endV = et;
					int ch = nn.channel;
					// With st 32, pitch 16 and margin 8, a note is a candidate for counts 24 to
					// 55, playing for 32 to 47 and late from 40 on; a negative channel never
					// qualifies.
					if (ch >= 0 && count >= startV - margin && count < endV + margin) {
						candidateNotes.add(nn);
						if (count >= st && count < et) {
							playingNotes.addElement(nn);
						}
						if(count >= nn.getEndTime()+(nn.pitch>>1)) {
							lateNotes.addElement(nn);
						}

					}
				}

			}// end check segment
			// Tied notes are matched through their instrument against all pressed keys; other
			// notes match keys whose note equals the channel, and those keys are marked as used.
			for (NoteEvent nn : candidateNotes) {
				if (nn.isTied)

				{
					if (nn.instrument.matches(activeNotes, nn.channel)) {
						nn.addCount(1);

					}
				}

				else {
					for (PressedKey o : activeNotes) {
						if (o.note == nn.channel) {
							nn.addCount(1);
							o.noteOn = true;
						}
					}

				}
			}
			// A playing note that no pressed key matches gets its hit count raised once per tick.
			for (NoteEvent nn : playingNotes) {
				boolean found = false;
				if (nn.isTied) {
					if (nn.instrument.matches(activeNotes, nn.channel)) {

						found = true;
					}
				} else {
					for (PressedKey o : activeNotes) {
						if (o.note == nn.channel) {
							found = true;
						}
					}
				}
				if (!found) {
					nn.incrementHitCount();
				}
			}


			for (PressedKey o : activeNotes) {
                if (!o.noteOn) {// find miss
                    if (o.velocity == 0) {
                        // Each held key with velocity 0 that matched no candidate is charged to
                        // every playing note, twice in mode 3.
                        for (NoteEvent nn : playingNotes) {

                            nn.incrementHitCount();
                            nn.recordKey(o.note);
                            if (mode == 3)
                            {nn.incrementHitCount();nn.recordKey(o.note);}
                        }
                    }
                }
            }
			// Walking backwards keeps indices valid while removing; a released key set to 5 is
			// removed on the fifth tick, or the third in mode 3 where it drops by two.
			for(int m = activeNotes.size()-1;m >= 0;m--) {
                PressedKey o=activeNotes.elementAt(m);
				if (o.velocity > 0) {
					o.velocity--;
					if (mode == 3) {
						if (o.velocity > 0) {
							o.velocity--;
						}
					}
					if (o.velocity == 0) {
						activeNotes.removeElementAt(m);
					}
				}
			}

			// Runs while the lock is still held, so send() cannot change activeNotes mid-tick.
			finishTick();
		}// end sync

	}

	@Override
	public void setProgress(int i) {
		if (midiPlayer != null) {
			midiPlayer.onProgress(i);
		}
	}

	protected void resetCounters() {
		goodCount = 0;
		perfectCount = 0;
		missCount = 0;
		extraCount = 0;
	}

	public SmartChecker(PlaybackContext ctx) {
		player = ctx;
	}

	@Override
	public void sendMidi(int v1, int v2, int v3, int ts) {
		// Without a listener or an active hook the call waits 500 ms and then does nothing else.
		if (midiPlayer == null && (CheckHooks.hookLevel <= 0 || CheckHooks.hookTarget == null)) {

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		if (midiPlayer != null) {
			midiPlayer.onMidi(ts, v1, v2, v3);
		}

	}

	@Override
	public void start2() {
		Log.i("SmartChecker", "start");
		setRunning();
		
		// If the driver fails to start, only a message is printed and no sink is added, yet
		// running stays true.
		if (!MidiDriver.start()) {
			System.err.println("无法检测到 MIDI 设备！");

		} else
			MidiDriver.addSink(this);
		// A timer left by an earlier stop() is ended here, finishing the previous playback first.
		synchronized (this) {
			if(timer!=null) {
				player.finishPlayback();
				timer.cancel();
				timer = null;
			}
		}
	}

	protected void setRunning() {
		running = true;
	}

	@Override
	public void stop() {
		// The scan is saved before the driver is stopped.
		ScanStore.saveMidiScan(new File(
				AppConfig.getDataDir()));

		MidiDriver.stop();

		running = false;
		// If the driver's reader is still running, a task starts after 500 ms and repeats every
		// 100 ms until the reader finishes or the receiver state is 1 to 3.
		if (!MidiDriver.isReaderFinished() && player != null) {
			if(timer!=null) { 
				timer.cancel();
				timer = null;
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {

				public boolean started = true;
				@Override
				public void run() {
					if(this.started) {
						started = !player.isIdle();
					}
					if (MidiDriver.isReaderFinished() ||(ReceiverStateMachine.getState() > 0 && ReceiverStateMachine
							.getState() < 4)) {
						synchronized (SmartChecker.this) {
							if(timer!=null) {
								player.finishPlayback();
								timer.cancel();
								timer = null;
							}
						}
					}
				}
			}, 500, 100);
		}
	}

	public void setMidiPlayer(PlaybackListener midi) {
		this.midiPlayer = midi;
	}

	@Override
	public Vector<AudioBuffer> createTicks(int beats, int beatUnit) {
		return null;
	}

	@Override
	public void send(MidiMessage message, long timeStamp) {
		int command = message.getStatus();

		synchronized (lock) {
			// A note on with velocity 0 is treated as a note off; only a still-held key (velocity
			// 0) is marked as released.
			if (command == 128 || (command == 144 && message.getData2() == 0)) { // note off
				// MIDI note number to piano key index
				int off = message.getData1() - 21;
				int size = activeNotes.size();
				for (int i = 0; i < size; i++) {
					PressedKey e = activeNotes.elementAt(i);
					if (e.note == off && e.velocity == 0) {
						// keep the released key for a few more ticks
						e.velocity = 5;
						break;
					}
				}
			}

			else if (command == 144) { // note on
				boolean hasNoteOn = false;
				int on = message.getData1() - 21;
				for(PressedKey o:activeNotes) 
					if (o.note == on && o.velocity == 0) {
						hasNoteOn = true;
						break;
					}
				if (!hasNoteOn) {
					PressedKey e = new PressedKey();
					e.note = on;
					activeNotes.addElement(e);
				}
			}
		}
	}

	@Override
	public void doCheck(PlaybackController pc, int mode) {
		System.out.println("usb doCheck");
		if (pc == null) {
			return;
		}
		resetCounters();
		this.handMode = mode;

		checkMeasures(pc);
		
		reportProgress(pc);
	}

	protected void checkMeasures(PlaybackController pc) {
		// The measures are taken from the active indices of segment 0, and each one gathers the
		// score line at that index from every segment.
		Vector<Integer> idxs = pc.getSegment(0).getActiveIndices();
		Vector<ScoreLine> lines = new Vector<ScoreLine>();
		for (int i = 0; i < idxs.size(); i++) {
			int time = idxs.elementAt(i);
			lines.clear();
			for (int j=0;j<pc.getSegmentCount();j++) {
				NoteLine line = pc.getSegment(j);
				lines.addElement(line.getNote(time));
			}
			checkMeasure(lines, i);
			// The 30 ms pause is skipped while a hook is active, and a cancel from CheckHooks ends
			// the walk after the current measure.
			if (CheckHooks.hookLevel <= 0 || CheckHooks.hookTarget == null) {
				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (CheckHooks.cancelled)
				break;
			System.out.println("measure " + i + " check ok!");

		}

	}

	@Override
	public void close() {
		
	}

	@Override
	public void release() {
		
	}

	@Override
	public boolean isDone() {
		return false;
	}

}
