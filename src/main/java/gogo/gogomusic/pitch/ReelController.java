/*
 * Scrolling score view that stacks one or two tracks as rows, keeps a vertical scroll offset and
 * drives timed playback. Positions are packed into ints by toValue and unpacked in drawSegment,
 * where the scroll offset is added. onRelease runs once per tick: it counts down tickInterval (set
 * to 6 by startPlayback), then steps beats and pages, moving currentIndex through the first
 * track's active order. Redraws happen at once on tall views, or are deferred through
 * pendingRefresh and computeStartX. Touch, cursor and index handlers share scrollOffset,
 * currentIndex and scrollPos with the drawing code.
 */
package gogo.gogomusic.pitch;

import app.device.link.SharedState;
import java.util.Iterator;
import java.util.Vector;

public class ReelController extends BaseScoreView {

    /**
     * When 1 and the view is taller than 600, onRelease redraws on every tick instead of using the
     * throttled path.
     */
    public static int layoutMode = 1;
    public static int cursorMode;

    /**
     * Zero or negative. onTouch clamps it between minus the row count times half the view height
     * and 0, and it is added to every unpacked position.
     */
    private int scrollOffset = 0;
    /**
     * Counts computeStartX calls and wraps at 2.
     */
    private int frameCounter = 0;
    /**
     * Set by onRelease when a step made the view stale; cleared once computeStartX has redrawn.
     */
    private boolean pendingRefresh = false;

    public ReelController() {
        scrollOffset = 0;
    }

    // Applies a pending refresh at most on every second call.
    private void computeStartX() {
        // The pre-increment makes the counter run 1, 2, then reset, so a request set on one call
        // is drawn on that call or the next.
        if (++frameCounter >= 2) {
            frameCounter = 0;
            if (pendingRefresh) {
                redraw();
                pendingRefresh = false;
            }
        }
    }

    /**
     * advanceIndex is only called from onRelease when player.callback is non-null. One path
     * cancels a running countdown; the other needs tryRelease to succeed.
     */
    private void advanceIndex() {
        if (tickInterval > 0) {
            tickInterval = 0;
            player.refreshOverlay();
            playNext();
            if (listener != null) {
                listener.run();
            }
            commitAllTracks();
            if (AppConfig.counter == 3) {
                showHints = true;
            }
        } else if (player.callback.tryRelease(player)) {
            revertTrackNotes();
            commitTrackNotes();
            playNext();
            commitAllTracks();
            if (AppConfig.counter == 3) {
                showHints = true;
            }
        } else {
            // Neither case applied, so state is unchanged and the redraw is skipped.
            return;
        }
        redraw();
    }

    /**
     * Unlike advanceIndex, this checks callback for null, because onRelease calls it on the
     * verbose path without that guard.
     */
    private void stopRenderer() {
        if (tickInterval > 0) {
            tickInterval = 0;
            player.refreshOverlay();
        }
        if (player.callback != null && player.callback.tryRelease(player)) {
            redraw();
        }
    }

    /**
     * Zeroes the beat and position of every track's current cell. stopAll calls it after the
     * selection reset.
     */
    private void isSecondTrackActive() {
        for (LineLayout track : tracks) {
            track.currentCell().beat = 0;
            track.currentCell().position = 0;
        }
    }

    /**
     * Clears scroll, index and lock state. The redraw runs only when a canvas exists, so this is
     * also safe before one is attached.
     */
    private void isPrimaryTrackActive() {
        scrollOffset = 0;
        scrollPos = 0;
        currentIndex = 0;
        inputLocked = false;
        active = false;
        lastDrawn = -1;
        if (canvas != null) {
            redraw();
        }
    }

    // Unpacks the signed low part of a packed value (sign at bit 20) and applies the scroll offset.
    private int isGlyphHidden(int value) {
        int low = value & 0xfffff;
        // For example, (3 << 21) | 0x100000 | 40 gives low 40, the sign bit is set, so the result
        // is -40 + scrollOffset; the row bits are masked off.
        return ((0x100000 & value) > 0 ? -low : low) + scrollOffset;
    }

    /**
     * Turns a row number into a scroll offset. A row is half the view height with one active
     * track, and twice baseHeight otherwise.
     */
    private void setOffsetFromIndex(int index) {
        int negated = -index;
        if (PlaybackEngine.activeTracks == 1) {
            // The multiply happens before the arithmetic shift. For example, row 3 with view
            // height 800 gives -2400 >> 1 = -1200.
            scrollOffset = negated * canvas.getViewHeight() >> 1;
        } else {
            scrollOffset = negated * baseHeight * 2;
        }
    }

    /**
     * onIndexChanged runs first, so currentIndex and scrollPos are clamped and updated before the
     * offset is zeroed. scheduleAutoAdvance then works from offset 0.
     */
    @Override
    public void clearScroll() {
        onIndexChanged(currentIndex);
        scrollOffset = 0;
        cursorPos = 0;
        pageCount = 0;
        super.clearScroll();
        scheduleAutoAdvance();
        elapsed = 0;
        redraw();
    }

    @Override
    public void startPlayback() {
        scrollOffset = 0;
        cursorPos = 0;
        super.startPlayback();
        // Starts the countdown that onRelease decrements. onPrepare draws a countdown bitmap for
        // values 1 to 5.
        tickInterval = 6;
        if (inputHandler != null) {
            inputHandler.reset();
        }
    }

    /**
     * Sets scrollPos to the first cell matching the current row. If no cell matches, scrollPos
     * keeps its old value.
     */
    void scheduleAutoAdvance() {
        if (active) {
            LineLayout layout = tracks.elementAt(0);
            Vector<Integer> orders = layout.activeOrder();
            int targetIndex = layout.currentCell().line;
            int size = orders.size();
            for (int i = 0; i < size; i++) {
                int cellIndex = layout.getCells().elementAt(i).line;
                if (cellIndex == targetIndex || ++cellIndex == targetIndex) {
                    scrollPos = i;
                    return;
                }
            }
        } else {
            // Converts the offset back to a row. For example, -1200 with view height 800 gives
            // 1200 / 400 = row 3.
            int row = -scrollOffset / (PlaybackEngine.activeTracks == 1
                    ? canvas.getViewHeight() >> 1 : baseHeight * 2);
            LineLayout layout = tracks.elementAt(0);
            int size = layout.activeOrder().size();
            for (int i = 0; i < size; i++) {
                if (layout.getCells().elementAt(i).line == row) {
                    scrollPos = i;
                    return;
                }
            }
        }
    }

    @Override
    protected void drawSegment(int from, int to, int min, int max) {
        // The unsigned shift recovers the row stored from bit 21 upward by toValue.
        int fromRow = from >>> 21;
        int fromPos = isGlyphHidden(from);
        int toRow = to >>> 21;
        int toPos = isGlyphHidden(to);
        // A segment is dropped only when both ends lie above 0 or both lie beyond max. A segment
        // crossing the visible band is still drawn.
        if (fromPos < 0 && toPos < 0 || fromPos > max && toPos > max) {
            return;
        }
        canvas.drawThickLine(fromRow, fromPos, toRow, toPos);
    }

    @Override
    public void onTrackChanged(LineLayout layout) {
        layout.setRow(0);
        running = false;
        System.out.println("1080p:false");
        System.out.println("1536p:false");
        // A long first item (more than 100 notes) with several tracks either sets running or
        // indents the layout, depending on SharedState.enabled. Otherwise only views taller than
        // 600 are indented.
        if (tracks.elementAt(0).getItem(0).getNotes().size() > 100
                && PlaybackEngine.activeTracks > 1) {
            if (!SharedState.enabled) {
                running = true;
            } else {
                layout.setStartX(baseWidth);
            }
        } else if (canvas.getViewHeight() > 600) {
            layout.setStartX(baseWidth);
        }
        layout.relayout(canvas);
    }

    // Packs the row into the bits from 21 up and the offset, with its sign at bit 20, below.
    @Override
    public int toValue(int row, int offset) {
        // A negative row packs as 0. For example, row 3 with offset -40 gives (3 << 21) | 40 |
        // 0x100000. Magnitudes of 0x100000 or more would spill into the sign and row bits.
        return (row < 0 ? 0 : row << 21)
                | (offset < 0 ? -offset | 0x100000 : offset);
    }

    @Override
    public void updateZoom() {
        super.updateZoom();
        int size = tracks.size();
        // For example, noteScale 8 gives 20 visible rows with two tracks and 16 with one.
        visibleRows = size > 1 ? noteScale * 5 / 2 : noteScale * 2;
        for (int i = 0; i < size; i++) {
            LineLayout layout = tracks.elementAt(i);
            // startX is reset before onTrackChanged so that the indent is only applied when that
            // method's conditions hold.
            layout.setStartX(0);
            onTrackChanged(layout);
        }
    }

    @Override
    public void handleTap(int x, int y) {
        super.handleTap(x, y);
        if (isMarkMode()) {
            offsetX = x;
            // Converts to content coordinates. With y 100 and scrollOffset -1200, offsetY becomes
            // 1300.
            offsetY = y - scrollOffset;
            advanceOffset(0, 0);
        }
    }

    @Override
    public void onIndexChanged(int index) {
        LineLayout layout = tracks.elementAt(0);
        Vector<Integer> orders = layout.activeOrder();
        // The index is clamped to the last entry. With an empty order it becomes -1 and nothing
        // changes.
        if (index >= orders.size()) {
            index = orders.size() - 1;
        }
        if (index >= 0) {
            currentIndex = index;
            int targetIndex = layout.currentCell().line;
            // The offset comes from the current cell's line, not from the index itself.
            setOffsetFromIndex(targetIndex);
            // Only cells before index are searched. If none shares the line, scrollPos is left as
            // it was.
            for (int i = 0; i < index; i++) {
                if (layout.getCells().elementAt(i).line == targetIndex) {
                    scrollPos = i;
                    break;
                }
            }
            redraw();
        }
    }

    /**
     * Hit-tests the point against each cell's box: its page's total length wide and half the view
     * height tall, starting at line * rowHeight + cell.y. Only the first cell hit is handled.
     */
    @Override
    protected void onCursorMove(int x, int y) {
        int rowHeight = canvas.getViewHeight() >> 1;
        LineLayout layout = tracks.elementAt(0);
        Vector<Integer> orders = layout.activeOrder();
        Vector<Cell> cells = layout.getCells();
        for (int i = 0; i < orders.size(); i++) {
            int page = orders.elementAt(i);
            PageCache cache = layout.getItem(page);
            int width = cache.getTotalLength();
            Cell cell = cells.elementAt(i);
            int startX = cell.x;
            int frameStart = cell.line * rowHeight + cell.y;
            if (x < startX || x >= startX + width) {
                continue;
            }
            if (y < frameStart || y >= frameStart + rowHeight) {
                continue;
            }
            x -= startX;
            cache.addGroup(i);
            Vector<NoteEvent> toGroup = new Vector();
            Vector<NoteEvent> toUngroup = new Vector();
            Vector<NoteEvent> notes = cache.getGroup(i);
            for (NoteEvent note : notes) {
                // Accepts a strip from 5 before to 20 after the note offset, both exclusive. An
                // offset of 100 matches x values 96 to 119.
                if (x > note.offset - 5 && x < note.offset + 20) {
                    if (note.active) {
                        toGroup.addElement(note);
                    } else {
                        toUngroup.addElement(note);
                    }
                    // The assignment flips active and tests the new value: newly active notes get
                    // state 3, deactivated notes get state 0. toGroup holds the notes that were
                    // active before the flip.
                    if (note.active = (note.active ^ true)) {
                        note.state = 3;
                    } else {
                        note.state = 0;
                    }
                }
            }
            if (tracks.size() > 1) {
                // The second track is toggled for the same page and group index, using the already
                // cell-relative x.
                PageCache cache2 = tracks.elementAt(1).getItem(page);
                cache2.addGroup(i);
                Vector<NoteEvent> notes2 = cache2.getGroup(i);
                for (NoteEvent note : notes2) {
                    if (x > note.offset - 5 && x < note.offset + 20) {
                        if (note.active) {
                            toGroup.addElement(note);
                        } else {
                            toUngroup.addElement(note);
                        }
                        if (note.active = (note.active ^ true)) {
                            note.state = 3;
                        } else {
                            note.state = 0;
                        }
                    }
                }
            }
            // A frame is drawn only if at least one note flipped.
            if (!(toUngroup.isEmpty()) || !(toGroup.isEmpty())) {
                canvas.drawFrame();
            }
            break;
        }
    }

    @Override
    public void onTouch(int dx, int dy) {
        scrollOffset += dy;
        if (scrollOffset > 0) {
            scrollOffset = 0;
        }
        LineLayout layout = tracks.elementAt(0);
        // Each row here counts as half the view height whatever the track count. For example, 5
        // rows at height 800 give -2000.
        int minOffset = -layout.getCount() * canvas.getViewHeight() >> 1;
        if (scrollOffset < minOffset) {
            scrollOffset = minOffset;
        }
        int row;
        if (PlaybackEngine.activeTracks == 1) {
            row = -scrollOffset / (canvas.getViewHeight() >> 1);
        } else {
            row = -scrollOffset / (baseHeight * 2);
        }
        Vector<Cell> cells = layout.getCells();
        // The first cell on the scrolled-to row becomes the current index and its beat is shown.
        for (int i = 0; i < cells.size(); i++) {
            if (cells.elementAt(i).line == row) {
                currentIndex = i;
                showBeat(i);
                break;
            }
        }
        redraw();
    }

    @Override
    protected void finishAndReset() {
        // Local scroll and index state is cleared before the base reset runs.
        isPrimaryTrackActive();
        super.finishAndReset();
    }

    @Override
    public void onPrepare() {
        if (tracks == null) {
            return;
        }
        scheduleAutoAdvance();
        updateVisibleGlyphs();
        // Unless counter is 3, a 9-pixel left strip and a 1-pixel top line are painted white.
        if (AppConfig.counter != 3) {
            canvas.setColor(0xffffff);
            canvas.fillRect(0, 0, 9, canvas.getViewHeight());
            canvas.fillRect(0, 0, canvas.getViewWidth(), 1);
        }
        LineLayout layout = tracks.elementAt(0);
        layout.setStartX(0);
        layout.setRow(phase + scrollOffset);
        layout.layout(canvas, 0, active);
        if (tracks.size() > 1) {
            layout = tracks.elementAt(1);
            layout.setStartX(0);
            // The second track is drawn one baseHeight below the first, and both move with
            // scrollOffset.
            layout.setRow(phase + baseHeight + scrollOffset);
            layout.layout(canvas, 1, active);
        }
        if (active && tickInterval > 0 && tickInterval < 6 && enabled
                && (!AppConfig.violinEnabled || tickInterval <= gridStep)) {
            canvas.drawBitmap(resourceArray[tickInterval - 1], 50,
                    baseHeight - 30);
        }
        if (!inputLocked) {
            drawOverlay();
        }
    }

    @Override
    public void stopAll() {
        if (inputHandler != null) {
            inputHandler.stop();
        }
        // Scrolls back to the current cell's line before cell beats and positions are zeroed.
        setOffsetFromIndex(tracks.elementAt(0).currentCell().line);
        resetSelection();
        isSecondTrackActive();
        redraw();
        if (listener != null) {
            // The listener is cleared after running so that a second stopAll does not fire it
            // again.
            listener.run();
            listener = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppConfig.cpuCores == 1) {
            tickDelay = 50;
        } else {
            // Both branches give 40, so multi-core devices always use 40.
            tickDelay = AppConfig.flagC0 ? 40 : 40;
        }
    }

    /**
     * Runs once per tick, in this order: optional early exits, then a step each time anchor
     * reaches scrollSpeed, then the tick counters, then the redraw.
     */
    @Override
    public void onRelease() {
        if (AppConfig.verboseFlag) {
            stopRenderer();
            return;
        }
        if (pendingPlay && player.callback != null) {
            advanceIndex();
            return;
        }
        if (inputHandler != null) {
            // The receiver state is read before advance, so mode reflects the state at the start
            // of this tick.
            int mode = ReceiverStateMachine.getState();
            if (!inputHandler.advance(player)) {
                return;
            }
            if (mode == 1) {
                canvas.onStateChanged(5);
                canvas.onStateChanged(0);
                tickInterval = 0;
                player.updateSurface(tracks.elementAt(0).hasOverride());
                showBeat(0);
            }
        }
        LineLayout layout = tracks.elementAt(0);
        Vector<Integer> orders = layout.activeOrder();
        PageCache page = layout.currentItem();
        int orderIndex = orders.elementAt(currentIndex).intValue();
        for (LineLayout track : tracks) {
            player.getController().applyTranspose(track.currentItem());
        }
        long duration = page.getDuration();
        // scrollSpeed is the number of ticks per page. For example, a duration of 2000 with
        // tickDelay 40 gives 50 ticks.
        scrollSpeed = duration / tickDelay;
        if (activeCanvas != null) {
            accumulator = page.getTempo() / 16.0f / tickDelay;
        }
        if (activeCanvas != null && elapsed >= 0) {
            drawAt(elapsed / accumulator, orderIndex);
        }
        player.updateScale(elapsed, page);
        if (anchor >= scrollSpeed) {
            frameCount = 0;
            if (tickInterval > 0) {
                tickInterval--;
                // By operator precedence the test reads (violinEnabled && tickInterval ==
                // gridStep) || tickInterval == 5.
                if (AppConfig.violinEnabled
                        && tickInterval == gridStep || tickInterval == 5) {
                    player.refreshOverlay();
                } else if (tickInterval == 0) {
                    // When the countdown reaches zero, notes are played only past the first index.
                    // At index 0 the surface is updated instead, unless levelL is 1.
                    if (currentIndex > 0) {
                        player.getController().playNotes(orders, layout);
                    } else if (AppConfig.levelL != 1) {
                        player.updateSurface(layout.hasOverride());
                    }
                    showBeat(0);
                }
                canvas.onStateChanged(tickInterval);
            } else {
                active = true;
                long remainder = player.remainderTime;
                long delta;
                if (inputHandler != null) {
                    // The overshoot of the page duration past the elapsed ticks is taken from
                    // remainderTime. For example, 2010 - 50 * 40 = 10, plus 2 when an input
                    // handler is present.
                    delta = duration - anchor * tickDelay + 2;
                } else {
                    delta = duration - anchor * tickDelay;
                }
                player.remainderTime = remainder - delta;
                pageCount++;
                // Assumes tracks has at least activeTracks entries.
                for (int i = 0; i < PlaybackEngine.activeTracks; i++) {
                    Cell cell = tracks.elementAt(i).currentCell();
                    if (pageCount < page.getCounter()) {
                        cell.beat = pageCount;
                    } else {
                        cell.beat = 0;
                        cell.position = 0;
                    }
                }
                // After getCounter() beats the page ends. At the last order, currentIndex is
                // stepped back so it stays in range, and the video is reloaded.
                if (pageCount >= page.getCounter()) {
                    pageCount = 0;
                    if (++currentIndex < orders.size()) {
                        showBeat(currentIndex);
                        if (activeCanvas != null) {
                            drawAtPoint(10000.0f, orderIndex,
                                    orders.elementAt(currentIndex).intValue());
                        }
                    } else {
                        currentIndex--;
                        player.reloadVideo();
                    }
                }
            }
            if (canvas != null) {
                canvas.drawFrame();
            }
            // anchor restarts after every step, and ready marks that a deferred refresh is due.
            anchor = 0;
            ready = true;
        } else if (player.speed > 1
                && anchor >= (frameCount + 1) * (scrollSpeed / player.speed)) {
            frameCount++;
            canvas.drawFrame();
        }
        if (ready && canvas != null) {
            pendingRefresh = true;
            ready = false;
        }
        anchor++;
        // A negative elapsed is left frozen; only a non-negative value advances by one per tick.
        if (elapsed >= 0) {
            elapsed = elapsed + 1.0f;
        }
        if (layoutMode == 1 && canvas.getViewHeight() > 600) {
            if (elapsed >= 0) {
                Iterator<LineLayout> iterator = tracks.iterator();
                while (iterator.hasNext()) {
                    iterator.next().currentCell().position = (int) elapsed;
                }
                // ready stays set here and becomes pendingRefresh on the next tick.
                ready = true;
            }
            redraw();
        } else {
            // Other layouts redraw through the throttle, at most on every second tick.
            computeStartX();
        }
        player.updateProgress();
    }
}
