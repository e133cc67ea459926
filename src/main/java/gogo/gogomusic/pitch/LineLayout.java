/*
 * Lays out and draws one track's sequence of PageCache items and derives the play orders used to
 * walk them. loadFile reads a base order of item indices and the items, then appends a copy whose
 * index, items.size() - 1, marks separators. An override order replaces the base order everywhere
 * activeOrder is read: buildOrder collects it from every track of a PlaybackEngine, and
 * selectRange repeats a start/end range. buildCells wraps the active order into lines of Cell
 * positions for a view width and, when not running, gives each cell a source box and each item a
 * tier mark. layout, drawRange and drawAll then draw from those cells, so cells reflect the order
 * that was in force when buildCells last ran.
 */
package gogo.gogomusic.pitch;

import app.device.link.SharedState;
import gogo.gogomusic.playback.Defaults;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class LineLayout {
    /**
     * Left edge of every line; each wrap in buildCells and each restart in layoutRest returns x to
     * it.
     */
    private int startX;
    /**
     * Vertical position given to every item and cell; update resets it to 0 when rebuilding in
     * engine mode 1.
     */
    private int row;
    /**
     * Item indices in play order as read by loadFile; activeOrder falls back to it whenever no
     * override is set.
     */
    private Vector<Integer> baseOrder;
    /**
     * When non-null this replaces baseOrder for all readers of activeOrder; entries equal to
     * items.size() - 1 point at the separator copy appended by loadFile.
     */
    private Vector<Integer> orderOverride = null;
    /**
     * Parallel to orderOverride: for each entry, its position in baseOrder, or -1 for a separator.
     */
    private Vector<Integer> orderIndices = null;
    /**
     * After loadFile the last element is the copy it appends, which is why readItems and loadItems
     * stop one short of the end.
     */
    private Vector<PageCache> items = new Vector<PageCache>();
    /**
     * Start times filled only by buildOrder in mode 0, one per entry of the order it builds, with
     * 0 for each separator.
     */
    private Vector<Long> offsets;
    /**
     * One Cell per entry of the active order as of the last buildCells, holding its x, line,
     * header height and source box.
     */
    private Vector<Cell> cells;
    /**
     * -1 means unset for both ends; setStart and setEnd accept only indices inside baseOrder.
     */
    private int rangeStart = -1;
    private int rangeEnd = -1;
    /**
     * Set when buildOrder installs a non-empty derived order; cleared when it falls back, by reset
     * and by clearDirty.
     */
    private boolean dirty = false;
    /**
     * Index of the last line produced by buildCells, so the number of lines is this plus one.
     */
    private int visibleCount = 0;
    /**
     * Reused for every cell in layoutCurrent, so drawing there neither allocates nor alters the
     * stored cells.
     */
    private Cell scratch = new Cell();

    /**
     * In mode 0 it collects, for each position, the first voice whose item has a primary part
     * there; other modes take the first track's order as it is. An empty result restores a plain
     * copy of baseOrder with indices 0..n-1.
     */
    private void buildOrder(PlaybackEngine engine, int mode) {
        Vector<Integer> order = new Vector<Integer>();
        Vector<Integer> indices = new Vector<Integer>();
        // Replaced on every call, so offsets only holds entries after mode 0 has matched
        // something.
        this.offsets = new Vector<Long>();
        int count = this.activeOrder().size();
        int voiceCount = PlaybackEngine.activeTracks;
        // Markers are switched off here and switched back on only by selectRange.
        LoopMarker.showMarkers = false;
        if(mode == 0) {
            int lastMatch = -2;
            double position = 0.0D;

            for(int pos = 0; pos < count; ++pos) {
                PageCache item = null;
                int voice = 0;

                while(voice < voiceCount) {
                    LineLayout track = engine.getTrack(voice);
                    // The index comes from that voice's own order and is stored unchanged in this
                    // layout's order.
                    int itemIndex = track.activeOrder().elementAt(pos).intValue();
                    item = track.getItem(itemIndex);
                    if(!item.hasPrimary(pos)) {
                        ++voice;
                        continue;
                    }

                    // A match directly after the previous one drops the separator added before it
                    if(lastMatch == pos - 1 && order.size() > 0) {
                        order.removeElementAt(order.size() - 1);
                        indices.removeElementAt(indices.size() - 1);
                        this.offsets.removeElementAt(this.offsets.size() - 1);
                    }

                    // Each match adds the item plus a separator, with its position and start time;
                    // a match at pos + 1 removes that separator first. Example: matches at
                    // positions 1 and 2 give order i1,i2,sep, indices 1,2,-1 and offsets p1,p2,0.
                    order.addElement(Integer.valueOf(itemIndex));
                    order.addElement(Integer.valueOf(this.items.size() - 1));
                    indices.addElement(Integer.valueOf(pos));
                    indices.addElement(Integer.valueOf(-1));
                    this.offsets.addElement(Long.valueOf((long)position));
                    this.offsets.addElement(Long.valueOf(0L));
                    lastMatch = pos;
                    break;
                }

                // Time advances at every position, matched or not, using the last item examined;
                // tempo * 4 / beats is integer division before the multiply, so tempo 100, beats
                // 3, counter 2 adds 133 * 2 = 266.
                position += (double)(item.getTempo() * 4L / item.getBeats()) * item.getCounter();
            }
        } else {
            // The first track's vectors are used themselves, not copied, so this layout and that
            // track share one order.
            LineLayout firstTrack = engine.getTrack(0);
            order = firstTrack.activeOrder();
            indices = firstTrack.getOrderIndices();
        }

        if(order.size() > 0) {
            this.orderOverride = order;
            this.orderIndices = indices;
            this.dirty = true;
        } else {
            // Existing vectors are reused when present; dirty is cleared because no derived order
            // is in force.
            if(this.orderOverride == null) {
                this.orderOverride = new Vector<Integer>();
                this.orderIndices = new Vector<Integer>();
            }

            this.orderOverride.clear();
            this.orderIndices.clear();
            Iterator<Integer> iterator = this.baseOrder.iterator();

            while(iterator.hasNext()) {
                Integer value = iterator.next();
                this.orderOverride.addElement(value);
            }

            for(int index = 0; index < this.baseOrder.size(); ++index) {
                this.orderIndices.addElement(Integer.valueOf(index));
            }

            this.dirty = false;
        }

    }

    /**
     * Draws only the cells on the current line and one neighbouring line, putting each into slot 0
     * or 1 of a two-line view through scratch.
     */
    private void layoutCurrent(Canvas2 canvas, int pass, Vector<Integer> order) {
        if(BaseScoreView.currentIndex >= this.cells.size()) {
            return;
        }
        int size = order.size();
        Cell current = this.cells.elementAt(BaseScoreView.currentIndex);
        int previousIndex = BaseScoreView.currentIndex - 1;
        boolean extend;

        if(previousIndex >= 0) {
            Cell previous = this.cells.elementAt(previousIndex);
            Cell selected = this.cells.elementAt(BaseScoreView.currentIndex);
            if(previous.line != selected.line) {
                int itemIndex = order.elementAt(BaseScoreView.currentIndex).intValue();
                extend = !this.items.elementAt(itemIndex).isSecondHalf(selected);
            } else {
                extend = false;
            }

            if(selected.line == this.visibleCount) {
                extend = true;
            }
        } else {
            extend = false;
        }

        for(int index = 0; index < size; ++index) {
            int itemIndex = order.elementAt(index).intValue();
            PageCache item = this.items.elementAt(itemIndex);
            Cell cell = this.cells.elementAt(index);
            // Positions are set for every item, including those skipped below.
            item.setPosY(this.row);
            item.setPosX(cell.x);
            this.scratch.x = cell.x;
            this.scratch.y = 0;
            this.scratch.headerHeight = cell.headerHeight;
            this.scratch.beat = cell.beat;
            this.scratch.position = cell.position;
            this.scratch.box = cell.box;
            // Only the current line and one neighbouring line are drawn
            if(current.line % 2 == 0) {
                if(cell.line == current.line) {
                    this.scratch.line = 0;
                } else {
                    if((cell.line != current.line + 1 || extend) && (!extend || cell.line != current.line - 1)) {
                        continue;
                    }

                    this.scratch.line = 1;
                }
            } else if(cell.line != current.line) {
                if((cell.line != current.line + 1 || extend) && (!extend || cell.line != current.line - 1)) {
                    continue;
                }

                this.scratch.line = 0;
            } else {
                this.scratch.line = 1;
            }

            // With counter 3, rows are drawn only while hints are shown, but the current item's
            // markers are still drawn.
            if(AppConfig.counter == 3) {
                if(BaseScoreView.showHints) {
                    Cell next = index < size - 1?this.cells.elementAt(index + 1):null;
                    item.drawRow(true, canvas, pass, this.scratch, index, next, cell.line);
                }
            } else {
                Cell next = index < size - 1?this.cells.elementAt(index + 1):null;
                item.drawRow(true, canvas, pass, this.scratch, index, next, cell.line);
            }

            if(index == BaseScoreView.currentIndex) {
                item.drawMarkers(canvas, pass, this.scratch);
            }
        }

    }

    /**
     * Draws every item at its stored cell while recomputing item x positions from startX and the
     * total lengths.
     */
    private void layoutRest(Canvas2 canvas, int pass, Vector<Integer> order) {
        int x = this.startX;
        int size = order.size();

        for(int index = 0; index < size; ++index) {
            int itemIndex = order.elementAt(index).intValue();
            PageCache item = this.items.elementAt(itemIndex);
            item.setPosY(this.row);
            item.setPosX(x);
            // An item with start offset 0 restarts at startX whatever length has accumulated
            // before it.
            if(item.getStartOffset() == 0) {
                x = this.startX;
                item.setPosX(x);
            }

            x += item.getTotalLength();
            // Items without an A image still advance x but draw nothing.
            if(item.getImageA().image != null) {
                Cell cell = this.cells.elementAt(index);
                int nextIndex = index < this.cells.size() - 1?index + 1:-1;
                Cell next = nextIndex != -1?this.cells.elementAt(nextIndex):null;
                item.drawRow(false, canvas, pass, cell, index, next, cell.line);
                if(index == BaseScoreView.currentIndex) {
                    item.drawMarkers(canvas, pass, cell);
                }

                // The header appears only at the range start and only while the base order is in
                // force.
                if(this.orderOverride == null && this.rangeStart == index) {
                    item.drawHeader(canvas, cell);
                }
            }
        }

    }

    private void buildCells(int width) {
        int x = this.startX;
        if(this.cells == null) {
            this.cells = new Vector<Cell>();
        }

        this.visibleCount = 0;
        this.cells.clear();
        Vector<Integer> order = this.activeOrder();
        int size = order.size();
        int page = 0;
        int indent = 0;

        for(int index = 0; index < size; ++index) {
            Cell cell = new Cell();
            this.cells.addElement(cell);
            int itemIndex = order.elementAt(index).intValue();
            PageCache item = this.items.elementAt(itemIndex);
            // A line opened by item 0 with its own B image gets baseWidth of extra room while not
            // running.
            if(x == this.startX && itemIndex == 0 && item.getImageB().image != null && !BaseScoreView.running) {
                indent = BaseScoreView.baseWidth;
            }

            cell.y = this.row;
            cell.x = x;
            // Header height is item 0's size, read again only while it is still 0.
            if(page == 0) {
                page = this.items.elementAt(0).size;
            }

            cell.headerHeight = page;
            x += item.getTotalLength();
            boolean lineBreak = item.isFlag() && index > 0;
            // Views wider than 1900 get 50 extra before wrapping.
            int limit = width > 1900?width + 50:width;

            // On wide views a flagged break is ignored when the line still fits and the previous
            // entry is the item just before this one in items.
            if(lineBreak && width > 1900 && x < limit + indent && index > 0 && order.elementAt(index - 1).intValue() == itemIndex - 1) {
                lineBreak = false;
            }

            if(x > limit + indent || lineBreak) {
                // The indent for the new line depends on the item that opens it, and x restarts
                // after that item's length.
                indent = itemIndex == 0 && item.getImageB().image != null && !BaseScoreView.running?BaseScoreView.baseWidth:0;
                cell.x = this.startX;
                x = this.startX + item.getTotalLength();
                ++this.visibleCount;
            }

            cell.line = this.visibleCount;
        }

        // resolveTypes has to run first, because assignTiers reads the boxes it stores in the
        // cells.
        if(!BaseScoreView.running) {
            this.resolveTypes();
            this.assignTiers();
        }

    }

    /**
     * Marks items in order with 1 when pixel (13, 16) of the cell's box is black ignoring alpha,
     * else 2; it stops at the first item already marked, so marks once set are kept.
     */
    private void assignTiers() {
        Vector<Integer> order = this.activeOrder();
        int size = order.size();

        for(int index = 0; index < size; ++index) {
            int itemIndex = order.elementAt(index).intValue();
            PageCache item = this.items.elementAt(itemIndex);
            if(item.mark > 0) {
                break;
            }

            Box box = this.cells.elementAt(index).box;
            if(box.image != null) {
                item.mark = (box.getPixel(13, 16) & 16777215) == 0?1:2;
            }
        }

    }

    /**
     * Gives every cell the box of the nearest item at or before it with its own B image. If no
     * item at or before the first entry has one, the box and size come from item 0.
     */
    private void resolveTypes() {
        Vector<Integer> order = this.activeOrder();
        int size = order.size();
        int firstItem = order.elementAt(0).intValue();
        int indentedLine = -1;
        Box box = null;
        int page = -1;

        // Start from the nearest preceding item that has its own source box
        for(int itemIndex = firstItem; itemIndex >= 0; --itemIndex) {
            PageCache item = this.items.elementAt(itemIndex);
            box = item.getImageB();
            page = item.size;
            if(box.image != null) {
                break;
            }
        }

        for(int index = 0; index < size; ++index) {
            int itemIndex = order.elementAt(index).intValue();
            PageCache item = this.items.elementAt(itemIndex);
            Cell cell = this.cells.elementAt(index);
            Box source = item.getImageB();
            if(source.image != null) {
                page = item.size;
                // Item 0 placed exactly at baseWidth marks its line as indented; later cells on
                // that line move left by baseWidth, then right by 100 when AppConfig.extraIndent
                // is set.
                if(cell.x == BaseScoreView.baseWidth && itemIndex == 0) {
                    indentedLine = cell.line;
                }

                box = source;
            }

            if(cell.line == indentedLine) {
                int shifted = cell.x - BaseScoreView.baseWidth;
                cell.x = shifted;
                if(AppConfig.extraIndent) {
                    cell.x = shifted + 100;
                }
            }

            cell.box = box;
            // Overwrites the item's size, so items without a B image take the size of the item
            // that supplies their box.
            item.size = page;
        }

    }

    public PageCache getItem(int index) {
        return this.items.elementAt(index);
    }

    /**
     * activeOrder returns baseOrder afterwards; cells and offsets keep their last contents.
     */
    public void reset() {
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.orderOverride = null;
        this.orderIndices = null;
        this.dirty = false;
    }

    /**
     * Only in engine mode 1 does a rebuild also move to row 0 and re-wrap cells to the renderer's
     * width; groups are cleared on every item either way.
     */
    public void update(PlaybackEngine engine, boolean rebuild, int mode) {
        if(rebuild) {
            this.buildOrder(engine, mode);
            if(engine.getMode() == 1) {
                this.row = 0;
                this.buildCells(engine.getRenderer().getViewWidth());
            }
        }

        Iterator<PageCache> iterator = this.items.iterator();

        while(iterator.hasNext()) {
            iterator.next().clearGroups();
        }

    }

    /**
     * Items sit side by side by A image width rather than total length; the play icon appears at
     * the range start only when input is not locked and no override is active.
     */
    public void drawRange(Canvas2 canvas) {
        int x = this.startX;
        Vector<Integer> order = this.activeOrder();

        for(int index = 0; index < order.size(); ++index) {
            int itemIndex = order.elementAt(index).intValue();
            PageCache item = this.items.elementAt(itemIndex);
            item.setPosX(x);
            item.setPosY(this.row);
            x += item.getImageA().getWidth();
            if(item.getImageA().image != null) {
                item.drawNotes(canvas, index);
                if(!BaseScoreView.inputLocked && this.orderOverride == null && this.rangeStart == index) {
                    item.drawPlayIcon(canvas);
                }
            }
        }

    }

    public void layout(Canvas2 canvas, int pass, boolean currentOnly) {
        Vector<Integer> order = this.activeOrder();
        if(currentOnly) {
            this.layoutCurrent(canvas, pass, order);
        } else {
            this.layoutRest(canvas, pass, order);
        }

    }

    /**
     * Reads one flag per item, skipping the last item, which loadFile appends.
     */
    public void readItems(DataInputStream stream) {
        for(int index = 0; index < this.items.size() - 1; ++index) {
            PageCache item = this.items.elementAt(index);
            item.readFlag(stream);
        }

    }

    /**
     * Stream layout: an int count, that many order ints, an int item count, then each item's
     * state. Items are appended after any already held, each gets the first item's size as its y
     * offset, and an IOException is rethrown unchecked.
     */
    public void loadFile(DataInputStream stream, int version) {
        try {
            int orderCount = stream.readInt();
            this.baseOrder = new Vector<Integer>();

            for(int index = 0; index < orderCount; ++index) {
                this.baseOrder.addElement(Integer.valueOf(stream.readInt()));
            }

            int itemCount = stream.readInt();
            long startTime = System.currentTimeMillis();
            int group = 0;

            for(int index = 0; index < itemCount; ++index) {
                PageCache item = new PageCache();
                item.readState(stream, version);
                if(index == 0) {
                    group = item.getSize();
                }

                item.setYOffset(group);
                this.items.addElement(item);
            }

            long elapsed = System.currentTimeMillis() - startTime;
            System.out.println("tt load " + elapsed);
            PageCache first = this.items.elementAt(0);
            PageCache second = null;
            if(this.items.size() > 1) {
                second = this.items.elementAt(1);
            }

            // The appended copy of item 1, or of item 0 when it is alone, keeps item 0's size; its
            // index is the one orders use as a separator.
            PageCache combined = PageCache.copyFrom(second == null?first:second);
            combined.size = first.size;
            this.items.addElement(combined);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Writes every item including the appended copy, unlike readItems and loadItems.
     */
    public void writeItems(DataOutputStream stream) {
        for(int index = 0; index < this.items.size(); ++index) {
            PageCache item = this.items.elementAt(index);
            item.writeState(stream);
        }

    }

    /**
     * Indices beyond the offsets built by buildOrder give 0.
     */
    public long getOffset(int index) {
        return index < this.offsets.size()?this.offsets.elementAt(index).longValue():0L;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    /**
     * Positions items the same way as drawRange but draws segments instead of notes.
     */
    public void drawAll(Canvas2 canvas) {
        int x = this.startX;
        Vector<Integer> order = this.activeOrder();

        for(int index = 0; index < order.size(); ++index) {
            int itemIndex = order.elementAt(index).intValue();
            PageCache item = this.items.elementAt(itemIndex);
            item.setPosX(x);
            item.setPosY(this.row);
            x += item.getImageA().getWidth();
            if(item.getImageA().image != null) {
                item.drawSegments(canvas, index);
            }
        }

    }

    /**
     * Reads groups for every item, the appended copy included.
     */
    public void readAllItems(DataInputStream stream) {
        for(int index = 0; index < this.items.size(); ++index) {
            PageCache item = this.items.elementAt(index);
            item.readGroups(stream);
        }

    }

    /**
     * Like readItems, this skips the appended copy.
     */
    public void loadItems(DataInputStream stream, int version) {
        for(int index = 0; index < this.items.size() - 1; ++index) {
            PageCache item = this.items.elementAt(index);
            item.readExtra(stream, version);
        }

    }

    /**
     * Repeats the range low..high Defaults.defaultCount times, adding a separator after each pass unless
     * SharedState is enabled. For example, range 5..3 with 2 passes gives 3,4,5,sep,3,4,5,sep with
     * indices 3,4,5,-1,3,4,5,-1. With either end unset, the override stays as it was.
     */
    public void selectRange() {
        // Markers are enabled even when the range is incomplete.
        LoopMarker.showMarkers = true;
        if(this.rangeStart != -1 && this.rangeEnd != -1) {
            int low = Math.min(this.rangeStart, this.rangeEnd);
            int high = Math.max(this.rangeStart, this.rangeEnd);
            Vector<Integer> order = new Vector<Integer>();
            Vector<Integer> indices = new Vector<Integer>();

            // With Defaults.defaultCount at zero or below, the override becomes empty rather than
            // staying as it was.
            for(int passes = Defaults.defaultCount; passes > 0; --passes) {
                for(int index = low; index <= high; ++index) {
                    order.addElement(this.baseOrder.elementAt(index));
                    indices.addElement(Integer.valueOf(index));
                }

                if(!SharedState.enabled) {
                    order.addElement(Integer.valueOf(this.items.size() - 1));
                    indices.addElement(Integer.valueOf(-1));
                }
            }

            this.orderOverride = order;
            this.orderIndices = indices;
        }

    }

    public void relayout(Canvas2 canvas) {
        this.buildCells(canvas.getViewWidth());
    }

    /**
     * True when the override entry is the separator; an override has to be in force.
     */
    public boolean isLast(int index) {
        return this.orderOverride.elementAt(index).intValue() == this.items.size() - 1;
    }

    public int getEnd() {
        return this.rangeEnd;
    }

    /**
     * Each pass of a selectRange order with separators is rangeSpan entries long, so this is true
     * at the first entry of each pass.
     */
    public boolean isRowStart(int index) {
        return index % this.rangeSpan() == 0;
    }

    public int getStart() {
        return this.rangeStart;
    }

    /**
     * An out-of-range end is ignored, yet the range order is still rebuilt from the current ends.
     */
    public void setEnd(int end) {
        int size = this.baseOrder.size();
        if(end >= 0 && end < size) {
            this.rangeEnd = end;
        }

        this.selectRange();
    }

    public PageCache last() {
        Vector<Integer> order = this.activeOrder();
        PageCache item = this.items.elementAt(order.elementAt(order.size() - 1).intValue());
        return item;
    }

    public void setStart(int start) {
        int size = this.baseOrder.size();
        if(start >= 0 && start < size) {
            this.rangeStart = start;
        }

        this.selectRange();
    }

    public Vector<PageCache> getItems() {
        return this.items;
    }

    public void setStartX(int startX) {
        this.startX = startX;
    }

    /**
     * Integer mean of total lengths over the active order, 0 when empty; lengths 100 and 151 give
     * 125.
     */
    public int averageSize() {
        Vector<Integer> order = this.activeOrder();
        int total = 0;
        if(order != null && this.items != null && order.size() > 0) {
            for(Integer itemIndex : order) {
                total += this.items.elementAt(itemIndex.intValue()).getTotalLength();
            }

            total /= order.size();
        }

        return total;
    }

    public void setRow(int row) {
        this.row = row;
    }

    /**
     * BaseScoreView.currentIndex indexes the cells here and the active order in currentItem, so it
     * has to be below their sizes.
     */
    public Cell currentCell() {
        return this.cells.elementAt(BaseScoreView.currentIndex);
    }

    public PageCache currentItem() {
        Vector<Integer> order = this.activeOrder();
        PageCache item = this.items.elementAt(order.elementAt(BaseScoreView.currentIndex).intValue());
        return item;
    }

    public Vector<Cell> getCells() {
        return this.cells;
    }

    public Vector<Integer> activeOrder() {
        Vector<Integer> order;
        if(this.orderOverride == null) {
            order = this.baseOrder;
        } else {
            order = this.orderOverride;
        }

        return order;
    }

    public Vector<Integer> getBaseOrder() {
        return this.baseOrder;
    }

    /**
     * One pass of selectRange plus its separator: 5..3 gives 5 - 3 + 2 = 4; with both ends unset
     * the result is 2.
     */
    public int rangeSpan() {
        return Math.max(this.rangeStart, this.rangeEnd) - Math.min(this.rangeStart, this.rangeEnd) + 2;
    }

    public Vector<Integer> getOrderIndices() {
        return this.orderIndices;
    }

    public int getCount() {
        return this.visibleCount;
    }

    public boolean hasOverride() {
        boolean result;
        if(this.orderOverride != null) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public boolean hasRange() {
        boolean result;
        if(this.rangeStart >= 0 && this.rangeEnd >= 0) {
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Items and both orders end up null, so the layout cannot be drawn or loaded again afterwards.
     */
    public void release() {
        // In modes other than 0, buildOrder makes this the first track's own vector, so clearing
        // it empties that track's order too.
        if(this.orderOverride != null) {
            this.orderOverride.clear();
            this.orderOverride = null;
        }

        if(this.baseOrder != null) {
            this.baseOrder.clear();
            this.baseOrder = null;
        }

        Iterator<PageCache> iterator = this.items.iterator();

        while(iterator.hasNext()) {
            iterator.next().release();
        }

        this.items.clear();
        this.items = null;
        if(this.cells != null) {
            this.cells.clear();
            this.cells = null;
        }

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op at run time, so the checked exception propagates as is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
