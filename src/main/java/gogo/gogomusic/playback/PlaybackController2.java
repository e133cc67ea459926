/*
 * Drives a PlaybackListener for a song: start positions are summed from the score lines' beat
 * values, seekTo() hands them to the listener with the MIDI delay added, and onTick() decides from
 * the view state when to seek or stop. A positive transpose is applied as a tempo to lines and
 * MIDI bytes. The ready flag allows one seek until stopPlayer() runs, and startPos keeps the
 * earliest start, with -1 standing for zero. It also detects MIDI hardware and switches the
 * recorder or receiver state machine.
 */
package gogo.gogomusic.playback;

import app.midi.driver.MidiDriver;
import engine.core.sound.synth.SoftSynth;
import engine.core.task.ScoreSyncTask;
import java.io.File;
import java.util.Vector;

public class PlaybackController2 {
	private boolean playing;
	private boolean ready;
	private PeriodicTask recorder;
	private int midiDelay;
	private PlaybackController song;
	private ReceiverStateMachine tickerHolder;
	private PlaybackListener player;
	int transpose = 0;

	public static boolean enabled = false;
	
	long startPos;
	
	public PlaybackController2(PlaybackController song) {
		this.song = song;
		ready = true;

	}
	
	public static boolean hasDeviceMidi(){
		File usb = new File("/dev/bus/usb/001/084");
		File snd= new File("/dev/snd");
		boolean exist = snd.exists()&& snd.isDirectory();
		boolean midi = MidiDriver.nativePort!=null;
		File[] files = exist ? snd.listFiles() : null;
		if(files != null)
		for (File f :files){
			if(f.getName().startsWith("midiC"))
				return true;
			if(f.getName().equals("ssmidi"))
				return true;
		}
		// Any midiC entry or ssmidi in /dev/snd, the fixed USB node, or a native port counts as a
		// MIDI device.
		return usb.exists()||midi;
	}
	
	public static boolean canUseMidi() {
		if(AppConfig.sysEnabled){
			return false;
		}
		// usb port
		if(hasDeviceMidi()){
			return true;
		}
		return false;
	}
	
	public static boolean isM2Model(){
		return AppConfig.defaultLabel.indexOf("M2")>=0||AppConfig.defaultLabel.indexOf("M3")>=0||AppConfig.defaultLabel.indexOf("m2")>=0||AppConfig.defaultLabel.indexOf("m3")>=0||AppConfig.defaultLabel.indexOf("SS2")>=0;
	}

	private void stopPlayer() {
		if (player != null) {
			player.stop();
		}
		playing = false;
		ready = true;
	}

	public long calcDuration(Vector<Integer> order, int selected, NoteLine segmentView) {
		double duration = 0.0;
		// Also sets or resets each summed line's tempo. Example: beatWidth 2, beatDuration 480 and
		// beatUnit 4 add 2 × (4 × 480 / 4) = 960.
		for (int i = 0; i < selected; i++) {
			ScoreLine note = segmentView
					.getNote(order.elementAt(i).intValue());
			if(transpose>0){
				note.setBpm(transpose);
			}else{
				note.resetBpm();
			}
			duration += note.getBeatWidth()
					* (4L * note.getBeatDuration() / note.getBeatUnit());
		}
		return (long) duration;
	}

	public long calcDurationForSong(Vector<Integer> order, NoteLine segment) {

		int editstate;
		if (segment.hasSelection()) {
			// With a selection the count is the cursor modulo the line span (cursor 7, span 5
			// gives 2); otherwise it is the view's current line.
			editstate =PlaybackView.cursor % segment.lineSpan();
		} else {
			editstate = song.getView().getCurrentLine();
		}

		return calcDuration(order, editstate, segment);

	}

	public void setStartPos(long pos) {
		// Keeps the smallest non-zero position: calls with 300, 120 and 500 leave 120. Zero is
		// stored as -1, and after that only a position below -1 replaces it.
		if (pos < startPos || startPos==0) {
			startPos =
					pos==0?-1:pos;
		}
	}

	public void applyTranspose(ScoreLine note){
		if(transpose>0){
			note.setBpm(transpose);
		}else{
			note.resetBpm();
		}
	}
	
	public void updateStartPos(NoteLine segmentView) {
		// Only a positive recorded start is recomputed, as the duration up to the segment's start
		// slot.
		if (startPos > 0) {
			int startIdx = segmentView.getStartSlot();
			int endIdx = segmentView.getStartSlot();
			long newStartPox = (startIdx > endIdx)? endIdx : startIdx;
			this.startPos = this.calcDuration(
					segmentView.getNoteIndices(), (int)(newStartPox), segmentView);
		}
	}

	public void onTick(NoteLine segmentView, int yView) {
		if (!hasPlayer())
			return;
		if(PlaybackView.locked){
			return;
		}
		if (!(song.keepFlag)) {
			// While the segment is ready and the song inactive, the first tick seeks 50 before the
			// line's tick offset; clearing ready blocks repeat seeks until stopPlayer() sets it
			// again.
			if (segmentView.isReady() && !song.isActive()
					) {
				if (segmentView.isLastNote(yView)) {
					stopPlayer();
					return;
				}
				if (ready) {
					seekTo(segmentView.getTickOffset(yView) - 50);
					ready = false;
				}
				return;
			}

			if (!segmentView.hasSelection())
				return;
			if (song.isActive()) {
				return;
			}
			if (segmentView.isLastNote(yView)){
				stopPlayer();
				return;
			}
			if (!segmentView.isLineStart(yView)) {
				return;
			}

			if (startPos != -1)
				seekTo(startPos);
			else {
				seekTo(0);
			}
		} else if (yView == 0) {
			seekTo(0);
		}
	}

	public void setListener(PlaybackListener player) {
		this.player = player;
	}

	public void notifyEvents(Vector<ScoreNote> e) {
		if (player != null) {
			player.onKeysOff(e);
		}
	}

	/**
	 * 更新MIDI延迟时间
	 * 根据当前播放进度和错误计数计算MIDI信号的延迟补偿
	 * @param resetDelay 是否重置延迟时间为0
	 */
	public void updateMidiDelay(boolean resetDelay) {
		int totalTicks = song.getPosition();
		int totalNotes = song.getNoteCount();
		// Progress is 1 when nothing has played, which avoids dividing by zero. Example: 10 errors
		// at position 50 of 100 notes give 20, plus delay tick 3 times scale 2 makes 26; the
		// ternary covers the whole sum, so a reset gives 0.
		float progress = (totalTicks == 0) ? 1.0F : (float) totalTicks / (float) totalNotes;
		
		// 计算MIDI延迟：重置为0或基于错误计数计算延迟补偿
		midiDelay = resetDelay ? 0 : (int) (song.getErrorCount() / progress)
				+ ((song.getView() == null) ? 0 : song.getView().display.getMIDIDelayTick())
				* (int)PlaybackView.delayScale;
		// Unless resetDelay is true, this branch replaces the value above. It uses the base
		// tempo and then restores the line's tempo.
		if(AppConfig.optionCount == 3 && !resetDelay) {
			ScoreLine note = song.getSegment(0).getNote(0);
			int tempo = note.getBpm();
			note.resetBpm();
			midiDelay = (int) (song.getErrorCount() / note.getBeatDuration());
			note.setBpm(tempo);
		}
	}

	public boolean hasPlayer() {
		return player != null;
	}
	/**
	 * 按transpose调整MIDI数据的速度，无法使用外部MIDI设备时交给软件合成器播放
	 */
	public byte[] filterBytes(int flag,byte[] buf, boolean noap) {
		byte[] data = buf;
		// The copy leaves the caller's buffer unchanged; without transpose the same array is
		// returned.
		if (transpose > 0 && buf != null) {
			data = new byte[buf.length];
			System.arraycopy(buf, 0, data, 0, buf.length);
			MidiTempo.setTempo(data, transpose);
		}
		if (!canUseMidi() && buf != null) {
			if(!AppConfig.isViolin){
				SoftSynth.play(data);
			}
			
		}
		return data;
	}

	public PeriodicTask getRecorder() {
		return recorder;
	}

	public void sendEvents(Vector<ScoreNote> events) {
		if (player != null) {
			player.onKeysOn(events);
		}
	}

	public void playSegment(Vector<Integer> editPositions, NoteLine segmentView) {
		// The duration is computed, and line tempos adjusted, before the listener check; with a
		// selection startPos is added unless it is -1.
		long length = calcDurationForSong(editPositions, segmentView);
		if (!hasPlayer())
			return;
		if (segmentView.hasSelection() ) {
			if (segmentView.isLastNote(PlaybackView.cursor)) {
				return;
			}
			if (startPos != -1)
				length += startPos;
		}
		seekTo(length);
	}

	public void toggleRecorder(boolean enable) {
		if (enable) {
			// A recorder is created only in flag 3 mode and only once; disabling stops it in any
			// mode.
			if (PlaybackController.flag == 3) {
				if(recorder == null) {
					recorder = new ScoreSyncTask(song);
					recorder.start();
				}
			}
		}

		else if (recorder != null) {
			recorder.stop();
			recorder = null;
		}
	}

	public void seekTo(long pos) {
		// Here pos is only reported through onPosition; the start is summed from the lines before
		// the cursor's selection entry, e.g. two lines of beatWidth 3 and beatUnit 4 give 6, plus
		// midiDelay 2 is 8, sent as 8000. Both branches need a listener, so callers check
		// hasPlayer() first.
		if(AppConfig.optionCount == 3) {
			NoteLine note = song.getSegment(0);
			int editPos = (Integer) note.getSelectionOrder().elementAt(PlaybackView.cursor);
			System.out.println("skip from pos "+editPos);
			double tick=0;
			Vector<Integer> orderPositions = note.getNoteIndices();
			for(int i=0;i<editPos;i++) {
				ScoreLine nt = note.getNote(orderPositions.elementAt(i));
				tick+=(4.0 * nt.getBeatWidth() / nt.getBeatUnit());
			}
			if(midiDelay >0)
				tick+=midiDelay;
			player.onPosition((int)pos);
			player.onStartAt(song, (long) (tick*1000));
		}
		else {
			if (midiDelay > 0) {
				pos += midiDelay;
			}
			player.onStartAt(song, pos);
		}
		playing = true;
	}

	public void toggleTicker(boolean enable) {
		if (PlaybackController.getFlag() == 3) {
			toggleRecorder(enable);
		} else {

			ReceiverStateMachine tf = null;
			// The receiver is reused and reset when present; when disabled or without MIDI it is
			// released and the view gets null.
			if (enable && canUseMidi()) {
				if (tickerHolder == null)
					tickerHolder = new ReceiverStateMachine(song.getView());
				else {
					tickerHolder.resetState();
				}
				tf = tickerHolder;
			} else {
				if (tickerHolder != null) {
					tickerHolder.resetToIdle();
					tickerHolder.releaseMidi();
					tickerHolder = null;
				}
			}
			song.getView().setReceiver(tf);
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public void stopAll() {
		stopPlayer();
		if (recorder != null)
			recorder.execute();
	}

	public void pauseRecorder() {
		if (recorder != null)
			recorder.execute();
	}

	public void resumeRecorder() {
		if (recorder != null)
			recorder.execute();
	}

	public void startPlayback() {
		if (player != null) {
			playing = true;
			if (midiDelay > 0) {
				if(AppConfig.optionCount == 3) {
					// Multiplying by 1000 matches the unit seekTo() uses in optionCount 3 mode.
					player.onStartAt(song, midiDelay*1000);
				}
				else {
					player.onStartAt(song, midiDelay);
				}
				}
			else
				player.onEnd(song);
		}
	}

	public void releasePlayer() {
		// Drops the listener and recorder without stopPlayer(), so playing and ready keep their
		// values, unlike detachPlayer().
		player = null;
		if (recorder != null) {
			recorder.stop();
			recorder = null;
		}
	}

	public void detachPlayer() {
		stopPlayer();
		player = null;
	}

	public void restartPlayer() {
		if (player != null)
			player.onStart(song);
	}
}
