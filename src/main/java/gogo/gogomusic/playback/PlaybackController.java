/*
 * Controls score playback as a TimerTask that advances a PlaybackView in fixed frames:
 * startPlaying either launches a MAX_PRIORITY thread running this task (when threaded) or
 * schedules it on a Timer every 5 ms, and each run turns wall-clock time into whole tickPeriod
 * frames. A view is created only by setWorkMode, which also hands it the current segments vector
 * and ticker, so it must precede startPlaying and the other methods that use view directly. Start
 * and end flags record the current tick as a selection on every segment and set the engine's start
 * position; writeState and readState persist that range as two ints. release tears down the view,
 * engine and checker, after which the controller cannot be used again because segments is null.
 */
package gogo.gogomusic.playback;

import app.core.common.check.CheckHooks;
import app.scale.net.FeatureFlags;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PlaybackController extends TimerTask {
      String title;
      String artist;
      String album;
      String path;
      String fileName;
      byte[] keyBytes;
      int length;
      int bits;
      int qLength;
      byte[] bytesQ;
      int rLength;
      byte[] bytesR;
      int index;
      String genre;
      /**
       * Milliseconds of elapsed time not yet turned into frames; after consumeTicks returns it is
       * below tickPeriod.
       */
      long accumulated;
    private Startable renderer;
    private Timer timer;
    private boolean paused;
    private long lastTime;
    private Vector<NoteLine> segments;
    static byte flag;
    /**
     * Number of segments walked by startPlaying and setNeedsRedraw; those loops index segments
     * directly, so it must not exceed segments.size().
     */
    public static int trackCount;
    private  Object lock;
    BaseChecker checker;
    private PlaybackView view;
    private Thread thread;
    private Display ticker;
    /**
     * volatile so the render thread's loop sees the value written by stop and reloadChecker
     * without locking.
     */
    private volatile boolean stopped;
    /**
     * Set by sendStartFlag and sendEndFlag; the next restartSegment rewinds currentTick to 0 and
     * clears it.
     */
    boolean pendingFlag;
    boolean needsRedraw;
    /**
     * Only values 1 to 4 are accepted by setMode.
     */
    int orderMode =1;
    int errorCount;
    private int workMode;
    int bufferCount;
    int mode;
    boolean looping;
    boolean silent;
    /**
     * True only while reloadChecker runs restartWith; startPlaying and restart return early
     * meanwhile.
     */
    private boolean inCheckerReload;
    boolean smartStart;
    boolean keepFlag;
    /**
     * Chooses between the dedicated thread and the Timer in both startPlaying and run.
     */
    public static boolean threaded;
    private PlaybackController2 engine;
    boolean busy=false;
    byte[] buffer=new byte[20];

    public PlaybackController() {
        paused = false;
        keepFlag=false;
        mode = 0;
        workMode = 0;
        inCheckerReload = false;
        stopped=true;
        pendingFlag = false;
        needsRedraw = false;
        segments = new Vector();
        lock = new Object();
        errorCount = 0;
        bufferCount = 4;
        looping = false;
        silent = false;
        bytesQ = null;
        bytesR = null;
        engine = new PlaybackController2(this);
    }

    public PlaybackController(Display display, Object[] data) {
        this();
        ticker = display;
        PlaybackView.baseOffset = 220 + display.getTickerLinePos() * 30;
        PlaybackView.loadArgs(data);
    }

    // tick scheduler: deliver elapsed time in frame-sized steps
    private int consumeTicks() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        accumulated += elapsed;
        lastTime = now;

        // A short call returns 0 but its time has already been added to accumulated, so it is not
        // lost.
        if (accumulated < PlaybackView.tickPeriod) {
            return 0;
        }

        // Whole frames are taken and the remainder kept: with a period of 20 ms, 5 ms left over
        // plus 47 ms elapsed gives 52, so 2 frames are returned and 12 ms carry to the next call.
        int frames = (int) (accumulated / PlaybackView.tickPeriod);
        accumulated -= frames * PlaybackView.tickPeriod;
        return frames;
    }

    public static byte getFlag() {
        return flag;
    }

    // relaunches the head segment from a clean start position
    private void restartSegment() {
        // Always uses the first segment's active indices, whatever the number of tracks.
        NoteLine segment = (NoteLine) segments.elementAt(0);
        Vector<Integer> activeTracks = segment.getActiveIndices();
        if (pendingFlag) {
            PlaybackView.currentTick = 0;
            pendingFlag = false;
        }
        // Clearing the remainder keeps time from before the restart from producing immediate
        // frames.
        accumulated = 0L;
        view.beginUpdate();
        engine.playSegment(activeTracks, segment);
        view.endUpdate();
    }

    // tears down any attached checker and drops the reference
    private void releaseChecker() {
        if (checker != null) {
            checker.halt();
            checker = null;
        }
    }

    // threaded render loop driven by elapsed-time tick consumption
    private void runThreadLoop() {
        // Loops until stopped is set; while no frame is due it spins without sleeping, and only a
        // pause sleeps, in 100 ms steps.
        while (!stopped) {
            if (paused) {
                try {
                    Thread.sleep(100L);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            int frames = consumeTicks();
            if (frames == 0) {
                continue;
            }
            while (frames-- > 0) {
                // Frames already taken by consumeTicks are dropped once release has cleared the
                // ticker.
                if (ticker == null) {
                    break;
                }
                view.advanceTick();
            }
        }
    }

    // timer-driven render step: accumulate elapsed ticks and advance the view
    private void runTimerTick() {
        if (stopped || paused) {
            return;
        }
        int frames = consumeTicks();
        if (frames == 0) {
            return;
        }
        while (frames-- > 0) {
            if (ticker == null) {
                return;
            }
            // When optionCount is 3 each step holds lock, so it cannot interleave with release,
            // pausePlayback or resumePlayback.
            if (AppConfig.optionCount == 3) {
                synchronized (lock) {
                    view.advanceTick();
                }
            } else {
                view.advanceTick();
            }
        }
    }

    // applies a start position to the view and (re)starts playback
    private void applyPosition(int position) {
        // mode keeps this position for reloadChecker, which passes it to the checker's
        // restartWith.
        mode = position;
        view.setStartPosition(position);
        if (engine != null) {
            engine.detachPlayer();
        }
        // Trace when paused: the first startPlaying resumes and clears paused, then the second
        // runs the fresh-start path; when not paused only the fresh start runs.
        if (paused) {
            startPlaying();
        }
        startPlaying();
    }

    public void pause() {
        if (view == null) {
            return;
        }
        view.running = false;
        if (paused) {
            return;
        }
        // A stopped controller is not marked paused, so a later startPlaying takes the fresh-start
        // path.
        if (!stopped) {
            paused = true;
        }
        if (engine != null) {
            engine.stopAll();
            // keepFlag is set by startWithMode for mode 3; in that case the player is detached as
            // well.
            if (keepFlag) {
                flush();
            }
        }
        releaseChecker();
        needsRedraw = false;
        PlaybackView.suppressInput = false;
        view.halt();
    }

    public void startPlaying() {
        if (inCheckerReload) {
            return;
        }
        view.prepareStart();
        // head starts as segment 0, but the loop leaves it on segment trackCount-1, which is the
        // one whose slots are tested further down; with trackCount 0 it stays segment 0.
        NoteLine head = (NoteLine) segments.elementAt(0);

        // update each segment for the current tick
        for (int i = 0; i < trackCount; i++) {
            head = (NoteLine) segments.elementAt(i);
            head.updateNotes(this, needsRedraw, i);
            if (needsRedraw) {
                view.refresh();
            }
            // In work mode 1 each track's current marks are cleared before playing.
            if (workMode == 1) {
                head.getCurrentInfo().markStart = 0;
                head.getCurrentInfo().markEnd = 0;
            }
        }

        if (paused) {
            // resume from pause rather than a fresh start
            lastTime = System.currentTimeMillis();
            paused = false;
            engine.resumeRecorder();
            // With keepPosition set the view continues where it paused instead of relaunching the
            // head segment.
            if (!PlaybackView.keepPosition) {
                restartSegment();
            }
            return;
        }

        // fresh start
        engine.pauseRecorder();
        pendingFlag = false;
        // Transposition is applied to note 0 of each track.
        for (int i = 0; i < trackCount; i++) {
            ScoreLine line = ((NoteLine) segments.elementAt(i)).getNote(0);
            engine.applyTranspose(line);
        }
        view.syncTracks();
        // A start or end slot of 0 or more on head means a range was flagged, so the view position
        // is reset.
        if (head.getEndSlot() >= 0 || head.getStartSlot() >= 0) {
            view.resetPosition();
        }
        // stopped must be false before the thread starts, or runThreadLoop would exit at once.
        stopped = false;
        engine.updateMidiDelay(keepFlag);
        // Restarting the time base keeps the gap since the last run from turning into a burst of
        // frames.
        accumulated = 0L;
        lastTime = System.currentTimeMillis();
        if (threaded) {
            // A live thread is reused, so repeated starts don't spawn a second loop.
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(this);
                thread.setPriority(Thread.MAX_PRIORITY);
                thread.start();
            }
        } else {
            // The timer is created only when null, so this task is not scheduled again while a
            // timer exists; Timer refuses a task that was already scheduled.
            if (timer == null) {
                timer = new Timer();
                timer.schedule(this, 5L, 5L);
            }
        }
        view.endUpdate();
        System.out.println("viewX start " + view.startOffset);
    }

    public void release() {
        // Holding lock keeps a locked timer step, pausePlayback or resumePlayback from using the
        // view while it is disposed.
        synchronized (lock) {
            renderer = null;
            artist = null;
            album = null;
            path = null;
            fileName = null;
            buffer = null;
            bytesQ = null;
            bytesR = null;
            keyBytes = null;
            title = null;
            if (view != null) {
                view.dispose();
                view = null;
            }
            engine.releasePlayer();
            engine = null;
            ticker = null;
            releaseChecker();
            thread = null;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            Iterator iter = segments.iterator();
            while (iter.hasNext()) {
                ((NoteLine) iter.next()).release();
            }
            segments.clear();
            // With segments null, any later call that reads segments fails, so the controller
            // cannot be restarted after release.
            segments = null;
        }
    }

    public void flush() {
        if (engine != null) {
            engine.detachPlayer();
        }
    }

    public void restart() {
        if (inCheckerReload) {
            return;
        }
        // As in applyPosition, a paused controller is resumed by the first startPlaying and, after
        // tick and view position are zeroed, freshly started by the second.
        if (paused) {
            startPlaying();
        }
        PlaybackView.currentTick = 0;
        view.position = 0;
        startPlaying();
    }

    public void sendEndFlag() {
        // Ignored once the first segment already has a selection, and while playing, since
        // isActive is true only when paused or stopped.
        if (isFirstSegmentEnded()) {
            return;
        }
        if (!isActive()) {
            return;
        }
        int tick = PlaybackView.currentTick;
        long duration = 0L;

        Iterator iter = segments.iterator();
        while (iter.hasNext()) {
            NoteLine segment = (NoteLine) iter.next();
            // duration is taken from the first segment whose calcDuration is non-zero; the rest
            // only get their end slot set.
            if (duration == 0L) {
                duration = engine.calcDuration(segment.getActiveIndices(), tick, segment);
            }
            segment.setEndSlot(tick);
            if (segment.hasSelectionRange()) {
                view.addSegment(segment);
                view.refresh();
            }
        }
        // pendingFlag makes the next restartSegment rewind currentTick to 0.
        engine.setStartPos(duration);
        pendingFlag = true;
        System.out.println("end flag " + tick);
    }

    /**
     * Mirrors sendEndFlag but records the tick as each segment's start slot.
     */
    public void sendStartFlag() {
        if (isFirstSegmentEnded()) {
            return;
        }
        if (!isActive()) {
            return;
        }
        int tick = PlaybackView.currentTick;
        long duration = 0L;

        Iterator iter = segments.iterator();
        while (iter.hasNext()) {
            NoteLine segment = (NoteLine) iter.next();
            if (duration == 0L) {
                duration = engine.calcDuration(segment.getActiveIndices(), tick, segment);
            }
            segment.setStartSlot(tick);
            if (segment.hasSelectionRange()) {
                view.addSegment(segment);
                view.refresh();
            }
        }
        engine.setStartPos(duration);
        pendingFlag = true;
        System.out.println("start flag " + tick);
    }

    public void clearPending() {
        // Clears the same engine field that setFrameRate sets and getPosition returns.
        engine.transpose = 0;
    }

    void notifyChecker() {
        if (checker != null) {
            checker.reset();
        }
    }

    public void stop() {
        stopped = true;
        try {
			// The 200 ms pause gives the render thread or timer time to see stopped before release
			// clears the view and engine.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        if (engine != null) {
            engine.stopAll();
        }
        // release leaves engine null, so the stopAll above must run first.
        release();
        needsRedraw = false;
    }

    void flushTrack() {
        if (engine != null) {
            engine.restartPlayer();
        }
    }

    public NoteLine getSegment(int index) {
        return (NoteLine) segments.elementAt(index);
    }

    /**
     * Returns to an unflagged state: every selection is cleared and re-added to the view, then
     * tick, view position and engine start position go back to 0 and the ticker is cleared.
     */
    public void finish() {
        Iterator iter = segments.iterator();
        while (iter.hasNext()) {
            NoteLine segment = (NoteLine) iter.next();
            segment.resetSelection();
            view.addSegment(segment);
        }
        view.resetPosition();
        view.position = 0;
        PlaybackView.currentTick = 0;
        engine.startPos = 0L;
        view.refresh();
        ticker.clear();
    }

    void advanceChecker(float beats, ScoreLine line) {
        // The negated comparison also rejects NaN, not just negative beats.
        if (checker == null || !(beats >= 0.0F)) {
            return;
        }
        // Converts beats to slots in float: with a beat duration of 640 and tickPeriod 10 the
        // divisor is 640/16/10 = 4, so 8 beats become 2 slots.
        float slots = beats / ((float) line.getBeatDuration() / 16.0F / PlaybackView.tickPeriod);
        checker.advance(slots, view.getCurrentTick(), this);
    }

    public void seekTo(int startTick, int endTick) {
        // pause makes isActive true so the flags below are accepted; currentTick is set to endTick
        // for the end flag, then to startTick, where it stays.
        pause();
        PlaybackView.currentTick = endTick;
        engine.updateMidiDelay(false);
        sendEndFlag();
        PlaybackView.currentTick = startTick;
        sendStartFlag();
    }

    public void setEventSource(PlaybackListener listener) {
        engine.setListener(listener);
    }

    public void startWithMode(PlaybackListener listener, int mode) {
        // Mode 3 sets keepFlag and starts from position 0; every other mode clears keepFlag.
        if (mode == 3) {
            keepFlag = true;
            mode = 0;
        } else {
            keepFlag = false;
        }
        releaseChecker();
        // busy is true only for the duration of applyPosition.
        busy = true;
        applyPosition(mode);
        busy = false;
        engine.setListener(listener);
    }

    public void attachChecker(BaseChecker chk, int mode) {
        // Any previous checker is halted first; the new one gets offset 0, the position is
        // applied, and only then is the checker started.
        releaseChecker();
        checker = chk;
        checker.setLevel(mode);
        checker.bindPlayer(this);
        checker.setOffset(0);
        applyPosition(mode);
        BaseChecker.configure(20, 80);
        chk.start();
    }

    public void attachTicker(Display display, Object[] data) {
        view.attach(display, data);
    }

    public void readState(DataInputStream stream) {
        try {
            // Reads start then end, the order writeState writes them; the stream is closed even
            // when reading fails.
            int startTick = stream.readInt();
            int endTick = stream.readInt();
            seekTo(startTick, endTick);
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

    public void readAll(DataInputStream inputStream, DataInputStream extraStream, StreamDecoder decoder) throws IOException {
        // The header is consumed from inputStream before the details are read from it.
        readHeader(inputStream);
        readDetails(inputStream, extraStream, decoder);
    }

    public void writeState(DataOutputStream stream) {
        NoteLine line = (NoteLine) segments.elementAt(0);
        // Only a null element returns here; an empty segments vector throws from elementAt.
        if (line == null) {
            return;
        }
        int startSlot = line.getStartSlot();
        int endSlot = line.getEndSlot();
        // Nothing is written unless both slots are set, that is 0 or more.
        if (startSlot < 0 || endSlot < 0) {
            return;
        }
        try {
            stream.writeInt(startSlot);
            stream.writeInt(endSlot);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setSegments(Vector<NoteLine> list) {
        segments = list;
    }

    public byte[] getSignedBytes(boolean randomSigned) {
        // Returns null when there is no key; otherwise bits is passed to filterBytes along with
        // keyBytes.
        if (keyBytes == null) {
            return null;
        }
        byte[] result = engine.filterBytes(bits, keyBytes, randomSigned);
        return result;
    }

    public int getSegmentCount() {
        return segments.size();
    }

    public void readSegments(DataInputStream is) {
        for (int i = 0; i < segments.size(); i++) {
            NoteLine seg = (NoteLine) segments.elementAt(i);
            seg.readNotesLegacy(is);
        }
    }

    public void readDetails(DataInputStream encodedStream, DataInputStream extraStream, StreamDecoder decoder) {
        // The encoded stream is decoded first; ScoreLoader then fills this controller from it and
        // the extra stream.
        ScoreLoader.readSong(decoder.decode(encodedStream), extraStream, this);
    }

    public void writeSegments(DataOutputStream os) {
        for (int i = 0; i < segments.size(); i++) {
            NoteLine seg = (NoteLine) segments.elementAt(i);
            seg.writeNotes(os);
        }
    }

    public byte[] getQBytes(boolean randomSigned) {
        return engine.filterBytes(qLength, bytesQ, randomSigned);
    }

    public void setMode(int mode) {
        // Values outside 1 to 4 are ignored, keeping the previous order mode.
        if (mode >= 1 && mode <= 4) {
            orderMode = mode;
        }
    }

    public void sendDown(int event, int x) {
        // Presses are dropped while input is suppressed, once the first segment has a selection,
        // or while CheckHooks has a level above 0 and a target.
        if (PlaybackView.suppressInput || isFirstSegmentEnded()) {
            return;
        }
        if (CheckHooks.level > 0 && CheckHooks.target != null) {
            return;
        }
        view.pressKey(event, x);
    }

    public void attachCheckerAndStart(BaseChecker chk, int mode) {
        // Work mode 1 saves and restores currentTick around the attach so applyPosition cannot
        // move it; other modes give the checker the current tick as offset, skip applyPosition,
        // and reset the checker after playback starts.
        if (workMode == 1) {
            int tick = PlaybackView.currentTick;
            if (chk != null) {
                attachChecker(chk, mode);
            } else {
                applyPosition(mode);
            }
            PlaybackView.currentTick = tick;
        } else {
            if (chk != null) {
                releaseChecker();
                checker = chk;
                checker.setLevel(mode);
                checker.bindPlayer(this);
                checker.setOffset(PlaybackView.currentTick);
                this.mode = mode;
                view.setStartPosition(mode);
                chk.start();
                startPlaying();
                notifyChecker();
            } else {
                startPlaying();
            }
        }
    }

    public String getArtist() {
        return artist;
    }

    public void readHeader(DataInputStream is) throws IOException {
        ScoreLoader.readHeader(is, this);
    }

    public byte[] getRBytes(boolean randomSigned) {
        return engine.filterBytes(rLength, bytesR, randomSigned);
    }

    public void seekFrames(int tick) {
        PlaybackView.currentTick = tick;
        sendEndFlag();
    }

    public void sendUp(int event, int x) {
        // Unlike sendDown, releases are not gated on the first segment's selection.
        if (PlaybackView.suppressInput) {
            return;
        }
        if (CheckHooks.level > 0 && CheckHooks.target != null) {
            return;
        }
        view.releaseKey(event, x);
    }

    public String getAlbum() {
        return album;
    }

    public void setMuted(boolean mute) {
        view.muted = mute;
    }

    public void setVolume(int volume) {
        // The requested volume is ignored when the feature flag or single mode is on, and the
        // count is forced to 1.
        if (FeatureFlags.enabled || AppConfig.singleMode) {
            Defaults.defaultCount = 1;
        } else {
            Defaults.defaultCount = volume;
        }
    }

    public void sendKeyPress(int level, int codeAsInt) {
        if (PlaybackView.suppressInput) {
            return;
        }
        if (CheckHooks.level > 0 && CheckHooks.target != null) {
            return;
        }
        // Taps reach the view only while stopped or paused.
        if ((stopped || paused)) {
            view.tapKey(level, codeAsInt);
        }
    }

    public String getPath() {
        return path;
    }

    public void setNeedsRedraw(boolean flag) {
        needsRedraw = flag;
        // stopReady is called on the tracks only when optionCount is 3.
        if (AppConfig.optionCount == 3) {
            for (int i = 0; i < trackCount; i++) {
                NoteLine line = (NoteLine) segments.elementAt(i);
                if (line != null) {
                    line.stopReady();
                }
            }
        }
    }

    public void setWorkMode(int mode) {
        workMode = mode;
        // Work mode 1 gets Flags, 2 gets HitTrack, and anything else gets PlainPlayerTrack or
        // PlayerTrack depending on smartStart.
        if (workMode == 1) {
            view = new Flags();
        } else {
            if (workMode == 2) {
                view = new HitTrack();
            } else {
                if (this.smartStart) {
                    view = new PlainPlayerTrack();
                } else {
                    view = new PlayerTrack();
                }
            }
        }
        view.bind(this);
        // The view shares this segments vector, so a later setSegments does not reach it.
        view.segments = this.segments;
        view.display = this.ticker;
        view.init();
        view.position = 0;
        // ticker is null when the no-argument constructor was used.
        if (ticker != null) {
            ticker.drawAt(0);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void finishChecker(boolean restart) {
        // Playback is started only when the engine is idle and no restart is requested; the
        // checker is paused either way.
        if (!engine.isPlaying() && !restart) {
            engine.startPlayback();
        }
        if (checker != null) {
            checker.pause();
        }
    }

    public void seekToPosition(int tick) {
        PlaybackView.currentTick = tick;
        sendStartFlag();
    }

    public int getBufferCount() {
        return bufferCount;
    }

    public void setFrameRate(int rate) {
        engine.transpose = rate;
        // When the first segment has a selection, the engine start position is recomputed from it
        // with the new value.
        if (isFirstSegmentEnded()) {
            engine.updateStartPos((NoteLine) segments.elementAt(0));
        }
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getWorkModeValue() {
        return workMode;
    }

    public String getTitle() {
        return title;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    public PlaybackController2 getEngine() {
        return engine;
    }

    public int getPosition() {
        // Returns 0 after release has cleared the engine.
        return engine != null ? engine.transpose : 0;
    }

    public int getLength() {
        return length;
    }

    public int getFirstSegmentSize() {
        return ((NoteLine) segments.elementAt(0)).getActiveIndices().size();
    }

    public Vector<NoteLine> getSegments() {
        return segments;
    }

    public int getIndex() {
        return index;
    }

    public PlaybackView getView() {
        return view;
    }

    @Override
    public void run() {
        // In threaded mode one call blocks in the loop until stopped; in timer mode each call is a
        // single step.
        if (threaded) {
            if (renderer != null) {
                renderer.start();
                renderer.stop();
            }
            runThreadLoop();
        } else {
            runTimerTick();
        }
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isSmartStart() {
        return smartStart;
    }

    public boolean isFirstSegmentEnded() {
        return ((NoteLine) segments.elementAt(0)).hasSelection();
    }

    public boolean isActive() {
        // Uses non-short-circuit OR; true when not running, that is paused or stopped.
        return paused | stopped;
    }

    public void reloadChecker() {
        view.resetForLoad();
        needsRedraw = false;
        // stopped is set first so the render loop and timer steps stop before the checker is
        // halted and restarted.
        stopped = true;
        if (checker != null) {
            checker.halt();
            // The flag makes startPlaying and restart return early if restartWith calls them.
            inCheckerReload = true;
            if (checker != null) {
                checker.restartWith(this, mode);
            }
            inCheckerReload = false;
        }
    }

    public void pausePlayback() {
        // Takes the same lock as release and the locked timer step.
        synchronized (lock) {
            view.pauseView();
        }
    }

    public void resumePlayback() {
        synchronized (lock) {
            view.resumeView();
        }
    }
}
