/*
 * Drives score playback in real time: play starts the controller, then either a maximum-priority
 * thread (when threaded) or a Timer firing every 5 ms runs this task, and run turns elapsed
 * wall-clock time into whole ticks of BaseScoreView.tickDelay, advancing the renderer one step per
 * tick. setStateMode must be called first, since it builds the renderer that play, pause, marking
 * and input all use. Start and end marks are written to every track at the static
 * BaseScoreView.currentTick, which serves as the shared position. release tears down renderer,
 * controller, timer and tracks under lock, so no other call may follow it.
 */
package gogo.gogomusic.pitch;

import app.audio.hook.HookRegistry;
import app.scale.net.FeatureFlags;
import gogo.gogomusic.playback.Defaults;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PlaybackEngine extends TimerTask {
	/**
	 * Set to true only while startWithMode runs applyStartPosition.
	 */
	boolean inUpdate;
	private Timer timer;
	static byte flagByte;
	private Thread thread;
	private BaseScoreView renderer;
	private long lastTimeMillis;
	/**
	 * Milliseconds elapsed but not yet used up as a whole tick; zeroed on every start and resync
	 * so earlier time is not caught up.
	 */
	long remainderTime;
	private Loader loader;
	String title;
	String artist;
	String album;
	String url;
	String lyrics;
	String genre;
	int trackIndex;
	byte[] dataBytes;
	int length;
	boolean muted;
	int size;
	int secondarySize;
	int tertiarySize;
	byte[] buffer = new byte[20];
	private boolean paused;
	boolean ended;
	/**
	 * Start position last given to applyStartPosition or restartWithCallback; reloadVideo hands it
	 * back to the callback.
	 */
	private int frameTarget;
	/**
	 * True only while reloadVideo calls callback.start, turning play and restart into no-ops for
	 * that call.
	 */
	private boolean releasing;
	/**
	 * Starts true; volatile because the audio thread polls it while other threads set it, as
	 * stopAndWait does.
	 */
	private volatile boolean stopped = true;
	/**
	 * Set by markStart and markEnd; the next resync through playCurrent rewinds currentTick to 0
	 * and clears it, while a full start clears it without rewinding.
	 */
	boolean pendingFlag;
	boolean looping;
	/**
	 * Kept within 1 to 4 by setSpeed.
	 */
	int speed;
	private Vector<LineLayout> tracks;
	/**
	 * Guards release, suspend, resume and, when AppConfig.counter is 3, each renderer step of the
	 * timer tick, so teardown cannot interleave with a step.
	 */
	private Object lock;
	int frameIndex;
	PitchAnalyzer callback;
	int bufferSize;
	/**
	 * Chooses the renderer class in setStateMode, and when 1 makes play zero the current cell's
	 * bounds on each active track.
	 */
	private int mode;
	boolean autoPlay;
	boolean recording;
	byte[] bytesSecondary;
	byte[] bytesTertiary;
	private PlaybackController controller;
	/**
	 * Selects, in play and run, between the dedicated thread and the Timer.
	 */
	public static boolean threaded;
	private Canvas2 canvas;
	/**
	 * Count of leading tracks that play and setLooping walk; it must not exceed the size of
	 * tracks, or elementAt throws.
	 */
	public static int activeTracks;
	/** Cleared by the player each time a run starts. */
	public static boolean stopFlag;

	public PlaybackEngine() {
		this.inUpdate = false;
		this.paused = false;
		this.ended = false;
		this.frameTarget = 0;
		this.releasing = false;
		this.pendingFlag = false;
		this.looping = false;
		this.speed = 1;
		this.tracks = new Vector<>();
		this.lock = new Object();
		this.frameIndex = 0;
		this.bufferSize = 4;
		this.mode = 0;
		this.autoPlay = false;
		this.recording = false;
		this.bytesSecondary = null;
		this.bytesTertiary = null;
		this.controller = new PlaybackController(this);
	}

	public PlaybackEngine(Canvas2 canvas, Object[] resources) {
		this();
		this.canvas = canvas;
		// Static, so it moves the ticker line for every view: ticker position 2 gives 220 + 2 * 30
		// = 280.
		BaseScoreView.tickerLineOffset = 220 + canvas.getTickerLinePos() * 30;
		BaseScoreView.initResources(resources);
	}

	// Whole frames elapsed since the last call; the leftover time is carried over.
	private int elapsedFrames() {
		long now = System.currentTimeMillis();
		this.remainderTime += now - this.lastTimeMillis;
		this.lastTimeMillis = now;
		if (this.remainderTime < BaseScoreView.tickDelay) {
			return 0;
		} else {
			// Example: with tickDelay 20 and 55 ms accumulated, frames is 2 and 15 ms stay in
			// remainderTime for the next call.
			int frames = (int) (this.remainderTime / BaseScoreView.tickDelay);
			this.remainderTime -= BaseScoreView.tickDelay * (long) frames;
			return frames;
		}
	}

	public static byte getFlag() {
		return flagByte;
	}

	private void playCurrent() {
		// Only track 0's active order is passed to the controller.
		LineLayout track = this.tracks.elementAt(0);
		Vector<Integer> order = track.activeOrder();
		if (this.pendingFlag) {
			BaseScoreView.currentTick = 0;
			this.pendingFlag = false;
		}

		// Dropping the carried time keeps the first tick after a resync from firing early.
		this.remainderTime = 0L;
		this.renderer.clearScroll();
		this.controller.playNotes(order, track);
		this.renderer.buildClefList();
	}

	private void clearCallback() {
		if (this.callback != null) {
			this.callback.onEnd();
			this.callback = null;
		}

	}

	/**
	 * Runs on the dedicated thread until stopped is set. It polls every 100 ms while paused and
	 * spins otherwise. Once release has cleared the canvas, frames are dropped.
	 */
	private void runAudioLoop() {
		while (!this.stopped) {
			if (this.paused) {
				try {
					Thread.sleep(100L);
					continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
					continue;
				}
			}

			// All ticks due are stepped back to back, so a late wake-up catches up rather than
			// skipping steps.
			for (int frames = this.elapsedFrames(); frames > 0; --frames) {
				if (this.canvas == null) {
					break;
				}

				this.renderer.onRelease();
			}
		}

	}

	private void runVideoTick() {
		// Invoked by the Timer about every 5 ms; unlike runAudioLoop it never blocks, returning at
		// once when stopped, paused or no tick is due.
		if (!this.stopped) {
			if (this.paused) {
				return;
			}

			int frames = this.elapsedFrames();
			if (frames == 0) {
				return;
			}

			while (true) {
				if (frames <= 0) {
					return;
				}

				if (this.canvas == null) {
					return;
				}

				// Counter value 3 wraps each step in the lock so release, suspend and resume
				// cannot run in the middle of it.
				if (AppConfig.counter == 3) {
					synchronized (this.lock) {
						this.renderer.onRelease();
					}
				} else {
					this.renderer.onRelease();
				}

				--frames;
			}
		}

	}

	private void applyStartPosition(int position) {
		this.frameTarget = position;
		this.renderer.notifyTick(position);
		if (this.controller != null) {
			this.controller.reset();
		}

		// When paused, the first play only resumes; the second then finds paused false and takes
		// the full start path, so both cases end with a fresh start.
		if (this.paused) {
			this.play();
		}

		this.play();
	}

	public void pause() {
		if (this.renderer != null) {
			this.renderer.active = false;
			if (!this.paused) {
				// Only a running engine becomes paused; pausing a stopped one still stops the
				// controller, drops the callback and looping, and leaves paused false so the next
				// play does a full start.
				if (!this.stopped) {
					this.paused = true;
				}

				if (this.controller != null) {
					this.controller.stop();
					// ended is set by startWithMode for position 3; only in that case does pausing
					// also reset the controller.
					if (this.ended) {
						this.refreshState();
					}
				}

				this.clearCallback();
				this.looping = false;
				BaseScoreView.inputLocked = false;
				this.renderer.stopAll();
			}
		}
	}

	public void play() {
		if (!this.releasing) {
			this.renderer.onStart();
			LineLayout track = this.tracks.elementAt(0);

			// After the loop, track is the last active track, or track 0 when activeTracks is 0;
			// the selection check below reads its marks.
			int index;
			for (index = 0; index < activeTracks; ++index) {
				track = this.tracks.elementAt(index);
				track.update(this, this.looping, index);
				if (this.looping) {
					this.renderer.clearMarkMode();
				}

				if (this.mode == 1) {
					track.currentCell().start = 0;
					track.currentCell().end = 0;
				}
			}

			// Resuming restamps the clock so time spent paused is not counted as ticks, then
			// resyncs from track 0 unless BaseScoreView.skipResync is set.
			if (this.paused) {
				this.lastTimeMillis = System.currentTimeMillis();
				this.paused = false;
				this.controller.resume();
				if (!BaseScoreView.skipResync) {
					this.playCurrent();
				}

			} else {
				this.controller.start();
				this.pendingFlag = false;

				// The transposition is applied to the first item of each active track.
				for (index = 0; index < activeTracks; ++index) {
					PageCache item = this.tracks.elementAt(index).getItem(0);
					this.controller.applyTranspose(item);
				}

				this.renderer.startPlayback();
				// A start or end of 0 or more counts as a set mark, the same test saveState uses.
				if (track.getEnd() >= 0 || track.getStart() >= 0) {
					this.renderer.resetSelection();
				}

				// Cleared before the thread starts so runAudioLoop does not exit on its first
				// check.
				this.stopped = false;
				this.controller.setStartTick(this.ended);
				this.remainderTime = 0L;
				this.lastTimeMillis = System.currentTimeMillis();
				// The timer is created only once and later starts reuse it, since a TimerTask can be
				// scheduled only once. A new thread is started when the previous one has exited.
				if (threaded) {
					if (this.thread == null || !this.thread.isAlive()) {
						this.thread = new Thread(this);
						this.thread.setPriority(10);
						this.thread.start();
					}
				} else if (this.timer == null) {
					this.timer = new Timer();
					this.timer.schedule(this, 5L, 5L);
				}

				this.renderer.buildClefList();
				System.out.println("viewX start " + this.renderer.lineSpacing);
			}
		}
	}

	/**
	 * Holding the lock keeps this from running during a locked tick, suspend or resume. The audio
	 * thread is only dereferenced here; it keeps looping until stopped is set, skipping ticks
	 * because canvas is null.
	 */
	public void release() {
		synchronized (this.lock) {
			this.loader = null;
			this.artist = null;
			this.album = null;
			this.lyrics = null;
			this.buffer = null;
			this.url = null;
			this.bytesSecondary = null;
			this.bytesTertiary = null;
			this.dataBytes = null;
			this.title = null;
			if (this.renderer != null) {
				this.renderer.dispose();
				this.renderer = null;
			}

			this.controller.release();
			this.controller = null;
			this.canvas = null;
			this.clearCallback();
			this.thread = null;
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}

			Iterator iterator = this.tracks.iterator();

			while (iterator.hasNext()) {
				LineLayout track = (LineLayout) iterator.next();
				track.release();
			}

			this.tracks.clear();
			this.tracks = null;
		}
	}

	public void refreshState() {
		if (this.controller != null) {
			this.controller.reset();
		}

	}

	public void restart() {
		if (!this.releasing) {
			if (this.paused) {
				this.play();
			}

			BaseScoreView.currentTick = 0;
			this.renderer.scrollPos = 0;
			this.play();
		}
	}

	/**
	 * Acts only when track 0 has no override and the engine is stopped or paused. The span comes
	 * from the first track whose computation is nonzero and later tracks reuse it; every track
	 * gets the same end tick.
	 */
	public void markEnd() {
		if (!this.isCurrentEnded()) {
			if (this.isActive()) {
				int tick = BaseScoreView.currentTick;
				long span = 0L;

				for (Iterator iterator = this.tracks.iterator(); iterator.hasNext();) {
					LineLayout track = (LineLayout) iterator.next();
					if (span == 0L) {
						span = this.controller.computeSpanTicks(track.activeOrder(), tick, track);
					}

					track.setEnd(tick);
					if (track.hasRange()) {
						this.renderer.onTrackChanged(track);
						this.renderer.clearMarkMode();
					}
				}

				// The offset is handed to the controller, and pendingFlag makes the next resync
				// through playCurrent rewind currentTick to 0.
				this.controller.setPendingOffset(span);
				this.pendingFlag = true;
				System.out.println("end flag " + tick);
			}
		}
	}

	/**
	 * Mirror of markEnd that sets the start bound of every track at the current tick, with the
	 * same span and pending-offset handling.
	 */
	public void markStart() {
		if (!this.isCurrentEnded()) {
			if (this.isActive()) {
				int tick = BaseScoreView.currentTick;
				long span = 0L;

				for (Iterator iterator = this.tracks.iterator(); iterator.hasNext();) {
					LineLayout track = (LineLayout) iterator.next();
					if (span == 0L) {
						span = this.controller.computeSpanTicks(track.activeOrder(), tick, track);
					}

					track.setStart(tick);
					if (track.hasRange()) {
						this.renderer.onTrackChanged(track);
						this.renderer.clearMarkMode();
					}
				}

				this.controller.setPendingOffset(span);
				this.pendingFlag = true;
				System.out.println("start flag " + tick);
			}
		}
	}

	public void resetFrameRate() {
		this.controller.transpose = 0;
	}

	void refreshOverlay() {
		if (this.callback != null) {
			this.callback.onBegin();
		}

	}

	/**
	 * Sets stopped, then waits 200 ms, longer than the 100 ms paused poll, so the audio loop can
	 * see the flag before release nulls the renderer and controller it uses.
	 */
	public void stopAndWait() {
		this.stopped = true;

		try {
			Thread.sleep(200L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (this.controller != null) {
			this.controller.stop();
		}

		this.release();
		this.looping = false;
	}

	void updateProgress() {
		if (this.controller != null) {
			this.controller.sendSong();
		}
	}

	public LineLayout getTrack(int index) {
		return this.tracks.elementAt(index);
	}

	public void reset() {
		LineLayout track;
		// The update clause of the for loop notifies the renderer after each track is reset.
		for (Iterator iterator = this.tracks.iterator(); iterator.hasNext(); this.renderer.onTrackChanged(track)) {
			track = (LineLayout) iterator.next();
			track.reset();
		}

		this.renderer.resetSelection();
		this.renderer.scrollPos = 0;
		// After the tracks, position, scroll, pending offset and mark mode return to zero and the
		// canvas is told tick 0.
		BaseScoreView.currentTick = 0;
		this.controller.pendingOffset = 0L;
		this.renderer.clearMarkMode();
		this.canvas.notifyTick(0);
	}

	void updateScale(float progress, PageCache item) {
		if (this.callback != null && progress >= 0.0F) {
			// Example: tempo 320 with tickDelay 20 gives 320 / 16 / 20 = 1, so scale equals
			// progress; tempo 640 halves it. Negative progress or no callback skips the update.
			float scale = progress / ((float) item.getTempo() / 16.0F / BaseScoreView.tickDelay);
			this.callback.onFrame(scale, this.renderer.getCurrentIndex(), this);
		}
	}

	public void seekAndStart(int start, int end) {
		// Pausing first makes isActive true, as markEnd and markStart require; the end is marked
		// before the start, each at its own tick, and currentTick is left at start.
		this.pause();
		BaseScoreView.currentTick = end;
		this.controller.setStartTick(false);
		this.markEnd();
		BaseScoreView.currentTick = start;
		this.markStart();
	}

	public void setListener(Listener listener) {
		this.controller.setPlayer(listener);
	}

	public void startWithMode(Listener listener, int position) {
		// Position 3 means start from 0 with ended set, which makes a later pause reset the
		// controller.
		if (position == 3) {
			this.ended = true;
			position = 0;
		} else {
			this.ended = false;
		}

		this.clearCallback();
		this.inUpdate = true;
		this.applyStartPosition(position);
		this.inUpdate = false;
		this.controller.setPlayer(listener);
	}

	public void startWithCallback(PitchAnalyzer analyzer, int channel) {
		this.clearCallback();
		// The channel also serves as the start position; the analyzer range is set to 20 to 80
		// only after playback has been started.
		this.callback = analyzer;
		analyzer.setChannel(channel);
		this.callback.configureAmpl(this);
		this.callback.setStartIndex(0);
		this.applyStartPosition(channel);
		PitchAnalyzer.setRange(20, 80);
		analyzer.reset();
	}

	public void setOutputData(Canvas2 canvas, Object[] resources) {
		this.renderer.attach(canvas, resources);
	}

	public void restoreState(DataInputStream stream) {
		try {
			// Reads start then end, the order saveState writes; the stream is closed whether or
			// not reading succeeds.
			int start = stream.readInt();
			int end = stream.readInt();
			this.seekAndStart(start, end);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public void loadFromStreams(DataInputStream headerStream, DataInputStream songStream, StreamSource source) throws IOException {
		this.readHeader(headerStream);
		this.readPlaylist(headerStream, songStream, source);
	}

	public void saveState(DataOutputStream stream) {
		LineLayout track = this.tracks.elementAt(0);
		if (track != null) {
			int start = track.getStart();
			int end = track.getEnd();
			// Nothing is written, and the stream is left open, unless both bounds are set.
			if (start >= 0 && end >= 0) {
				try {
					stream.writeInt(start);
					stream.writeInt(end);
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void setTracks(Vector<LineLayout> tracks) {
		this.tracks = tracks;
	}

	public byte[] getTrackBytes(boolean flag) {
		// Without loaded data this returns null instead of calling the controller.
		return this.dataBytes == null ? null : this.controller.processOutgoing(this.size, this.dataBytes, flag);
	}

	public int getTrackCount() {
		return this.tracks.size();
	}

	public void setSpeed(int speed) {
		if (speed >= 1 && speed <= 4) {
			this.speed = speed;
		}

	}

	public void moveCursor(int x, int y) {
		// Ignored while input is locked or track 0 has an override.
		if (!BaseScoreView.inputLocked && !this.isCurrentEnded()) {
			// Touch input is ignored while a hook mode is positive and a hook is installed.
			if (HookRegistry.mode > 0 && HookRegistry.hook != null) {
				;
			} else {
				this.renderer.handleTouch(x, y);
			}
		}
	}

	public void restartWithCallback(PitchAnalyzer analyzer, int channel) {
		int savedTick;
		// In mode 1 a full callback start runs and currentTick is put back afterwards; otherwise
		// the analyzer resumes from currentTick without a controller reset, and a null analyzer
		// just plays.
		if (this.mode == 1) {
			savedTick = BaseScoreView.currentTick;
			this.startWithCallback(analyzer, channel);
			BaseScoreView.currentTick = savedTick;
		} else if (analyzer != null) {
			this.clearCallback();
			this.callback = analyzer;
			analyzer.setChannel(channel);
			this.callback.configureAmpl(this);
			this.callback.setStartIndex(BaseScoreView.currentTick);
			this.frameTarget = channel;
			this.renderer.notifyTick(channel);
			analyzer.reset();
			this.play();
			this.refreshOverlay();
		} else {
			this.play();
		}

	}

	public void readTracks(DataInputStream stream) {
		for (int index = 0; index < this.tracks.size(); ++index) {
			this.tracks.elementAt(index).readAllItems(stream);
		}

	}

	public void readPlaylist(DataInputStream headerStream, DataInputStream songStream, StreamSource source) {
		SongReader.readSong(source.wrap(headerStream), songStream, this);
	}

	public void writeTracks(DataOutputStream stream) {
		for (int index = 0; index < this.tracks.size(); ++index) {
			this.tracks.elementAt(index).writeItems(stream);
		}

	}

	public byte[] getSecondaryBytes(boolean flag) {
		return this.controller.processOutgoing(this.secondarySize, this.bytesSecondary, flag);
	}

	public String getArtist() {
		return this.artist;
	}

	public void seekFrames(int tick) {
		BaseScoreView.currentTick = tick;
		this.markEnd();
	}

	public void readHeader(DataInputStream stream) throws IOException {
		SongReader.readHeader(stream, this);
	}

	public byte[] getTertiaryBytes(boolean flag) {
		return this.controller.processOutgoing(this.tertiarySize, this.bytesTertiary, flag);
	}

	public void dragStart(int x, int y) {
		if (!BaseScoreView.inputLocked) {
			if (HookRegistry.mode > 0 && HookRegistry.hook != null) {
				;
			} else {
				this.renderer.handleDrag(x, y);
			}
		}
	}

	public String getAlbum() {
		return this.album;
	}

	public void setMuted(boolean enabled) {
		this.renderer.enabled = enabled;
	}

	public void setAudioMode(int audioMode) {
		// Either flag forces a count of 1, whatever audioMode is.
		Defaults.defaultCount = FeatureFlags.enabled || AppConfig.debugFlag ? 1 : audioMode;
	}

	public void dragMove(int x, int y) {
		if (!BaseScoreView.inputLocked) {
			if (HookRegistry.mode > 0 && HookRegistry.hook != null) {
				;
			} else if (this.stopped || this.paused) {
				this.renderer.handleTap(x, y);
			}
		}
	}

	public String getUrl() {
		return this.url;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
		// Only counter value 3 clears the dirty state of the active tracks.
		if (AppConfig.counter == 3) {
			for (int index = 0; index < activeTracks; ++index) {
				LineLayout track = this.tracks.elementAt(index);
				if (track != null) {
					track.clearDirty();
				}
			}
		}

	}

	public void setStateMode(int mode) {
		this.mode = mode;
		// Mode 1 pages the score, every other mode scrolls it. This must run before play,
		// pause or input handling, which all use the renderer.
		this.renderer = this.mode == 1 ? new ReelController() : new PlayScene();
		this.renderer.setPlayer(this);
		this.renderer.tracks = this.tracks;
		this.renderer.canvas = this.canvas;
		this.renderer.updateZoom();
		this.renderer.scrollPos = 0;
		if (this.canvas != null) {
			this.canvas.notifyTick(0);
		}

	}

	public String getLyrics() {
		return this.lyrics;
	}

	public void seekFrame(int tick) {
		BaseScoreView.currentTick = tick;
		this.markStart();
	}

	void updateSurface(boolean skipStart) {
		// Starts the controller on first need unless skipStart is set; the callback then records
		// the time.
		if (!this.controller.isStarted() && !skipStart) {
			this.controller.start();
		}

		if (this.callback != null) {
			this.callback.markTime();
		}

	}

	public int getBufferSize() {
		return this.bufferSize;
	}

	public void setFrameRate(int transpose) {
		this.controller.transpose = transpose;
		// The offset is recomputed from track 0 only while that track has an override.
		if (this.isCurrentEnded()) {
			this.controller.updateOffset(this.tracks.elementAt(0));
		}

	}

	public int getFrameIndex() {
		return this.frameIndex;
	}

	public int getMode() {
		return this.mode;
	}

	public String getTitle() {
		return this.title;
	}

	public byte[] getDataBytes() {
		return this.dataBytes;
	}

	public PlaybackController getController() {
		return this.controller;
	}

	public int getFrameRateValue() {
		return this.controller == null ? 0 : this.controller.transpose;
	}

	public int getLength() {
		return this.length;
	}

	public int getTrackSize() {
		return this.tracks.elementAt(0).activeOrder().size();
	}

	public Vector<LineLayout> getTracks() {
		return this.tracks;
	}

	public int getIndex() {
		return this.trackIndex;
	}

	public BaseScoreView getRenderer() {
		return this.renderer;
	}

	@Override
	public void run() {
		// Threaded mode runs once per thread start: the loader is prepared and begun, then the
		// loop blocks until stopped; timer mode does one tick per call.
		if (threaded) {
			if (this.loader != null) {
				this.loader.prepare();
				this.loader.begin();
			}

			this.runAudioLoop();
		} else {
			this.runVideoTick();
		}

	}

	public boolean isAutoPlay() {
		return this.autoPlay;
	}

	/** Mode 1 pages the score; every other mode scrolls it by itself. */
	public boolean isAutoScroll() {
		return this.mode != 1;
	}

	public boolean isRecording() {
		return this.recording;
	}

	/** The left hand's accompaniment: channel 0 of the score's MIDI, played for playSide 2. */
	public boolean hasLeftHand() {
		return this.bytesSecondary != null;
	}

	/** The right hand's accompaniment: channel 1, played for playSide 1. */
	public boolean hasRightHand() {
		return this.bytesTertiary != null;
	}

	public boolean isMuted() {
		return this.muted;
	}

	public boolean isCurrentEnded() {
		return this.tracks.elementAt(0).hasOverride();
	}

	public boolean isActive() {
		// Non-short-circuit OR of two booleans, equal to ||: true when stopped or paused.
		return this.stopped | this.paused;
	}

	public void reloadVideo() {
		this.renderer.stopPlayback();
		this.looping = false;
		this.stopped = true;
		if (this.callback != null) {
			this.callback.onEnd();
			// releasing makes play and restart ignore calls made while the callback starts again
			// at frameTarget.
			this.releasing = true;
			if (this.callback != null) {
				this.callback.start(this, this.frameTarget);
			}

			this.releasing = false;
		}

	}

	public void suspend() {
		// Runs under the lock, as resume does, so neither can overlap a locked tick or release.
		synchronized (this.lock) {
			this.renderer.onPrepare();
		}
	}

	public void resume() {
		synchronized (this.lock) {
			this.renderer.finishAndReset();
		}
	}
}
