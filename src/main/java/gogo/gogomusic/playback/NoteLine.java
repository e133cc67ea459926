/*
 * Holds one track's ScoreLines and decides which are shown, where they sit and how they are drawn.
 * loadNotes reads an index list and the lines, then appends a copy used as a separator at
 * notes.size() - 1. getActiveIndices is the hub: a selection built by buildSelection or
 * updateSelectionRange replaces the loaded order. layoutLines turns the active list into barInfos,
 * where startX is the row and startY is the x position, and both renderers read them. Because the
 * renderers index barInfos by the active position, a layout must follow any change to the active
 * list before drawing.
 */
package gogo.gogomusic.playback;

import app.scale.net.FeatureFlags;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class NoteLine{

	/**
	 * Row number of the last row in the latest layout; it is zero-based, so a single row gives 0.
	 */
	private int lineCount = 0;
	/**
	 * Left x at which every row starts, in layout and in legacy drawing.
	 */
	private int baseTick;
	/**
	 * Scratch position that renderNotes refills for each line before drawing it.
	 */
	private TrackPosition tempInfo = new TrackPosition();
	private Vector<ScoreLine> notes = new Vector();
	/**
	 * When non-null, replaces noteIndices as the active list. Entries equal to notes.size() - 1
	 * point at the trailing separator copy.
	 */
	private Vector<Integer> selectedIndices = null;
	private Vector<Integer> noteIndices;
	private Vector<TrackPosition> barInfos;
	private int trackIndex;
	/**
	 * Runs parallel to selectedIndices and holds the slot each entry came from, or -1 for a
	 * separator.
	 */
	private Vector<Integer> selectionOrder = null;
	/**
	 * Bounds of the selection range as positions in noteIndices; -1 means unset.
	 */
	private int startSlot = -1;
	private int endSlot = -1;
	private boolean ready = false;
	/**
	 * After a mode 0 build, runs parallel to selectedIndices, and separators get 0.
	 */
	private Vector<Long> tickOffsets;


	/**
	 * Mode 0 goes slot by slot across all tracks and takes the first track whose ScoreLine has a
	 * tap at that slot. Consecutive tapped slots form one run, closed by a single separator. For
	 * example, taps at slots 2, 3 and 5 give order [2, 3, -1, 5, -1]. Other modes reuse segment
	 * 0's lists. An empty result falls back to all loaded indices, with ready left false.
	 */
	private void buildSelection(PlaybackController controller, int mode){
		Vector<Integer> selected = new Vector<Integer>();
		Vector<Integer> order = new Vector<Integer>();
		ScoreLine score = null;
		this.tickOffsets = new Vector<Long>();
		int total = this.getActiveIndices().size();
		int trackCount = PlaybackController.trackCount;
		SectionMarker.showLabel = false;
		double offset = 0;
		if (mode == 0){

			int k = -2;
			int index = 0;
			while (index < total){
				int i = 0;
				while (i < trackCount){

					NoteLine line = controller.getSegment(i);
					Vector<Integer> active = line.getActiveIndices();
					int elementIndex = active.elementAt(index);
					score = line.getNote(elementIndex);
					if (!score.hasTapNote(index)){
						i++;
						continue;
					}

					// When this slot directly follows the last one taken, the previous run's
					// closing separator is dropped from all three lists so the run continues.
					if (!(k != index - 1
							|| selected.size() <= 0)){

						selected.removeElementAt(selected.size() - 1);
						order.removeElementAt(order.size() - 1);
						Vector<Long> offsets = this.tickOffsets;
						offsets.removeElementAt(offsets.size() - 1);
					}
					selected.addElement(elementIndex);
					selected.addElement(this.notes.size() - 1);
					order.addElement(index);
					order.addElement(-1);
					this.tickOffsets.addElement((long)offset);
					this.tickOffsets.addElement(0L);
					k = index;
					break;
					
				}
				
				// Adds the slot's length, taken from the last ScoreLine examined, and divides on
				// longs before multiplying by the width. Duration 3, unit 4 and width 10 give 30,
				// but unit 8 gives 12/8 = 1, hence 10.
				offset+=
					(double)(score.getBeatDuration()
			                * 4L/ score.getBeatUnit())
					* score.getBeatWidth();
				index++;
				
			}
		}
		else{
			NoteLine line = controller.getSegment(0);
			// These are the same Vector objects as segment 0's, so later changes to either affect
			// both.
			selected = line.getActiveIndices();
			order = line.getSelectionOrder();
		}
		if (selected.size() > 0){
			this.selectedIndices = selected;
			this.selectionOrder = order;
			this.ready = true;
			return;
		}
		this.selectedIndices = new Vector<Integer>();
		this.selectionOrder = new Vector<Integer>();
		for (Integer index : this.noteIndices){
			this.selectedIndices.addElement(index);
		}
		for (int index = 0; index < this.noteIndices.size(); index++) {
			this.selectionOrder.addElement(index);
		}
		this.ready = false;
	}

	/**
	 * Draws the active lines of the cursor's row and one neighbouring row, using barInfos from the
	 * last layout. Nothing is drawn when the cursor lies past barInfos.
	 */
	private void renderNotes(Display display, int offset, Vector<Integer> indices){
		boolean flag;
		ScoreLine score;
		if (PlaybackView.cursor >= this.barInfos.size()){
			return;
		}
		int size = indices.size();
		TrackPosition current = this.barInfos.elementAt(PlaybackView.cursor);
		// flag selects the neighbour row. It is set when the cursor line starts a new row and is
		// not a long note, or when the cursor is on the last row. When set, the previous row is
		// drawn instead of the next one.
		int prevIndex = PlaybackView.cursor - 1;
		if (prevIndex >= 0){
			TrackPosition prev = this.barInfos.elementAt(prevIndex);
			TrackPosition curr = this.barInfos.elementAt(PlaybackView.cursor);
			flag = prev.startX != curr.startX;
			if (flag){
				int index = indices.elementAt(PlaybackView.cursor).intValue();
				score = this.notes.elementAt(index);
				flag = !score.isLongNote(curr);
			}
			if (curr.startX == this.lineCount){
				flag = true;
			}
		}
		else{
			flag = false;
		}
		for (int i = 0; i < size; i++){
			score = this.notes.elementAt(indices.elementAt(i).intValue());
			TrackPosition info = this.barInfos.elementAt(i);
			score.setYOffset(this.trackIndex);
			score.setXOffset(info.startY);
			// tempInfo copies the row's fields with endX zeroed, and startX is then overwritten
			// with the draw slot, 0 or 1.
			this.tempInfo.startY = info.startY;
			this.tempInfo.endX = 0;
			this.tempInfo.endY = info.endY;
			this.tempInfo.hitCount = info.hitCount;
			this.tempInfo.lane = info.lane;
			this.tempInfo.sample = info.sample;
			TrackPosition temp;
			// only the current line and its neighbour are drawn; even and odd lines swap slots
			if (current.startX % 2 == 0){

				if (info.startX != current.startX){

					if (info.startX!=current.startX+1||flag){
						if (flag){
							if (info.startX == current.startX - 1){
							}
							else{
								continue;
							}
						}
						else{
							continue;
						}
					}
					temp = this.tempInfo;
					temp.startX = 1;
				}
				else{

					this.tempInfo.startX = 0;
				}
			}
			else{

				if (info.startX == current.startX){

					this.tempInfo.startX = 1;
				}
				else{

					if (info.startX!=current.startX+1||flag){
						if (flag){
							if (info.startX == current.startX - 1){
							}
							else{
								continue;
							}
						}
						else{
							continue;
						}
					}

					this.tempInfo.startX = 0;
				}
			}
			// With three options, lines are drawn only in alt mode, yet beat marks for the cursor
			// line are drawn either way.
			if (AppConfig.optionCount == 3){
				if (PlaybackView.altMode){

					temp = this.tempInfo;
					TrackPosition next;
					if (i < size - 1){
						next = this.barInfos.elementAt(i + 1);
					}
					else{
						next = null;
					}
					score.drawLine(true, display, offset, temp, i, next, info.startX);
				}
			}
			else{
				temp = this.tempInfo;
				TrackPosition next;
				if (i < size - 1){
					next = this.barInfos.elementAt(i + 1);
				}
				else{
					next = null;
				}
				score.drawLine(true, display, offset, temp, i, next, info.startX);
			}
			if (i == PlaybackView.cursor){
				
				score.drawBeatMarks(display, offset, this.tempInfo);
				
			}
		}
	}

	/**
	 * Draws all active lines in one pass, with x running from baseTick by each line's total width,
	 * and zero spacing restarts x at baseTick. Lines whose note sprite has no owner still advance
	 * x but are not drawn. For example, widths 100 and 80 from baseTick 10 place the lines at 10
	 * and 110.
	 */
	private void renderNotesLegacy(Display display,int offset,Vector<Integer> indices){
		int size;
		int _left;

		_left = this.baseTick;
		size = indices.size();
		int i = 0;
		while (i < size){

			int index = indices.elementAt(i).intValue();
			ScoreLine score = this.notes.elementAt(index);
			score.setYOffset(this.trackIndex);
			score.setXOffset(_left);
			if (score.getSpacing()==0){

				score.setXOffset(_left = this.baseTick);
			}
			_left += score.getTotalWidth();
			if (score.getNoteSprite().owner==null){

				i++;
			}
			else{

				TrackPosition info = this.barInfos.elementAt(i);
				score.drawLine(false, display, offset, info, i,i<this.barInfos.size() - 1?this.barInfos.elementAt(i + 1):null, info.startX);
				if (i == PlaybackView.cursor){

					score.drawBeatMarks(display, offset, info);
				}
				if (this.selectedIndices==null){
					if (this.startSlot==i){

						score.drawTitle(display, info);
					}
				}
				i++;
			}
		}
	}

	private void layoutLines(int viewWidth){
		int baseX = this.baseTick;
		if (this.barInfos==null){

			this.barInfos = new Vector<TrackPosition>();
		}
		this.lineCount = 0;
		Vector<Integer> indices = this.getActiveIndices();
		this.barInfos.clear();
		int size = indices.size();
		TrackPosition info;
		int offset = 0;
		int rowTop = 0;
		int i = 0;
		while (i < size){

			info = new TrackPosition();
			this.barInfos.addElement(info);
			int index2 = indices.elementAt(i).intValue();
			ScoreLine score = this.notes.elementAt(index2);
			// A layout that begins at slot 0 with an owned bar sprite gets leadOffset extra room
			// before the first break, unless compact.
			if (baseX==this.baseTick&&index2==0&&score.getBarSprite().owner != null&&!PlaybackView.compact){

				offset = PlaybackView.leadOffset;
			}
			info.endX = this.trackIndex;
			info.startY = baseX;
			if (rowTop==0){
				rowTop = this.notes.elementAt(0).labelOffset;
			}
			info.endY = rowTop;
			baseX += score.getTotalWidth();
			// A loaded line after the first forces a new row. On views wider than 1900 this is
			// waived when it follows the previous slot and still fits.
			boolean forceBreak = score.isLoaded()&&i>0;
			// wide views allow a little extra room per line
			int limit = viewWidth>1900?viewWidth+50:viewWidth;
			if (forceBreak&&viewWidth>1900&&baseX<limit+offset&&i>0&&indices.elementAt(i-1).intValue()==index2-1){
				forceBreak = false;
			}
			if (baseX>limit+offset||forceBreak){

				// The next row keeps extra room only if this line is slot 0 with an owned bar
				// sprite.
				offset = index2 == 0&&score.getBarSprite().owner!=null&&!PlaybackView.compact?PlaybackView.leadOffset:0;
				baseX = this.baseTick;
				info.startY = baseX;
				baseX+=score.getTotalWidth();
				this.lineCount++;
			}
			info.startX = this.lineCount;
			i++;
		}
		if (!PlaybackView.compact){

			this.updateMarks();
			this.assignTiming();
		}
	}

	/**
	 * Sets scrollOffset to 1 or 2 from each row's sample, depending on whether the low 24 bits of
	 * compute(13, 16) are zero. It stops at the first line that already has a positive value, and
	 * lines whose sample has no owner stay unchanged. It relies on updateMarks having filled the
	 * samples.
	 */
	private void assignTiming(){

		Vector<Integer> indices = this.getActiveIndices();
		int size = indices.size();
		for (int i=0; i<size; i++){

			int index = indices.elementAt(i).intValue();
			ScoreLine score = this.notes.elementAt(index);
			if (score.scrollOffset>0){
				return;
			}
			AudioStream sample = this.barInfos.elementAt(i).sample;
			if (sample.owner!=null){
				score.scrollOffset=(sample.compute(13, 16)&0xFFFFFF)==0?1:2;
			}
		}
	}

	private void updateMarks(){

		AudioStream name = null;
		int label = -1;
		Vector<Integer> indices = this.getActiveIndices();
		int size = indices.size();
		int index = indices.elementAt(0).intValue();
		while (index>=0){

			ScoreLine score = this.notes.elementAt(index);
			name = score.getBarSprite();
			label = score.labelOffset;
			if (name.owner!=null){
				break;
			}
			index--;
		}
		int i=0;
		int firstIndex = -1;
		while (i < size) {

			int lineY = indices.elementAt(i).intValue();
			ScoreLine score = this.notes.elementAt(lineY);
			TrackPosition info = this.barInfos.elementAt(i);
			AudioStream current = score.getBarSprite();
			if (current.owner != null) {

				name = current;
				label = score.labelOffset;
				// When slot 0 with a bar sprite sits at x = leadOffset, its whole row shifts left
				// by leadOffset, and then right by 100 when showLog is set.
				if (info.startY == PlaybackView.leadOffset && lineY == 0) {

					firstIndex = info.startX;
				}
			}
			if (info.startX == firstIndex) {

				info.startY -= PlaybackView.leadOffset;
				if (AppConfig.showLog) {

					info.startY += 100;
				}
			}
			info.sample = name;
			score.labelOffset = label;
			i++;
		}
	}

	/**
	 * Draws notes for the active lines, advancing x by each note sprite's channel count rather
	 * than the layout width. The playhead marks the start slot only when marks are shown and no
	 * selection list exists.
	 */
	public void renderSelection(Display display){
		int _left;

		_left = this.baseTick;
		Vector<Integer> indices = this.getActiveIndices();
		int i = 0;
		while (i < indices.size()){

			int index = indices.elementAt(i).intValue();
			ScoreLine score = this.notes.elementAt(index);
			score.setXOffset(_left);
			score.setYOffset(this.trackIndex);
			_left+=score.getNoteSprite().getChannels();
			if (score.getNoteSprite().owner==null){

				i++;
			}
			else{

				score.drawNotes(display, i);
				if (!PlaybackView.hideMarks){

					if (this.selectedIndices==null){
						if (this.startSlot==i){

							score.drawPlayhead(display);
						}
					}
				}
				i++;
			}
		}
	}

	/**
	 * With rebuild, rebuilds the selection and, in work mode 1, resets trackIndex to 0 and lays
	 * out for the content width. Groups on every line, the separator copy included, are cleared in
	 * either case.
	 */
	public void updateNotes(PlaybackController controller,boolean rebuild,int mode){
		if (rebuild){

			this.buildSelection(controller, mode);
			if (controller.getWorkModeValue() == 1){

				this.trackIndex = 0;
				this.layoutLines(controller.getView().getContentWidth());
			}
		}
		Iterator<ScoreLine> it = this.notes.iterator();
		while (it.hasNext()){

			ScoreLine line = it.next();
			line.clearGroups();
		}
	}

	/**
	 * rebuild chooses the row-paired renderNotes over the single-pass legacy renderer.
	 */
	public void renderAt(Display display,int offset,boolean rebuild){
		Vector<Integer> indices = this.getActiveIndices();
		if (rebuild){
			this.renderNotes(display, offset, indices);
		}
		else{
			this.renderNotesLegacy(display, offset, indices);
		}
	}

	public ScoreLine getNote(int index){
		return (ScoreLine)this.notes.elementAt(index);
	}

	public void resetSelection(){
		this.startSlot = this.endSlot = -1;
		this.selectedIndices=null;
		this.selectionOrder=null;
	}

	/**
	 * Reads a count and that many ints into noteIndices, then a count and that many ScoreLines,
	 * each padded by the first line's labelOffset. At least one line is required, since notes[0]
	 * is read afterwards. Lines are appended without clearing, so notes should start empty. An
	 * IOException escapes unchecked.
	 */
	public void loadNotes(DataInputStream stream,int version){

		try {

			int size = stream.readInt();
			this.noteIndices = new Vector<Integer>();
			int k = 0;
	        while (k < size){

				this.noteIndices.addElement(stream.readInt());
				k++;
			}
			int lineTotal = stream.readInt();
			long startTime = System.currentTimeMillis();
			int padding = 0;
			k = 0;
	        while (k < lineTotal){

				ScoreLine line = new ScoreLine();
				line.load(stream, version);
				if (k==0){

					padding = line.getLabelOffset();
				}
				line.setPadding(padding);
				this.notes.addElement(line);
				k++;
			}
			long elapsed = System.currentTimeMillis() - startTime;
			System.out.println("tt load "+elapsed);
			ScoreLine first = this.notes.elementAt(0);
			ScoreLine second = null;
			if (this.notes.size()>1){
				second = this.notes.elementAt(1);
			}

			// Copies the second line, or the only one, keeping the first line's labelOffset;
			// selections use this copy as the separator.
			ScoreLine clone = ScoreLine.copy(second==null?first:second);
			clone.labelOffset = first.labelOffset;
			this.notes.addElement(clone);
		} catch (IOException e) {

			throw rethrow(e);
		}
	}

	/**
	 * Saves every line, the copy included. readNotes and readMargins skip the copy, while
	 * readGroups reads it too.
	 */
	public void writeNotes(DataOutputStream stream){

		int k=0;
		while (k < this.notes.size()) {

			ScoreLine line = this.notes.elementAt(k);
			line.save(stream);
			k++;
		}
	}

	public void readNotes(DataInputStream stream){

		Iterator<ScoreLine> it = this.notes.iterator();
		int count = 0;
		while (it.hasNext()){

			ScoreLine line = it.next();
			// Stops before the last line, which is the separator copy.
			if (count>=this.notes.size()-1){
				return;
			}
			line.readFlag(stream);
			count++;
		}
	}

	public int getLineCount(){
		return this.lineCount;
	}

	/**
	 * Needs both ends set, and otherwise only sets the label flag. It repeats the inclusive slot
	 * range Defaults.defaultCount times, each followed by a separator unless FeatureFlags.enabled.
	 * For example, start 5, end 3 and count 2 give order [3, 4, 5, -1, 3, 4, 5, -1]. A count of
	 * zero leaves an empty, non-null list.
	 */
	public void updateSelectionRange(){

		SectionMarker.showLabel = true;
		int min = this.startSlot;
		if (min==-1){
			return;
		}
		min = this.endSlot;
		if (min==-1){
			return;
		}
		min = Math.min(this.startSlot, this.endSlot);
		int max = Math.max(this.startSlot, this.endSlot);
		Vector<Integer> indices = new Vector();
		Vector<Integer> order = new Vector();
		for (int i = Defaults.defaultCount;i>0;i--){
			for (int j = min;j<=max;j++){

				indices.addElement(this.noteIndices.elementAt(j));
				order.addElement(j);
			}
			if (!FeatureFlags.enabled){

				indices.addElement(this.notes.size() - 1);
				order.addElement(-1);
			}
		}
		this.selectedIndices = indices;
		this.selectionOrder = order;
	}

	public Vector<Integer> getActiveIndices(){
		return this.selectedIndices==null?this.noteIndices:this.selectedIndices;
	}

	/**
	 * An out-of-range slot is ignored, but the selection is rebuilt anyway; setEndSlot works the
	 * same way.
	 */
	public void setStartSlot(int slot){

		int n = this.noteIndices.size();
		if (slot>=0){
			if (slot<n){
				this.startSlot = slot;
			}
		}
		this.updateSelectionRange();
	}

	/**
	 * PlaybackView.cursor must be a valid position in barInfos.
	 */
	public TrackPosition getCurrentInfo(){
		return barInfos.elementAt(PlaybackView.cursor);
	}

	public void setTrackIndex(int index){
		this.trackIndex = index;
	}

	public void setTick(int tick){
		this.baseTick = tick;
	}

	/**
	 * Returns the truncated integer mean of the active lines' widths, so widths 100 and 101 give
	 * 100. It returns 0 when there are none.
	 */
	public int averageWidth(){

		int total = 0;
		Vector<Integer> actives = this.getActiveIndices();
		if (actives==null){

		}
		else{

			if (this.notes==null){

			}
			else if (actives.size()<=0){

			}
			else{

				Iterator<Integer> it = actives.iterator();
				while (it.hasNext()){

					Integer index = (Integer)it.next();
					ScoreLine score = this.notes.elementAt(index.intValue());
					total+=score.getTotalWidth();
				}
				total/=actives.size();
			}
		}
		return total;
	}

	public void setEndSlot(int slot){

		int noteCount = this.noteIndices.size();
		if (slot>=0){
			if (slot<noteCount){
				this.endSlot = slot;
			}
		}
		this.updateSelectionRange();
	}

	/**
	 * cursor indexes the active list, not notes directly.
	 */
	public ScoreLine getCurrentNote(){
		Vector<Integer> indices = this.getActiveIndices();
		return this.notes.elementAt(indices.elementAt(PlaybackView.cursor).intValue());
	}

	public void renderUnderlay(Display display){

		int _left = this.baseTick;
		Vector<Integer> indices = this.getActiveIndices();
		int i=0;
		while (i < indices.size()) {

			int index = indices.elementAt(i).intValue();
			ScoreLine score = this.notes.elementAt(index);
			score.setXOffset(_left);
			score.setYOffset(this.trackIndex);
			_left += score.getNoteSprite().getChannels();
			if (score.getNoteSprite().owner == null){
				i++;
			}
			else{

				score.drawNotesTrack(display, i);
				i++;
			}
		}
	}

	public Vector<TrackPosition> getBarInfos(){
		return this.barInfos;
	}

	public void layoutForView(Display display){
		this.layoutLines(display.getViewWidth());
	}

	/**
	 * Returns 0 past the end. The list exists only after buildSelection has run.
	 */
	public long getTickOffset(int index){
		if (index<this.tickOffsets.size()){
			return tickOffsets.elementAt(index).longValue();
		}
		else{
			return 0;
		}
	}

	public void stopReady(){
		this.ready = false;
	}

	public boolean hasSelection(){
		return this.selectedIndices!=null;
	}

	public boolean isReady(){
		return this.ready;
	}

	/**
	 * With range 3 to 5, lineSpan is 4 (three slots plus a separator), so positions 0 and 4 start
	 * a repeat.
	 */
	public boolean isLineStart(int i){
		return i%this.lineSpan()==0;
	}

	/**
	 * True when entry i is the separator. It reads selectedIndices directly, so a selection must
	 * exist.
	 */
	public boolean isLastNote(int i){
		return ((Integer)selectedIndices.elementAt(i)).intValue()==this.notes.size()-1;
	}

	public boolean hasSelectionRange(){
		return this.startSlot>=0&&this.endSlot>=0;
	}

	public int lineSpan(){
		int min = Math.min(this.startSlot, this.endSlot);
		int max = Math.max(this.startSlot, this.endSlot);
		return max-min+2;
	}

	public Vector<Integer> getSelectionOrder(){
		return this.selectionOrder;
	}

	public void readGroups(DataInputStream  stream){

		int i=0;
		while (i < this.notes.size()) {

			ScoreLine line = this.notes.elementAt(i);
			line.readGroups(stream);
			i++;
		}
	}

	public int getStartSlot(){
		return this.startSlot;
	}

	public int getEndSlot(){
		return this.endSlot;
	}

	public ScoreLine getLastNote(){
		Vector<Integer> indices = this.getActiveIndices();
		return this.notes.elementAt(indices.elementAt(indices.size()-1).intValue());
	}

	public Vector<ScoreLine> getNotes(){
		return this.notes;
	}

	public Vector<Integer> getNoteIndices(){
		return this.noteIndices;
	}

	public void readMargins(DataInputStream stream,int version){

		int limit = this.notes.size()-1;
		for (int i=0;i<limit; i++){

			ScoreLine line = this.notes.elementAt(i);
			line.readMargins(stream, version);
		}
	}

	/**
	 * Clears and nulls the lists and releases every line; afterwards notes is null and the object
	 * cannot be used.
	 */
	public void release(){

		Vector<Integer> active = this.selectedIndices;
		if (active!=null){

			active.clear();
			this.selectedIndices=null;
		}
		active = this.noteIndices;
		if (active!=null){

			active.clear();
			this.noteIndices=null;
		}
		Iterator<ScoreLine> lineIt = this.notes.iterator();
		while (lineIt.hasNext()){

			ScoreLine line = lineIt.next();
			line.release();
		}
		this.notes.clear();
		this.notes=null;
		Vector<TrackPosition> info = this.barInfos;
		if (info!=null){

			info.clear();
			this.barInfos=null;
		}
	}

	// passes a checked exception on without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Never returns normally. The RuntimeException return type lets callers write throw
		// rethrow(e) so that the compiler sees the path end.
		throw (T) thrown;
	}
	
	
}
