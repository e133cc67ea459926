/*
 * Abstract base for a scrolling score view. It keeps static state that every instance shares: the
 * toolbar glyphs and icons, the beat position `currentIndex`, and the mark-mode stroke history
 * that is saved to and loaded from `cacheFile`. Playback moves forward through `startPlayback`,
 * `playNext`, `advanceIndex` and `showBeat`, always reading positions from the active order of
 * track 0. Taps on the toolbar are hit-tested against the centered glyph row and sent on through
 * `handleAction` to `canvas.seekTo` codes. Subclasses supply the point encoding (`toValue`), the
 * stroke drawing (`drawSegment`) and the index and touch callbacks. `initGlyphs` and
 * `initResources` must run before drawing or hit-testing, and `dispose` nulls the shared statics
 * again.
 */
package gogo.gogomusic.pitch;

import app.device.link.SharedState;
import engine.core.play.midi.FollowHelper;
import gogo.gogomusic.common.SettingDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class BaseScoreView implements ConfirmAction {
    public static int baseWidth = 100;
    /**
     * Computed once at class load from the starting `baseWidth` (100 * 27 / 10 = 270), so
     * assigning `baseWidth` later does not change it.
     */
    public static int baseHeight = baseWidth * 27 / 10;
    private static File cacheFile;
    protected static Object[] resourceArray;
    protected static Vector<Box> clefs;
    protected static Vector<Integer> clefOffsets;
    /**
     * Frame delay, rewritten on every `onStart` from the screen height, the player state and the
     * CPU core count.
     */
    public static long tickDelay = 20;
    /**
     * 当前注册的View
     */
    public static Canvas2 activeCanvas;
    public static boolean running;
    public static boolean pendingPlay;
    public static boolean inputLocked;
    public static boolean showHints;
    public static boolean showCursor;
    public static boolean showMarks;

    /**
     * `glyphSet` is the full toolbar image set, `extraGlyphs` holds the labels and the bottom-row
     * images, and `visibleGlyphs` holds the 14 slots actually laid out, each picked from
     * `glyphSet` in `initGlyphs`.
     */
    private static Box[] glyphSet;
    private static Box[] extraGlyphs;
    private static Box[] visibleGlyphs;
    public static Object playIcon;
    public static Object primaryNoteIcon;
    public static Object secondaryNoteIcon;
    public static Object tertiaryNoteIcon;
    public static Object upMarkIcon;
    public static Object downMarkIcon;
    public static Object pitchMarkIcon;
    public static Object loopImage;
    public static Object loopOverlay;
    // Settings and play state that the engine, the pages and the player screen share.
    public static boolean followEnabled;
    public static boolean followActive;
    public static boolean hintKeyboard;
    public static boolean skipResync;
    public static int currentTick;
    public static int currentGroup;
    public static int barLineExtra;
    /**
     * When true, `isGlyphHidden` reports every slot as hidden before any other rule is checked.
     */
    private static boolean hideAllGlyphs;
    /**
     * Sum of the widths of the slots that were not hidden when `initGlyphs` ran. It is used to
     * center the toolbar and is not recomputed when the hiding rules change later.
     */
    private static int totalGlyphWidth;
    public static int lastMeasure;
    public static int lastNote;
    public static int lastLine;
    public static int lastBar;
    /**
     * Number of valid entries at the front of `historyBuffer`. Entries beyond it are stale.
     */
    private static int historyCount;
    protected static int tickerLineOffset = 220; //播放滚动线高度
    /**
     * Size of the window of beats whose page images `updateVisibleGlyphs` keeps loaded.
     */
    static int visibleRows = 12;
    /**
     * Static, so every view shares one position. It indexes the active order of track 0, not raw
     * item numbers.
     */
    protected static int currentIndex;
    /**
     * Stroke history for mark mode: points encoded by `toValue`, with -1 entries separating
     * strokes.
     */
    protected static int[] historyBuffer = new int[524288];
    protected int phase = 0;
    public Vector<LineLayout> tracks;
    protected int offsetX;
    protected int offsetY;
    /**
     * -1 forces the next `updateVisibleGlyphs` to rebuild the window even when `scrollPos` has not
     * changed.
     */
    protected int lastDrawn = -1;
    /**
     * 本控件是否启用
     */
    protected boolean enabled = true;
    protected int gridStep = 0;
    protected int scrollPos;
    protected int anchor;
    protected float elapsed;
    protected int noteScale;
    protected int frameCount = 0;
    protected Canvas2 canvas;
    protected ReceiverStateMachine inputHandler;
    protected int cursorPos = 0;
    protected PlaybackEngine player;
    /**
     * 调用本控件动画是否已经开始
     */
    protected boolean active = false;
    protected boolean ready = true;
    protected Callback listener;
    /**
     * -1 while idle. `startPlayback` sets it to 6, or to gridStep + 1 when violin mode is on.
     */
    protected int tickInterval = -1;
    protected int pageCount;
    protected float scrollSpeed;
    protected float accumulator;
    protected float lineSpacing = tickerLineOffset;
    protected NoteTracker sideBar, sideBarB;
    /** The follow-mode helper that the player hands in in device mode. */
    protected FollowHelper followHelper;
    private ScoreRenderer renderer = new ScoreRenderer();
    /**
     * Scratch list holding the new window of boxes while `updateVisibleGlyphs` runs. Its contents
     * then replace `glyphCache`.
     */
    private Vector<Box> pendingGlyphs = new Vector<>(100);
    private Vector<Box> glyphCache;
    /**
     * X position of the toolbar cursor, or -1 when no cursor is drawn.
     */
    private int hoverPos = -1;
    private boolean markMode = false;

    /**
     * Only at level 1. The delay is tickInterval * tempo of the first page of track 0, minus 350
     * ms. For example, an interval of 6 and a tempo of 100 give 250 ms, after which the surface is
     * updated if the player has not become active.
     */
    private void scheduleAutoAdvance() {
        if (AppConfig.level == 1) {
            LineLayout track1 = tracks.elementAt(0);
            PageCache page = track1.getItem(0);
            // Computed in int arithmetic and only then widened to long.
            long duration = tickInterval * page.getTempo() - 350;
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(duration);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!player.isActive()) {
                        player.updateSurface(false);
                    }
                }
            }.start();
        }
    }

    /**
     * Centers the toolbar: (800 - 560) >> 1 = 120 for an 800-wide view with 560 px of shown
     * glyphs. In shared-state mode the device's longer side is used in place of the canvas width.
     */
    private int computeStartX() {
        int viewW = SharedState.enabled ? SettingDevice.getLongerSide() : canvas.getViewWidth();
        return (viewW - totalGlyphWidth) >> 1;
    }

    public static int getBaseHeight() {
        return baseHeight;
    }

    /**
     * If the next position still exists, it is shown and `playNext` runs again. When `playNext`
     * finds another beat over 5000, it calls back in here, so a run of long beats is skipped in
     * one chain of calls.
     */
    private void advanceIndex() {
        if (++currentIndex < tracks.elementAt(0).activeOrder().size()) {
            showBeat(currentIndex);
            playNext();
        } else {
            player.reloadVideo();
        }
    }

    /** 从Cache中加载半曲标记历史 */
    static void loadHistory() {
        // `historyCount` is zeroed before reading and set only after every value has been read, so
        // a read that fails partway leaves the history empty.
        if (cacheFile != null && cacheFile.exists()) {
            try (FileInputStream inputStream = new FileInputStream(cacheFile)) {
                DataInputStream keySet = new DataInputStream(inputStream);
                historyCount = 0;
                int count = keySet.readInt();
                for (int i = 0; i < count; i++)
                    BaseScoreView.historyBuffer[i] = keySet.readInt();
                historyCount = count;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean hasGlyphSet() {
        return glyphSet != null;
    }

    private void stopRenderer() {
        renderer.stop();
    }

    /**
     * Past the end of the active order, neither track counts as active, so the note commit and
     * revert methods do nothing there.
     */
    private boolean isSecondTrackActive() {
        if (currentIndex >= tracks.elementAt(0).activeOrder().size()) return false;
        if (PlaybackEngine.activeTracks <= 1) return false; // 不是双音轨，返回false
        int mode = player.callback.mode;
        return (mode == 2 || mode == 0); // 播放模式，双手或左手
    }

    private boolean isPrimaryTrackActive() {
        if (currentIndex >= tracks.elementAt(0).activeOrder().size()) return false;
        int mode = player.callback.mode;
        return (mode == 1 || mode == 0); // 播放模式，右手或双手
    }

    private void refreshCanvas() {
        if (canvas != null) {
            canvas.drawFrame();
        }
    }

    /**
     * Creates the beat's note group on demand, then marks state 3 on notes lying within 10 of the
     * page's first position. For example, with a first position of 480, a note at 475 (diff 5) is
     * marked and one at 490 (diff 10) is not.
     */
    private void highlightMatches(PageCache page) {
        Vector<NoteEvent> notes = page.getGroup(currentIndex);
        if (notes == null) {
            page.addGroup(currentIndex);
            notes = page.getGroup(currentIndex);
        }
        int currentTick = page.getFirstPosition();
        for (NoteEvent pitch : notes)
            if (Math.abs(pitch.offset - currentTick) < 10)
                pitch.state = 3;
    }

    /**
     * Picks notes with the same under-10 window as `highlightMatches`. Selecting adds them to the
     * listener and forwards them to the controller. Deselecting removes them and sends them at
     * once. With no registered canvas, the method returns before the renderer is updated, and
     * `markDirty` is skipped as well.
     */
    private void applyNoteSelection(PageCache page, boolean select) {
        Vector<NoteEvent> notes = page.getGroup(currentIndex);
        Vector<NoteEvent> selected = new Vector<>();
        if (notes == null) {
            page.addGroup(currentIndex);
            notes = page.getGroup(currentIndex);
        }

        int tick = page.getFirstPosition();
        for (NoteEvent pitch : notes) {
            if (Math.abs(pitch.offset - tick) < 10)
                selected.addElement(pitch);
        }

        Callback track = listener;
        if (select) {
            if (track != null) {
                track.addNotes(selected);
            }
            player.getController().forwardEvents(selected);

            if (activeCanvas == null) return;
            renderer.showNotes(selected);
        } else {
            if (track != null) {
                track.removeNotes(selected);
            }
            player.getController().sendEventsNow(selected);
            if (activeCanvas == null) return;
            renderer.hideNotes(selected);
        }
        markDirty();
    }
    public static void setCacheFile(File file) {
        cacheFile = file;
    }

    /**
     * Needs at least 16 glyphs. Entries 5 and 10 are left out of the starting layout because they
     * are alternate images, swapped into slot 4 (by `onMenuAction` and `handleAction`) and into
     * slot 8 (by `setMarkMode`). Slot 10 chooses between entries 12 and 14 by edition and
     * controller state.
     */
    public static void initGlyphs(Box[] glyphs, Box[] extras) {
        glyphSet = new Box[glyphs.length];
        visibleGlyphs = new Box[14];
        totalGlyphWidth = 0;
        if (extras != null) {
            extraGlyphs = new Box[extras.length];

            for (int i = 0; i < extras.length; i++)
                extraGlyphs[i] = extras[i];
        }

        for (int i = 0; i < glyphs.length; i++)
            glyphSet[i] = glyphs[i];
        visibleGlyphs[0] = glyphSet[0];
        visibleGlyphs[1] = glyphSet[1];
        visibleGlyphs[2] = glyphSet[2];
        visibleGlyphs[3] = glyphSet[3];
        visibleGlyphs[4] = glyphSet[4];
        visibleGlyphs[5] = glyphSet[6];
        visibleGlyphs[6] = glyphSet[7];
        visibleGlyphs[7] = glyphSet[8];
        visibleGlyphs[8] = glyphSet[9];
        visibleGlyphs[9] = glyphSet[11];
        if (AppConfig.oemEdition) {
            if (PlaybackController.enabled) {
                visibleGlyphs[10] = glyphSet[14];
            } else {
                visibleGlyphs[10] = glyphSet[12];
            }
        } else {
            visibleGlyphs[10] = glyphSet[12];
        }
        visibleGlyphs[11] = glyphSet[13];
        visibleGlyphs[12] = glyphSet[15];
        visibleGlyphs[13] = glyphSet[14];

        // The width total is taken after the slots are filled, so the hiding rules in force at
        // this moment fix the toolbar width.
        for (int i = 0; i < visibleGlyphs.length; i++) {
            if (!isGlyphHidden(i)) {
                totalGlyphWidth += visibleGlyphs[i].getWidth();
            }
        }
    }

    /**
     * Expects at least 14 entries: the first five are kept as a block and entries 5 to 13 become
     * the named icons.
     */
    public static void initResources(Object[] resources) {
        resourceArray = new Object[5];

        for (int i = 0; i < 5; i++)
            resourceArray[i] = resources[i];
        playIcon = resources[5];
        primaryNoteIcon = resources[6];
        secondaryNoteIcon = resources[7];
        tertiaryNoteIcon = resources[8];
        upMarkIcon = resources[9];
        downMarkIcon = resources[10];
        pitchMarkIcon = resources[11];
        loopImage = resources[12];
        loopOverlay = resources[13];
    }

    /**
     * Walks the slots except the last, moving right only across shown glyphs, so `lastIdx` is the
     * slot number and not the drawn position. A hit needs y inside the glyph height measured from
     * the top edge. A miss passes -1, which `handleAction` treats as no action apart from a
     * repaint, and the hover cursor is cleared in either case.
     */
    private void locateGlyph(int x, int y) {
        int startX = computeStartX();
        int lastIdx = -1;
        for (int i = 0; i < visibleGlyphs.length - 1; i++) {
            if (!isGlyphHidden(i)) {
                int gw = visibleGlyphs[i].getWidth(),
                        upleft = startX,
                        upright = upleft + gw;
                if (startX <= x && x < upleft + visibleGlyphs[i].getWidth() && 0 <= y && y < visibleGlyphs[i].getHeight() + 0) {
                    lastIdx = i;
                    break;
                }

                startX = upright;
            }
        }

        hoverPos = -1;
        handleAction(lastIdx);
    }

    /**
     * Rules are checked in priority order, and the first matching branch decides. For example,
     * with counter 3, only slots 8 and 9 are hidden, whatever the edition flags say.
     */
    private static boolean isGlyphHidden(int index) {
        if (hideAllGlyphs)
            return true;
        if (AppConfig.counter == 3) {
            return index == 8 || index == 9;
        } else if (AppConfig.oemBexsm) {
            if (AppConfig.level == 1) {
                switch (index) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        return true;
                }
                return false;
            } else {
                if (index == 1 || index == 2 || index == 6 || index == 8 || index == 9) {
                    return true;
                }
                return false;
            }
        } else if (SharedState.enabled) {
            return index == 9;
        } else {
            // In the general branch, a player flag of 3 hides slot 2, the OEM edition hides slot
            // 13, and an OEM edition on an 800-wide screen also hides slots 8 to 10.
            if (PlaybackEngine.getFlag() == 3 && index == 2) {
                return true;
            } else if (AppConfig.oemEdition && index == 13) {
                return true;
            } else if (AppConfig.oemEdition && AppConfig.screenWidth == 800) {
                switch (index) {
                    case 8:
                    case 9:
                    case 10:
                        return true;
                }
            } else if (AppConfig.oemBexsm && index == 10) {
                return true;
            }
            return false;
        }

    }

    /**
     * For each active track, finds the last position up to `currentIndex` whose page carries extra
     * bytes, or position 0 if none does, and takes that page's clef image and size. Both static
     * lists are cleared first, so they end up with exactly one entry per active track.
     */
    protected void buildClefList() {
        LineLayout track = tracks.elementAt(0);
        Vector<Integer> indices = track.activeOrder();
        clefs.clear();
        clefOffsets.clear();

        for (int side = 0; side < PlaybackEngine.activeTracks; side++) {
            track = tracks.elementAt(side);
            int clefIdx = 0;
            int i = 0;
            while (i <= currentIndex) {
                PageCache cmp = track.getItem(indices.elementAt(i));
                if (cmp.getExtraBytes() != null) {
                    clefIdx = i;
                }
                i++;
            }
            i = indices.elementAt(clefIdx);
            PageCache selected = track.getItem(i);
            Box glyph = selected.getImageB();
            int marker = selected.getSize();
            // Falls back by walking raw item numbers below the chosen one down to 0. If none has
            // an image, the imageless glyph is still added with the first page's size.
            if (glyph.image == null) {
                System.out.println("no clef include!");
                int j = i;
                while (j > 0) {
                    selected = track.getItem(--j);
                    glyph = selected.getImageB();
                    if (glyph.image != null) {
                        marker = track.getItem(j).getSize();
                        break;
                    }
                }
            }
            clefs.addElement(glyph);
            clefOffsets.addElement(marker);
        }
    }

    public void resetSelection() {
        lastDrawn = -1;
    }

    /**
     * Releases cached page images and forces the next window rebuild before moving to index 0.
     */
    void reset() {
        releaseGlyphs();
        resetSelection();
        onIndexChanged(0);
        showBeat(0);
    }

    public void clearScroll() {
        elapsed = 0;
        tickInterval = -1;
        frameCount = 0;
    }

    /**
     * Needs at least two items in track 0. The grid step is item 1's counter halved until it is at
     * most 5: a counter of 16 gives 8, then 4.
     */
    public void startPlayback() {

        currentIndex = 0;
        scrollPos = 0;
        tickInterval = 6;
        elapsed = 0;
        pageCount = 0;
        frameCount = 0;
        accumulator = -1;

        int step = tracks.elementAt(0).getItem(1).getCounter();
        while (step > 5) {
            step >>= 1;
        }
        gridStep = step;
        if (AppConfig.violinEnabled) {
            tickInterval = step + 1;
        }
        // Playback begins right away only when `pendingPlay` was set beforehand.
        if (pendingPlay) {
            playNext();
        }
        scheduleAutoAdvance();
    }

    public boolean hasActiveView() {
        return activeCanvas != null && ready;
    }

    /**
     * Only marks the matching notes as state 3. Unlike `commitAllTracks`, nothing is forwarded to
     * the listener or the controller.
     */
    public void commitTrackNotes() {
        LineLayout trackA = tracks.elementAt(0);
        // 右手或者双手
        if (isPrimaryTrackActive()) {
            PageCache item = trackA.currentItem();
            highlightMatches(item);
        }

        if (isSecondTrackActive()) {
            PageCache itemB = tracks.elementAt(1).currentItem();
            highlightMatches(itemB);
        }
    }

    public void revertTrackNotes() {
        LineLayout track = tracks.elementAt(0);
        // 右手或者双手
        if (isPrimaryTrackActive()) {
            PageCache item = track.currentItem();
            applyNoteSelection(item, false);
        }
        if (isSecondTrackActive()) {
            PageCache item = tracks.elementAt(1).currentItem();
            applyNoteSelection(item, false);
        }
    }

    @Override
    public void confirm() {
        clearHistory();
    }

    void drawAt(float elapsed, int i) {
        renderer.render(elapsed, i, this);
    }

    void drawAtPoint(float posX, int currentTick, int overlay) {
        renderer.renderWithOverlay(posX, currentTick, overlay, this);
    }

    /**
     * Menu id 4 swaps slot 4 to its alternate image. `handleAction` case 4 swaps it back once the
     * current piece has ended.
     */
    public void onMenuAction(int id) {
        if (id == 4)
            visibleGlyphs[4] = glyphSet[5];

        refreshCanvas();
    }

    /**
     * Stores the new offset, encoded by the subclass's `toValue`, at the end of the history. This
     * path does not compare the count with the buffer size.
     */
    protected void advanceOffset(int dx, int dy) {
        int newX = offsetX + dx;
        int newY = offsetY + dy;
        historyBuffer[historyCount] = toValue(newX, newY);
        historyCount++;
        offsetX = newX;
        offsetY = newY;
    }

    protected abstract void drawSegment(int beat, int offsetY2, int screenW, int screenH);

    public void setPlayer(PlaybackEngine player2) {
        player = player2;
    }

    public void setListener(Callback callback) {
        listener = callback;
    }

    public void setInputHandler(ReceiverStateMachine handler) {
        this.inputHandler = handler;
    }

    public void onTrackChanged(LineLayout musicLineInRow) {
    }

    /**
     * Stores the view in the static `activeCanvas`, so it is the registered view for all
     * instances. Setting `ready` lets the next `requestRepaint` through.
     */
    public void attach(Canvas2 view, Object[] resources) {
        activeCanvas = view;
        ready = true;
        renderer.attach(canvas, resources);
        if (BaseScoreView.activeCanvas != null) {
            BaseScoreView.activeCanvas.drawFrame();
        }
    }

    public void showMessage(String message) {
        canvas.showStatus(message);
    }

    /**
     * Leaving mark mode writes the history to the cache file. Slot 8 shows `glyphSet[10]` while
     * marking and `glyphSet[9]` otherwise.
     */
    public void setMarkMode(boolean mode) {
        markMode = mode;
        if (!markMode) // 关闭标记模式，保存半曲标记
            saveHistory();
        if (markMode) {
            visibleGlyphs[8] = glyphSet[10];
        } else {
            visibleGlyphs[8] = glyphSet[9];
        }
    }

    public abstract int toValue(int x, int y);

    protected void releaseGlyphs() {
        Box.releaseAll(glyphCache);
    }

    /**
     * With a view registered, clears the note groups of this beat's page in every track, so
     * `highlightMatches` and `applyNoteSelection` rebuild them. The controller and the canvas are
     * notified even without a registered view, so `canvas` must be set.
     */
    protected void showBeat(int beatIndex) {
        if (activeCanvas != null) {
            LineLayout line0 = tracks.elementAt(0);
            Vector<Integer> indices = line0.activeOrder();

            for (LineLayout line : tracks) {
                int bi = indices.elementAt(beatIndex);
                line.getItem(bi).clearGroups();
            }
        }
        player.getController().onNoteEvent(tracks.elementAt(0), beatIndex);
        canvas.notifyTick(beatIndex);
        accumulator = 0.0f;
    }

    /**
     * Searches backward from position `track` down to 0 and returns the last matching position at
     * or before it. For the order [0,1,2,1,3], beat 1 from position 4 gives 3.
     */
    public int findBeatIndex(int beat, int track) {
        LineLayout line = tracks.elementAt(0);
        Vector<Integer> indices = line.activeOrder();
        for (int i = track; i >= 0; i--)
            if (indices.elementAt(i) == beat)
                return i;
        return -1;
    }

    void clearMarkMode() { // 是否有半曲标记
        if (this.markMode) {
            setMarkMode(false);
        }
    }

    public void moveTo(int page) {
        canvas.sendEvent(page, 0);
    }

    /**
     * Forward search that returns the first position holding the beat. For [0,1,2,1,3], beat 1
     * gives 1, or -1 if absent.
     */
    public int findIndex(int beatValue) {
        Vector<LineLayout> rows = tracks;
        LineLayout row = rows.elementAt(0);
        Vector<Integer> indices = row.activeOrder();

        for (int idx = 0; idx < indices.size(); idx++)
            if (indices.elementAt(idx) == beatValue)
                return idx;
        return -1;
    }

    /**
     * Notes per view: 3 * 800 / 300 = 8 for an 800-wide view and an average size of 300. The value
     * is clamped to 1 when the average is wider than three views.
     */
    public void updateZoom() {
        if (tracks != null && tracks.size() > 0 && canvas != null) {
            int measureWidth = tracks.elementAt(0).averageSize();
            int widthR = 3 * canvas.getViewWidth();

            noteScale = widthR / measureWidth;
            if (noteScale <= 0) {
                noteScale = 1;
            }
        }
    }

    /**
     * Uses the same walk as `locateGlyph`, but only places the hover cursor 3 px left of the hit
     * glyph and repaints. A miss leaves the cursor where it was and does not repaint.
     */
    public void handleTap(int x, int y) {

        int startX = computeStartX();
        int right = -1;
        for (int i = 0; i < visibleGlyphs.length - 1; i++) {
            if (!isGlyphHidden(i)) {
                int width = visibleGlyphs[i].getWidth();
                int left = startX;
                right = left + width;
                if (startX <= x && x < startX + visibleGlyphs[i].getWidth() && 0 <= y && y < visibleGlyphs[i].getHeight() + 0) {
                    hoverPos = startX - 3;
                    refreshCanvas();
                    return;
                }
                startX = right;
            }
        }
    }

    public void clearHistory() {
        historyCount = 0;
        saveHistory();
        refreshCanvas();
    }

    /**
     * Maps toolbar slot numbers to canvas seek codes, which mostly equal the slot number. Case 12
     * returns before the shared repaint at the end, and cases 0 and -1 only repaint.
     */
    public void handleAction(int actionId) {
        switch (actionId) {
            case 4:
                // When the piece has ended, slot 4 sends code 14 and gets its starting image back.
                if (player.isCurrentEnded()) {
                    canvas.seekTo(14);
                    visibleGlyphs[4] = glyphSet[4];
                } else {
                    canvas.seekTo(4);
                }
                break;
            case 3:
                canvas.seekTo(actionId);
                break;

            case 0:
            case -1:
                break;
            case 9:
                if (!AppConfig.oemBexsm) {
                    // Confirming calls confirm() on this view, which clears the mark history and
                    // saves the empty result.
                    canvas.showConfirmDialog("\u786e\u5b9a\u64e6\u9664\u6240\u6709\u6807\u8bb0\u5417\uff1f", this);
                } else {
                    canvas.seekTo(actionId);
                }
                break;
            case 8:
                if (SharedState.enabled) {
                    canvas.seekTo(actionId);
                } else {
                    setMarkMode(!isMarkMode());
                    refreshCanvas();
                }
                break;
            case 12:
                canvas.seekTo(actionId);
                return;
            case 10:
                // In the OEM edition, slot 10 sends 16 or 15 depending on controller state and
                // resets its image to match that same state.
                if (AppConfig.oemEdition) {
                    if (PlaybackController.enabled) {
                        canvas.seekTo(16);
                    } else {
                        canvas.seekTo(15);
                    }
                    if (PlaybackController.enabled) {
                        visibleGlyphs[10] = glyphSet[14];
                    } else {
                        visibleGlyphs[10] = glyphSet[12];
                    }
                } else {
                    canvas.seekTo(actionId);
                }
                break;
            default:
                canvas.seekTo(actionId);
                if (player.isCurrentEnded()) {
                    visibleGlyphs[4] = glyphSet[5];
                }
                break;
        }
        refreshCanvas();
    }

    /**
     * In mark mode, before the piece ends, each touch closes the current stroke by appending -1,
     * unless the last entry is already -1. With a full buffer, the last entry is overwritten by -1
     * instead.
     */
    public void handleTouch(int x, int y) {

        if (!player.isCurrentEnded() && isMarkMode()) {
            int len = historyCount;
            if (len > 0) {
                // -1 作为分段标记
                if (historyBuffer[len - 1] != -1) {
                    if (len < historyBuffer.length) {
                        historyBuffer[historyCount++] = -1;
                    } else {
                        historyBuffer[historyBuffer.length - 1] = -1;
                    }
                }
                refreshCanvas();
            }
        }
        // While input is locked, as it is after `onStart`, the toolbar and the cursor do not
        // respond.
        if (!inputLocked) {
            locateGlyph(x, y);
            if (showCursor) {
                onCursorMove(x, y);
            }
        }
    }

    /**
     * Advances both tracks' current pages by one shared duration. Beats longer than 5000 are
     * skipped through `advanceIndex` instead of being played.
     */
    public void playNext() { // 播放下一个音符
        LineLayout track0 = tracks.elementAt(0);
        PageCache beatB = track0.currentItem();
        int leftR = beatB.getFirstPosition();
        // In mode 1, track 0's duration drives both tracks.
        if (player.callback.mode == 1) {//右手
            if (leftR > 5000) {
                advanceIndex();
                return;
            }
            if (tracks.size() > 1) {
                LineLayout track1 = tracks.elementAt(1);
                PageCache beatA = track1.currentItem();
                beatA.advance(leftR);
            }
            beatB.advance(leftR);
            return;
        }
        if (tracks.size() > 1) {
            // 双音轨
            LineLayout track1 = tracks.elementAt(1);
            PageCache beatA = track1.currentItem();
            int pendingR = beatA.getFirstPosition();

            // 记录左右手最短时长
            int duration = leftR > pendingR ? pendingR : leftR;

            if (player.callback.mode == 2)
                duration = pendingR;

            if (duration <= 5000) {
                beatB.advance(duration);
                beatA.advance(duration);
                return;
            }

        } else if (leftR <= 5000) {
            // 单音轨
            beatB.advance(leftR);
            return;
        }
        // 大于5秒的音符，播放下一个
        advanceIndex();
    }

    /**
     * Jumping past the end reloads the video, as running off the end during playback does.
     */
    public void seekTo(int index) {
        currentIndex = index;
        if (currentIndex < tracks.elementAt(0).activeOrder().size()) {
            showBeat(currentIndex);
        } else {
            player.reloadVideo();
        }
    }

    /**
     * Drag points become stroke points only in mark mode and only when track 0 has no override.
     * Otherwise the subclass handles the drag.
     */
    public void handleDrag(int x, int y) {
        if (isMarkMode() && !hasPendingData()) { // 处于标记模式才处理半曲标记的绘画
            advanceOffset(x, y);
            refreshCanvas();
            return;
        }
        onTouch(x, y);
    }

    public void markDirty() {
        ready = true;
    }

    void notifyTick(int tick) {
        renderer.onTick(tick);
    }

    public void updateRange(int width, int height) {
        renderer.setRange(width, height);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public abstract void onIndexChanged(int index);

    protected void onCursorMove(int x, int y) {
    }

    public void highlightIndex(int x) {
        int idx = findIndex(x);
        if (idx == -1)
            idx = x; // fallback：直接作为游标位置传递

        onIndexChanged(idx);
    }

    public abstract void onTouch(int x, int y);

    public boolean isMarkMode() {
        return markMode;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public int getViewWidth() {
        if (canvas != null) {
            return canvas.getViewWidth();
        }
        return 0;
    }

    public boolean hasPendingData() {
        return tracks.elementAt(0).hasOverride();
    }

    public boolean hasView() {
        return activeCanvas != null;
    }

    /**
     * Unlocks input, which `onStart` locked.
     */
    protected void finishAndReset() {
        if (canvas != null) {
            canvas.onFinish();
        }
        stopRenderer();
        inputLocked = false;
    }

    // 保存半曲标记到缓存文件
    void saveHistory() {
        // The file is overwritten with the count followed by that many ints, the same layout
        // `loadHistory` reads. I/O errors are only printed, so a failed save leaves the in-memory
        // history as it was.
        if (cacheFile != null) {
            try {
                if (!cacheFile.exists()) {
                    cacheFile.createNewFile();
                }
                try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                    DataOutputStream keySet = new DataOutputStream(outputStream);
                    keySet.writeInt(historyCount);
                    for (int i = 0; i < historyCount; i++) {
                        keySet.writeInt(historyBuffer[i]);
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public abstract void onPrepare();

    public void requestRepaint() {
        // ready works as a one-frame gate. It is cleared here and set again only by markDirty or
        // attach, so at most one frame request is outstanding.
        if (BaseScoreView.activeCanvas != null && ready) {
            ready = false;
            renderer.requestFrame(this);
        }
    }

    /**
     * Strokes are drawn only while track 0 has no override. Each point is joined to the entry
     * before it.
     */
    protected void drawOverlay() {
        if (!hasPendingData()) {
            if (historyCount > 0) {

                int viewW = canvas.getViewWidth();
                int viewH = canvas.getViewHeight();
                canvas.setColor(16711680); // 红色
                // When a -1 separator is met, the extra increment skips the next point, so the
                // first point of a stroke is never joined to the separator. For [a,b,-1,c,d], the
                // loop draws a-b and then c-d.
                for (int k = 1; k < historyCount; ++k) {
                    int idx = historyBuffer[k];
                    // 跳过分段标记
                    if (idx != -1) {
                        drawSegment(idx, historyBuffer[k - 1], viewW, viewH);
                    } else
                        ++k;
                }
            }
        }
        // 图符横向居中排列
        int xOrigin = computeStartX();
        int yOrigin = 0;
        int pendingCount = SharedState.size;
        // While score data from the shell is pending, only the strokes are drawn. The glyph row, cursor and
        // bottom row are skipped.
        if (pendingCount > 0 && SharedState.bytes != null)
            return;

        // `idxB` walks `extraGlyphs` in step with the shown slots. A label goes under each shown
        // slot except the first and the last, and the bottom row then continues from where `idxB`
        // stopped.
        int idxB = 0;
        for (int j = 0; j < visibleGlyphs.length; j++) {
            if (!isGlyphHidden(j)) {
                Box glyph = visibleGlyphs[j];
                canvas.drawBitmap(glyph.image, xOrigin, yOrigin); // 绘制图符
                if (extraGlyphs != null && j != 0 && j != visibleGlyphs.length - 1) {
                    Box extra = extraGlyphs[idxB];
                    canvas.drawBitmap(extra.image, xOrigin + 2, yOrigin + 50);
                    idxB++;
                }
                xOrigin += visibleGlyphs[j].getWidth();
            }
        }
        if (hoverPos >= 0) {
            Box cursor = glyphSet[glyphSet.length - 1];
            int h = hoverPos, v = 5;
            canvas.drawBitmap(cursor.image, h, v);
        }
        // The bottom row places four more extra images around the horizontal center. It moves up
        // 60 px in player mode 1 and is skipped when the second of the four is null.
        if (extraGlyphs != null) {
            int xRightOrig = canvas.getViewWidth() >>> 1;
            int yRightOrig = canvas.getViewHeight() - 30;
            if (player.getMode() == 1) {
                yRightOrig -= 60;
            }
            if (extraGlyphs[idxB + 1] == null)
                return;
            Box curr;
            Object currImg;
            curr = extraGlyphs[idxB];
            currImg = curr.image;

            canvas.drawBitmap(currImg, xRightOrig - 20 * 4 - 12, yRightOrig);
            curr = extraGlyphs[++idxB];
            currImg = curr.image;
            canvas.drawBitmap(currImg, xRightOrig - 20, yRightOrig);

            curr = extraGlyphs[++idxB];
            currImg = curr.image;
            canvas.drawBitmap(currImg, xRightOrig + 52, yRightOrig);

            canvas.drawBitmap(extraGlyphs[++idxB].image, canvas.getViewWidth() - 50, yRightOrig);
        }
    }

    /**
     * Clearing `ready` after the redraw blocks `requestRepaint` until `markDirty` or `attach` sets
     * it again.
     */
    public void stopAll() {
        if (inputHandler != null) {
            inputHandler.stop();
        }
        redraw();
        ready = false;
        pendingPlay = false;
    }

    /**
     * Unlike `commitTrackNotes`, this forwards the matching notes to the listener and the
     * controller and shows them.
     */
    public void commitAllTracks() {
        LineLayout track = tracks.elementAt(0);

        if (isPrimaryTrackActive()) {
            PageCache item = track.currentItem();
            applyNoteSelection(item, true);
        }

        if (isSecondTrackActive()) {
            PageCache itemB = tracks.elementAt(1).currentItem();
            applyNoteSelection(itemB, true);
        }
    }

    /**
     * Leaves mark mode first, which saves any strokes, then locks input for playback.
     */
    protected void onStart() {
        clearMarkMode();

        cursorPos = 0;
        this.active = true;
        inputLocked = true;
        // The scroll line sits 220 px down plus 30 px per ticker step: step 2 gives 280.
        tickerLineOffset = 30 * canvas.getTickerLinePos() + 220;
        // Delay by height: a height of 700 with a player callback on a multi-core device gives 20,
        // a height of 600 gives 25, and a height between 400 and 500 gives 40. Player mode 2
        // overrides all of these with 10.
        if (canvas.getViewHeight() > 500) {
            if (player.callback != null || canvas.isPlaying() || player.inUpdate) {
                if (canvas.getViewHeight() <= 650)
                    tickDelay = 25;
                else {
                    if (AppConfig.cpuCores != 1)
                        tickDelay = 20;
                    else
                        tickDelay = 22;
                }
            } else if (canvas.getViewHeight() > 650 && AppConfig.cpuCores != 1) {
                tickDelay = 18;
            } else {
                tickDelay = 20;
            }
        } else if (canvas.getViewHeight() >= 400)
            tickDelay = 40;
        else
            tickDelay = 20;
        if (player.getMode() == 2)
            tickDelay = 10;
        this.accumulator = 0.0F;
        stopRenderer();
        if (canvas.getViewHeight() >= 660 && canvas.getViewHeight() <= 720) {
            AppConfig.midHeightScreen = true;
        }
    }

    /**
     * Keeps page images loaded for a window of `visibleRows` beats starting at `scrollPos`, in
     * every track. It returns early when the window start is unchanged.
     */
    protected void updateVisibleGlyphs() {
        tickerLineOffset = 30 * canvas.getTickerLinePos() + 220;
        if (this.scrollPos < 0) {
            this.scrollPos = 0;
        }
        if (lastDrawn == scrollPos)
            return;

        lastDrawn = scrollPos;
        int row = 0;
        PageCache beat = null;
        LineLayout track = tracks.elementAt(row);
        // Positions come from track 0's active order for every track, so all tracks are read at
        // the same beats.
        Vector<Integer> vector = track.activeOrder();

        pendingGlyphs.clear();

        if (glyphCache == null) {
            glyphCache = new Vector<>(visibleRows << 1);
        }

        int m = this.scrollPos;
        outer:
        while (m < this.scrollPos + visibleRows) {
            for (row = 0; row < tracks.size(); row++) {
                track = tracks.elementAt(row);
                if (m >= vector.size())
                    continue;
                beat = track.getItem(vector.elementAt(m));
                Box box = beat.getImageA();
                // Boxes already cached or already queued are reused without loading again. A new
                // box whose image fails to load stops the whole fill, so pages after it stay
                // unloaded.
                if ((!glyphCache.contains(box)) && (!pendingGlyphs.contains(box))) {
                    box.setImage(beat.getRawData());
                    if (box.image != null) {
                        pendingGlyphs.addElement(box);
                        continue;
                    }
                } else {
                    pendingGlyphs.addElement(box);
                    continue;
                }
                // 图片加载失败，停止加载后续页面
                break outer;
            }
            m++;
        }

        // Frees images of previously cached boxes that fell out of the new window, then makes the
        // new window the cache.
        for (int n = 0; n < glyphCache.size(); ++n) { // 释放资源
            Box eachBox = glyphCache.elementAt(n);
            if (!pendingGlyphs.contains(eachBox)) {
                if (eachBox.image != null) {
                    eachBox.release();
                    eachBox.image = null;
                }
            }
        }
        glyphCache.clear();
        glyphCache.addAll(pendingGlyphs);
    }

    public abstract void onRelease();

    public void stopPlayback() {
        this.ready = false;
    }

    /**
     * Saves the strokes if still marking, then releases and nulls most of the shared statics.
     * `initGlyphs`, `initResources` and `setCacheFile` must run again before another view can
     * draw, and the clef lists are left null.
     */
    public void dispose() {
        if (markMode) {
            saveHistory();
        }
        Box.releaseAll(glyphCache);
        Box.releaseAll(clefs);
        clefs = null;
        glyphCache = null;
        pendingGlyphs = null;
        clefOffsets = null;
        this.renderer.release();
        renderer = null;
        Box.releaseAll(glyphSet);
        glyphSet = null;
        Box.releaseAll(extraGlyphs);
        extraGlyphs = null;
        glyphSet = null;
        visibleGlyphs = null;
        resourceArray = null;
        activeCanvas = null;
        inputLocked = false;
        cacheFile = null;
        historyCount = 0;
        canvas = null;

        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
        this.active = false;
        playIcon = null;
        primaryNoteIcon = null;
        loopOverlay = null;
        secondaryNoteIcon = null;
        tertiaryNoteIcon = null;
        upMarkIcon = null;
        downMarkIcon = null;
        pitchMarkIcon = null;
        loopImage = null;
        inputHandler = null;
        if (this.sideBar != null) {
            sideBar.releaseRecorder();
        }
        this.sideBar = null;
        currentIndex = 0;
    }

    public void redraw() {
        refreshCanvas();
    }

    /** Where the keyboard starts: its top left corner on the player's surface. */
    public void setOrigin(int x, int y) {
        if (renderer != null) {
            renderer.setOrigin(x, y);
        }
    }

    /**
     * Draws the keyboard hint (switched by hintKeyboard) with the keys of the notes under the
     * cursor lit, after the score has been drawn.
     */
    public void render() {
        if (hintKeyboard && renderer != null) {
            renderer.drawKeyboard();
        }
    }

    public void renderAll() {
        render();
    }

    /** Brings the current position back into view, as a jump to it does. */
    public void scrollToCurrent() {
        // Reuses the subclass's index callback with the unchanged position.
        onIndexChanged(currentIndex);
    }

    public void setFollowHelper(FollowHelper helper) {
        followHelper = helper;
    }
}
