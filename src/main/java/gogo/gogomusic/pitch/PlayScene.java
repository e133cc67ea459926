/*
 * Scrolls score pages past a fixed playhead at tickerLineOffset. lineSpacing holds the x of the
 * first page's left edge, and each onRelease tick moves it left by stepRatio while counting ticks
 * in anchor, beats in pageCount and pages in currentIndex. startPlayback puts the first page right
 * of the playhead for a lead-in counted down in tickInterval. After that, barWidth, the running
 * right edge of the pages reached, snaps lineSpacing at each page change. onTouch and
 * onIndexChanged move the same lineSpacing by drag or by index, and onPrepare paints tracks,
 * clefs, playhead and countdown from this shared state.
 */
package gogo.gogomusic.pitch;

import java.util.Vector;

public class PlayScene extends BaseScoreView {
    /**
     * Pixels lineSpacing moves left per tick: 1.0 during the lead-in, otherwise the current page's
     * width spread over its ticks, as set in onRelease.
     */
    private float stepRatio;
    /**
     * Distance from the first page's left edge to the right edge of the page now playing.
     * onRelease uses it to put the next page's left edge exactly on the playhead, and 0 means it
     * has not been set yet.
     */
    private int barWidth;
    /**
     * Flipped at each beat or sub-beat; onPrepare picks the playhead colour from it.
     */
    protected boolean beatToggle;

    /**
     * Both trackers start with their recorders ready; clearScroll and startPlayback release them
     * and stopAll prepares them again.
     */
    public PlayScene() {
        this.sideBar = new NoteTracker();
        this.sideBarB = new NoteTracker();
        this.sideBar.initRecorder();
        this.sideBarB.initRecorder();
    }

    /**
     * Runs in place of a normal tick while a play is pending. A countdown still running, with
     * tickInterval above 0, is cut short and the next item is started. When the analyzer releases
     * the engine, the track notes are reverted and committed again before the same restart steps.
     */
    private void computeStartX() {
        if (this.tickInterval > 0) {
            this.tickInterval = -1;
            this.player.refreshOverlay();
            // Puts the first page's left edge on the playhead, skipping the rest of the lead-in.
            this.lineSpacing = tickerLineOffset;
            this.playNext();
            this.commitAllTracks();
            this.scheduleAutoAdvance();
            this.redraw();
        }
        PlaybackEngine engine = this.player;
        if (engine.callback.tryRelease(engine)) {
            this.revertTrackNotes();
            this.commitTrackNotes();
            this.playNext();
            this.commitAllTracks();
            this.scheduleAutoAdvance();
            this.redraw();
        }
    }

    /**
     * Walks back from the page before currentIndex, summing track 0's page lengths. The first page
     * whose running sum passes the gap between the left margin and the playhead becomes scrollPos.
     * Example: playhead 300, margin 60 and pages of 100 with currentIndex 3 give sums 100, 200,
     * 300, so scrollPos is 0. If the sum never passes the gap, scrollPos keeps its old value.
     */
    private void advanceIndex() {
        LineLayout track = this.tracks.elementAt(0);
        Vector<Integer> order = track.activeOrder();
        int sum = 0;
        int i = currentIndex - 1;
        while (i >= 0) {
            int itemI = order.elementAt(i);
            PageCache item = track.getItem(itemI);
            sum += item.getTotalLength();
            if (sum > tickerLineOffset - baseWidth) {
                scrollPos = i;
                break;
            }
            i -= 1;
        }
    }

    /**
     * Sums the image widths of the pages before currentIndex in this track's order, which is how
     * far the current page's left edge lies from the first page's. Returns 0 when currentIndex is
     * 0.
     */
    private int measureTrack(LineLayout track) {
        int sum = 0;
        Vector<Integer> order = track.activeOrder();
        for (int i = 0; i < currentIndex; i++) {
            int itemI = order.elementAt(i);
            PageCache item = track.getItem(itemI);
            Box scale = item.getImageA();
            sum += scale.getWidth();
        }
        return sum;
    }

    /**
     * For one page index, each active track whose page carries extra bytes gets its clef glyph and
     * clef offset replaced by that page's image B and size, in the track's own slot, so onPrepare
     * draws the new clef. Tracks whose page has none keep their previous clef.
     */
    private void isGlyphHidden(int trackIdx) {
        for (int i = 0; i < PlaybackEngine.activeTracks; i++) {
            LineLayout track = this.tracks.elementAt(i);
            PageCache item = track.getItem(trackIdx);
            if (item.getExtraBytes() != null) {
                // Removing and then inserting at the same slot keeps both vectors' length and
                // order; slot i must already exist.
                clefs.removeElementAt(i);
                clefs.insertElementAt(track.getItem(trackIdx).getImageB(), i);
                clefOffsets.removeElementAt(i);
                clefOffsets.insertElementAt(track.getItem(trackIdx).getSize(), i);
            }
        }
    }

    // Bit 21 is the sign, the lower 21 bits the distance from the current scroll position.
    private int decodeCoord(int enc) {
        boolean neg = (enc & (0x200000)) > 0;
        int val = enc & (0x1FFFFF);
        int result;
        if (neg) {
            // The float result is truncated toward zero by the cast.
            result = (int) (this.lineSpacing - val);
        } else {
            result = (int) (this.lineSpacing + val);
        }
        return result;
    }

    @Override
    public void clearScroll() {
        LineLayout track = this.tracks.elementAt(0);
        Vector<Integer> order = track.activeOrder();
        this.onIndexChanged(currentIndex);
        // pageCount 1 means the page's first beat is under way; onRelease moves to the next page
        // once it reaches the page's counter.
        pageCount = 1;
        super.clearScroll();
        int sum = 0;
        // The bound is inclusive, so the current page is counted too: pages of 100 with
        // currentIndex 2 give 300.
        for (int i = 0; i <= currentIndex; i++) {
            PageCache item = track.getItem(order.elementAt(i));
            sum += item.getTotalLength();
        }
        this.barWidth = sum;
        int scrollSum = 0;
        for (int i = currentIndex - 1; i >= 0; i--) {
            PageCache item = track.getItem(order.elementAt(i));
            scrollSum += item.getTotalLength();
            if (scrollSum > tickerLineOffset - baseWidth) {
                scrollPos = i;
                break;
            }
        }
        this.sideBar.releaseRecorder();
        this.sideBarB.releaseRecorder();
    }

    @Override
    public void startPlayback() {
        LineLayout track = this.tracks.elementAt(0);
        Vector<Integer> order = track.activeOrder();
        PageCache item = track.getItem(order.elementAt(0));
        long ps0 = item.getDuration();
        long de = item.getBeats();
        // ps0 * 4L / de is computed in long arithmetic, so any remainder is dropped before the
        // division by tickDelay. Example: duration 2000, 4 beats and tickDelay 50 give 2000, then
        // 40.
        float duration1 = ps0 * 4L / de / tickDelay;
        System.out.println("beatTick : " + duration1);
        this.stepRatio = 1.0f;
        this.barWidth = 0;
        // The first page starts seven such units right of the playhead, 280 px in the example, and
        // is moved at 1 px per tick until it reaches the playhead.
        this.lineSpacing = duration1 * this.stepRatio * 7 + tickerLineOffset;
        super.startPlayback();
        // The countdown starts here. onRelease lowers it once per lead-in beat, and onPrepare
        // shows a numeral for values 0 to 4.
        this.tickInterval = 6;
        if (this.inputHandler != null) {
            this.inputHandler.reset();
        }
        this.sideBar.releaseRecorder();
        this.sideBarB.releaseRecorder();
    }

    /**
     * Unless the player is active, places the score so that the chosen first note of the current
     * page sits 10 px left of the playhead. The note's x inside the page is its start, scaled from
     * the page's tick grid to the page's image width.
     */
    protected void scheduleAutoAdvance() {
        if (this.player.isActive()) {
            return;
        }
        LineLayout track = this.tracks.elementAt(0);
        PageCache item = track.currentItem();
        Box scale = item.getImageA();
        int totalWidth = scale.getWidth();
        // Integer math, with the division done first: 4 beats and counter 4 give 64 / 4 * 4 = 64,
        // while 3 beats give 21 per counter unit.
        int totalDuration = 64 / item.getBeats() * item.getCounter();
        NoteEvent event1 = item.findFirstNote();
        if (this.tracks.size() > 1) {
            // From here track refers to track 1, so measureTrack below sums that track's pages.
            track = this.tracks.elementAt(1);
            item = track.currentItem();
            NoteEvent event2 = item.findFirstNote();
            // Mode 2 takes the second track's first event when it has one, mode 0 takes the earlier of the
            // two, and any other mode keeps the first track's unless it has none.
            if (event1 == null) {
                event1 = event2;
            } else {
                int playMode = this.player.callback.mode;
                if (playMode == 2 && event2 != null) {
                    event1 = event2;
                } else if (event2 != null) {
                    if (playMode == 0) {
                        if (event1.offset > event2.offset) {
                            event1 = event2;
                        }
                    }
                }
            }
        }
        // Worked number: width 320, startTick 16 of 64 gives 80 px into the page. A page without
        // a note gives 0.
        int remaining = event1 == null ? 0 : totalWidth * event1.start / totalDuration;
        // This makes lineSpacing + the earlier pages' width + the note's x equal tickerLineOffset
        // - 10.
        this.lineSpacing = tickerLineOffset - this.measureTrack(track) - remaining - 10;
        this.advanceIndex();
    }

    @Override
    protected void drawSegment(int enc, int w, int aa, int color) {
        // Skips the segment only when both ends lie left of the margin at baseWidth or both lie
        // right of aa; a segment that crosses either bound is drawn whole.
        int ax = this.decodeCoord(enc);
        // The unsigned shift recovers y even when its top bit landed in bit 31.
        int ay = enc >>> 22;
        int bx = this.decodeCoord(w);
        int by = w >>> 22;
        int rangeLeft = baseWidth;
        if (ax < rangeLeft) {
            if (bx < rangeLeft) return;
        }
        if (ax > aa) {
            if (bx > aa) return;
        }
        this.canvas.drawThickLine(ax, ay, bx, by);
    }

    // Packs x (sign in bit 21) and y (from bit 22) into one int.
    @Override
    public int toValue(int x, int y) {
        // x is meant as an offset from lineSpacing, because decodeCoord adds it back. Its
        // magnitude must stay below 0x200000, and y must stay within 0 to 1023, or the fields
        // overlap. Example: x -15, y 3 gives (3 << 22) | 0x200000 | 15.
        int result = 0;
        if (x < 0) {
            result |= (0x200000);
            x = -x;
        }
        // A negative y is stored as 0.
        if (y < 0) {
            y = 0;
        }
        result |= (y << 22);
        result |= x;
        return result;
    }

    @Override
    public void updateZoom() {
        super.updateZoom();
        // Example: noteScale 10 gives 20, trimmed to 18, and noteScale 9 gives 18 untouched.
        visibleRows = this.noteScale * 2;
        if (visibleRows >= 20) {
            visibleRows -= 2;
        }
    }

    @Override
    public void handleTap(int pressY, int releaseY) {
        super.handleTap(pressY, releaseY);
        boolean b = this.isMarkMode();
        if (b) {
            // The tap position is stored relative to the first page's left edge, so the mark keeps
            // its place in the score as lineSpacing scrolls.
            this.offsetX = (int)(pressY - this.lineSpacing);
            this.offsetY = releaseY;
            this.advanceOffset(0, 0);
        }
    }

    @Override
    public void onIndexChanged(int newIndex) {
        LineLayout track = this.tracks.elementAt(0);
        Vector<Integer> order = track.activeOrder();
        // Clamps to the last page. An empty order yields -1, which the next test rejects.
        if (newIndex >= order.size()) {
            newIndex = order.size() - 1;
        }
        // A negative index leaves the index, scroll and drawing unchanged.
        if (newIndex < 0) {
        } else {
            currentIndex = newIndex;
            // Puts page newIndex's left edge on the playhead: a playhead at 300 and two earlier
            // pages of 100 give 100.
            this.lineSpacing = tickerLineOffset;
            for (int i = 0; i < newIndex; i++) {
                int itemI = order.elementAt(i);
                PageCache item = track.getItem(itemI);
                this.lineSpacing -= item.getTotalLength();
            }
            // Reset first, because the backward search may find no page past the margin.
            scrollPos = 0;
            int pixelsPast = 0;
            for (int i = newIndex - 1; i >= 0; i--) {
                int itemI = order.elementAt(i);
                PageCache item = track.getItem(itemI);
                int itemS = item.getTotalLength();
                pixelsPast += itemS;
                if (pixelsPast > tickerLineOffset - baseWidth) {
                    scrollPos = i;
                    break;
                }
            }
            if (!inputLocked) {
                canvas.drawFrame();
            }
        }
    }

    @Override
    public void onTouch(int absX, int absY) {
        // The drag distance shifts the score directly; a positive absX moves it right.
        this.lineSpacing += absX;
        int offset = tickerLineOffset;
        float ls1 = this.lineSpacing;
        // The first page can't be dragged right of the playhead.
        if (ls1 > offset) {
            this.lineSpacing = offset;
        }
        LineLayout track = this.tracks.elementAt(0);
        Vector<Integer> order = track.activeOrder();
        int prevIdx = currentIndex;
        if (this.lineSpacing > tickerLineOffset) {
            currentIndex = 0;
            scrollPos = 0;
        } else {
            ls1 = this.lineSpacing;
            int behind = (int)ls1;
            // offset1 is the signed distance from the playhead back to the first page's start, and
            // behindLimit is the same distance measured to the left margin.
            int offset1 = behind - tickerLineOffset;
            int behindLimit = behind - baseWidth;
            int accWidth = 0;
            int maxBehind = -1;
            int itemI;
            PageCache item;
            int itemW;
            for (int idx = 0; idx < order.size(); idx++) {
                // On the last page, a drag past the end is pulled back so that page's left edge
                // sits on the playhead; accWidth holds all the earlier pages' widths at this
                // point.
                if (idx == order.size() - 1) {
                    if (-offset1 > accWidth) {
                        this.lineSpacing = -(accWidth - tickerLineOffset);
                        offset1 = (int)this.lineSpacing - tickerLineOffset;
                    }
                }
                itemI = order.elementAt(idx);
                item = track.getItem(itemI);
                itemW = item.getImageA().getWidth();
                accWidth += itemW;
                // scrollPos becomes the first page whose right edge lies right of the left margin.
                if (accWidth > -behindLimit) {
                    if (maxBehind < 0) {
                        scrollPos = idx;
                        maxBehind = idx;
                    }
                }
                // The first page whose right edge passes the playhead becomes current. Example:
                // lineSpacing = playhead - 250 with pages of 100 gives running ends 100, 200, 300,
                // so page 2.
                if (accWidth > -offset1) {
                    currentIndex = idx;
                    if (AppConfig.oemEdition) {
                        itemI = order.elementAt(currentIndex);
                        item = track.getItem(itemI);
                        int trackH = item.getTotalLength();
                        // accWidth + offset1 is how far the page's end lies past the playhead.
                        // With the example and a length of 100, that is 300 - 250 = 50, so
                        // remaining is 50.
                        int remaining = trackH - (accWidth + offset1);
                        this.sideBar.updateEntries(item, remaining);
                        if (PlaybackEngine.activeTracks > 1) {
                            track = this.tracks.elementAt(1);
                            // Track 1 gets the page at the same index as track 0.
                            item = track.getItem(itemI);
                            this.sideBarB.updateEntries(item, remaining);
                        }
                    }
                    break;
                }
            }
        }
        this.canvas.drawFrame();
        // showBeat runs only when the drag crossed into another page.
        if (currentIndex != prevIdx) {
            this.showBeat(currentIndex);
        }
    }

    @Override
    public void onPrepare() {
        // Returns before drawing when no tracks are loaded.
        if (this.tracks == null) {
            return;
        }
        this.updateVisibleGlyphs();
        // A single track is drawn on a cleared white area, offset 30 px down.
        if (PlaybackEngine.activeTracks == 1) {
            this.canvas.setColor(0xFFFFFF);
            this.canvas.fillRect(baseWidth, 0, this.canvas.getViewWidth() - baseWidth, this.canvas.getViewHeight());
        }
        LineLayout track = this.tracks.elementAt(0);
        if (PlaybackEngine.activeTracks == 1) {
            track.setStartX((int)this.lineSpacing);
            track.setRow(this.phase + 30);
            track.drawRange(this.canvas);
            this.canvas.setColor(0xFFFFFF);
        }
        else {
            track.setStartX((int)this.lineSpacing);
            track.setRow(this.phase);
            track.drawRange(this.canvas);
            track = this.tracks.elementAt(1);
            track.setStartX((int)this.lineSpacing);
            track.setRow(this.phase + baseHeight);
            track.drawRange(this.canvas);
            this.canvas.setColor(0xFFFFFF);

            // White fills the space between the margin and the first page's start, which covers
            // the lead-in area.
            float ls = this.lineSpacing;
            if (ls > baseWidth) {
                this.canvas.fillRect(baseWidth, 0, (int)(ls - baseWidth), this.canvas.getViewHeight());
            }
            // When track 1's last page ends inside the view, the rest is painted white: a view of
            // 800 and a page ending at 700 fill 700 to 800.
            PageCache item = track.last();
            int trackEnd = item.getTotalLength();
            int pastEnd = item.getPosX() + trackEnd;
            int viewW = this.canvas.getViewWidth();
            int end = pastEnd - viewW;
            if (end < 0) {
                int startX = this.canvas.getViewWidth() + end;
                this.canvas.fillRect(startX, 0, -end, this.canvas.getViewHeight());
            }
            this.canvas.fillRect(baseWidth, 0, this.canvas.getViewWidth() - baseWidth, 1);
        }
        // The left margin is painted white in both layouts, under the clefs drawn below.
        this.canvas.fillRect(0, 0, baseWidth, this.canvas.getViewHeight());
        if (AppConfig.clipBottom) {
            // With clipBottom set, everything from y 374 down is covered.
            this.canvas.fillRect(baseWidth, 374, this.canvas.getViewWidth() - baseWidth, this.canvas.getViewHeight() - 374);
        }
        this.canvas.setColor(0xc0c0c0);
        this.canvas.fillRect(baseWidth, 0, 2, this.canvas.getViewHeight());
        boolean flash = this.beatToggle;
        if (flash) {
            this.canvas.setColor(0xFC9D9B);
        }
        else {
            this.canvas.setColor(0x94E1FF);
        }
        // The playhead is 3 px wide at tickerLineOffset, and its colour swaps each time beatToggle
        // flips.
        this.canvas.fillRect(tickerLineOffset, 0, 3, this.canvas.getViewHeight());
        for (int count = 0; count < clefs.size(); count++) {
            Object clefGlyph = clefs.elementAt(count).image;
            if (clefGlyph != null) {
                boolean oem = AppConfig.oemEdition;
                int lineY;
                // Clef y is baseHeight per slot plus the clef offset, moved 7 px down for one
                // track or 23 px up for two. Example: baseHeight 200, slot 1, offset 40 and two
                // tracks give 217.
                if (!oem || this.canvas.getViewWidth() <= 800) {
                    int lineCount = clefOffsets.elementAt(count);
                    lineY = baseHeight * count + lineCount;
                    int offset = PlaybackEngine.activeTracks == 1 ? -7 : 23;
                    lineY -= offset;
                    this.canvas.drawBitmap(clefGlyph, 0, lineY);
                }
                else {
                    int lineCount = clefOffsets.elementAt(count);
                    lineY = baseHeight * count + lineCount;
                    int voices = PlaybackEngine.activeTracks;
                    int offset;
                    if (count == 0) {
                        if (voices == 1) {
                            offset = -7;
                        }
                        else {
                            offset = 23;
                        }
                        lineY = lineY - offset - 10;
                    }
                    else {
                        if (voices == 1) {
                            offset = -7;
                        }
                        else {
                            offset = 23;
                        }
                        lineY = lineY - offset - 30;
                    }
                    this.canvas.drawBitmap(clefGlyph, 0, lineY);
                }
            }
        }
        // Only countdown values 0 to 4 have a numeral, drawn 40 px left of the playhead.
        if (this.tickInterval >= 0) {
            if (this.tickInterval < 5) {
                if (this.enabled) {
                    int drawX = tickerLineOffset;
                    int drawY = baseHeight - 80;
                    this.canvas.drawBitmap(resourceArray[this.tickInterval], drawX - 40, drawY);
                }
            }
        }
        if (!inputLocked) {
            this.drawOverlay();
            canvas.setColor(0xFFFFFF);
        }
    }

    @Override
    public void stopAll() {
        LineLayout track = this.tracks.elementAt(0);
        Vector<Integer> order = track.activeOrder();
        for (int i = 0; i < PlaybackEngine.activeTracks; i++) {
            // The check below uses track 0's order size, since the index comes from that order.
            track = this.tracks.elementAt(i);
            // The current page index is taken from track 0's order for every track. Only that page
            // is reset: the notes taken out while playing are put back.
            if (currentIndex < order.size()) {
                int idx = order.elementAt(currentIndex);
                PageCache item = track.getItem(idx);
                item.restorePending();
            }
        }
        this.sideBar.initRecorder();
        this.sideBarB.initRecorder();
        super.stopAll();
        // Clearing the listener means a later stopAll does not dispose it again.
        if (this.listener != null) {
            this.listener.dispose();
            this.listener = null;
        }
    }

    @Override
    public void onRelease() {
        if (pendingPlay) {
            // Without an analyzer, a pending play falls through to a normal tick.
            PitchAnalyzer callback = this.player.callback;
            if (callback != null) {
                this.computeStartX();
                return;
            }
        }
        if (this.inputHandler != null) {
            // The state is read before advance, so the countdown end below depends on the state
            // before this step.
            int countdownState = ReceiverStateMachine.getState();
            ReceiverStateMachine msg = this.inputHandler;
            // When the handler does not advance, the whole tick is skipped.
            if (!msg.advance(this.player)) {
                return;
            }
            if (countdownState == 1) {
                this.canvas.onStateChanged(5);
                this.canvas.onStateChanged(0);
                this.tickInterval = -1;
            }
        }
        LineLayout track = this.tracks.elementAt(0);
        Vector<Integer> order = track.activeOrder();
        if (order != null) {
            // Past the last page the tick does nothing.
            if (currentIndex < order.size()) {
                int itemI = order.elementAt(currentIndex);
                PageCache item = track.getItem(itemI);
                PageCache item1 = item;
                PlaybackEngine playTracker = this.player;
                playTracker.getController().applyTranspose(item);
                long duration = item1.getDuration();
                // Ticks per beat: duration 2000 and tickDelay 50 give 40.
                this.scrollSpeed = duration / tickDelay;
                if (activeCanvas != null) {
                    long pageLength = item1.getDuration();
                    // Ticks per sixteenth of the page duration: 2000 / 16 / 50 gives 2.5, and
                    // drawAt divides elapsed by it.
                    float pixelsPerTick = (float)pageLength / 16.0f / tickDelay;
                    this.accumulator = pixelsPerTick;
                }
                float ls = this.lineSpacing;
                float ts = tickerLineOffset;
                // Once the page has reached the playhead, the step spreads the page width over
                // scrollSpeed × counter ticks: width 320, 40 ticks and counter 4 give 2 px per
                // tick. The cast truncates scrollSpeed first.
                if (ls < ts) {
                    float speed = this.scrollSpeed;
                    int i = (int)speed * item1.getCounter();
                    int pixelsPerTick = item1.getImageA().getWidth();
                    float step = (float)pixelsPerTick / (float)i;
                    this.stepRatio = step;
                } else {
                    this.stepRatio = 1.0f;
                }
                // Before the first page change, barWidth starts as the current page's width.
                if (this.barWidth == 0) {
                    int barPxCount = item1.getImageA().getWidth();
                    this.barWidth += barPxCount;
                }
                // This holds only when the lead-in lands the first page exactly on the playhead;
                // the beat and page counts then start fresh and the countdown ends.
                if (this.lineSpacing == tickerLineOffset) {
                    this.anchor = 0;
                    this.pageCount = 1;
                    this.frameCount = 0;
                    this.tickInterval = -1;
                    this.beatToggle ^= true;
                    this.canvas.onFrame();
                    this.player.updateSurface(track.hasOverride());
                    this.showBeat(0);
                }
                if (activeCanvas != null) {
                    float subFrame = this.elapsed;
                    float frameRatio = accumulator;
                    // A negative elapsed skips drawAt; it is also never incremented below.
                    if (subFrame >= 0) {
                        this.drawAt(subFrame / frameRatio, itemI);
                    }
                }
                this.player.updateScale(this.elapsed, item1);
                int anchor1 = this.anchor;
                float speed1 = this.scrollSpeed;
                // A beat has ended.
                if (anchor1 >= speed1) {
                    this.frameCount = 0;
                    if (this.player.getController().getLoopHelper() != null) {
                        // remainderTime is reduced by the gap between the page duration and the
                        // time the counted ticks took, with 2 more when a loop helper is set.
                        this.player.remainderTime -= duration - this.anchor * tickDelay + 2L;
                    } else {
                        this.player.remainderTime -= duration - this.anchor * tickDelay;
                    }
                    int pageBars = item.getCounter();
                    int pb = this.pageCount;
                    // pageCount runs 1 to counter, so with counter 4 the page changes at the end
                    // of the beat that started with pageCount 4.
                    if (pb >= pageBars) {
                        this.pageCount = 0;
                        currentIndex += 1;
                        // elapsed counts frames within the page: the analyzer and drawAt read it so
                        this.elapsed = 0;
                        int i = currentIndex - 1;
                        for (int totalWidth = 0; i >= 0; i--) {
                            int itemS = track.getItem(order.elementAt(i)).getTotalLength();
                            totalWidth += itemS;
                            if (totalWidth > tickerLineOffset - baseWidth) {
                                scrollPos = i;
                                break;
                            }
                        }
                        // Snaps the new page's left edge onto the playhead, discarding drift from
                        // the float steps.
                        this.lineSpacing = tickerLineOffset - this.barWidth;
                        if (currentIndex < order.size()) {
                            int itemValue = track.getItem(order.elementAt(currentIndex)).getImageA().getWidth();
                            this.barWidth += itemValue;
                            this.isGlyphHidden(order.elementAt(currentIndex));
                            this.showBeat(currentIndex);
                            if (activeCanvas != null) {
                                this.drawAtPoint(10000.0F, itemI, order.elementAt(currentIndex));
                            }
                        } else {
                            // No page is left after the last one.
                            this.player.reloadVideo();
                        }
                    }
                    this.anchor = 0;
                    this.beatToggle ^= true;
                    float ls1 = this.lineSpacing;
                    int tickerOfs = tickerLineOffset;
                    // After the snap the new page is left of the playhead, so it starts at
                    // pageCount 1. During the lead-in, each beat instead counts tickInterval down.
                    if (ls1 < tickerOfs) {
                        this.pageCount++;
                    } else {
                        int prevTick = this.tickInterval;
                        this.tickInterval = prevTick - 1;
                        if (this.tickInterval == 5) {
                            this.player.refreshOverlay();
                        }
                        this.canvas.onStateChanged(this.tickInterval);
                    }
                    this.canvas.onFrame();
                } else {
                    int pbSpeed = this.player.speed;
                    // At speeds above 1, each beat is split: scrollSpeed 40 and speed 4 flash the
                    // playhead at anchor 10, 20 and 30.
                    if (pbSpeed > 1) {
                        int fc = this.frameCount;
                        float sf = this.scrollSpeed;
                        float interval = sf / pbSpeed;
                        float target1 = (fc + 1) * interval;
                        if (this.anchor >= target1) {
                            this.frameCount = fc + 1;
                            this.beatToggle ^= true;
                            this.canvas.onFrame();
                        }
                    }
                }
                this.anchor++;
                float fe = this.elapsed;
                if (fe >= 0) {
                    this.elapsed = 1.0f + fe;
                }
                // The scroll applied each tick; onPrepare draws both tracks from the new
                // lineSpacing.
                this.lineSpacing -= this.stepRatio;
                this.canvas.drawFrame();
                this.player.updateProgress();
            }
        }
    }
}
