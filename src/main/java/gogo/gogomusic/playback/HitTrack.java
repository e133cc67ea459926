/*
 * Extends the scrolling player to pick out notes of the first line that sit near the playhead and
 * draw them as blocks on a grid of image lanes. Two lists are rebuilt: visibleHits takes a wider
 * time window and activeHits a narrower one. collectHitsAt fills them from beat callbacks and from
 * checker resyncs. updateHits refills them from horizontal position on each unpaused draw.
 * drawHits renders them under the instance lock that collectHitsAt also holds. While a check is
 * pending, update skips normal playback and polls the checker every tenth frame. The image fields
 * are static, so every instance shares them.
 */
package gogo.gogomusic.playback;

import java.util.Vector;

public class HitTrack extends PlayerTrack {

	public static Object[] noteImages;

	public static Object[] hitImages;

	public static double tuningReference;

	public static Object backgroundImage;

	public static Object overlayImage;

	public static Object[] laneImages;

	/**
	 * Vertical offset of each row's lane image, indexed by a hit's row, so rows run 0 to 3.
	 */
	private static final int[] laneOffsets = new int[] { 117, 160, 201, 240 };

	/**
	 * Indexed [row][column] to give an {x, y} cell: four rows of eight columns, x falling from 620
	 * to 230, and one y per row.
	 */
	private static final int[][][] laneCoords = new int[][][] { new int[][] { new int[] 
	{620, 108 }, new int[] { 565, 108 }, new int[] { 507, 108 }, new int[] { 450, 108 }, new int[] { 395, 108 }, new int[] { 340, 108 }, new int[] { 285, 108 }, new int[] { 230, 108 } }, new int[][] { new int[] { 
	620, 145 }, new int[] { 565, 145}, new int[] { 507, 145 }, new int[] { 450, 145 }, new int[] { 395, 145 }, new int[] { 340, 145 }, new int[] { 285, 145 }, new int[] { 230, 145 } }, new int[][] { new int[] { 
	620, 186 }, new int[] { 565, 186}, new int[] { 507, 186 }, new int[] { 450, 186 }, new int[] { 395, 186 }, new int[] { 340, 186 }, new int[] { 285, 186 }, new int[] { 230, 186 } }, new int[][] { new int[] { 
	620, 225 }, new int[] { 565, 225}, new int[] { 507, 225 }, new int[] { 450, 225 }, new int[] { 395, 225 }, new int[] { 340, 225 }, new int[] { 285, 225 }, new int[] { 230, 225 } } };

	/**
	 * Lane picked by updateHits; -1 means none.
	 */
	private int currentLane;

	private Vector<KeyBlock> visibleHits;

	private Vector<KeyBlock> activeHits;

	{
		currentLane = -1;
		visibleHits = new Vector<KeyBlock>();
		activeHits = new Vector<KeyBlock>();
	}

	/**
	 * On the first call after a countdown it ends the countdown, notifies the checker, puts the
	 * track on the play line and rebuilds layout and hits. Whenever the checker poll succeeds it
	 * restarts and lays out again, then blocks the calling thread for 500 ms.
	 */
	private void checkerUpdate() {
		if (countdown > 0) {
			session.notifyChecker();
			countdown = -1;
			trackX = playLineX;
			resetLines();
			layoutTrack();
			syncHits();
			refreshView();
		}
		if (session.checker.poll(session)) {
			restart();
			resetLines();
			layoutTrack();
			syncHits();
			refreshView();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resyncs the hit lists to the end time of the current measure's nearest note, using the score
	 * index found at currentIndex.
	 */
	private void syncHits() {
		NoteLine line = lines.elementAt(0);
		ScoreLine scoreLine = line.getCurrentNote();
		int index = line.getActiveIndices().elementAt(currentIndex);
		NoteEvent nearest = scoreLine.findNearestNote();
		collectHitsAt(nearest.getEndTime(), index);
	}

	/**
	 * baseX is the view start plus the widths of all earlier measures. Each event's pixel start is
	 * baseX - 640 + startTime * unitWidth / ratio + 10. A block counts when its span straddles x =
	 * 0. Example: beat unit 4 and beat width 4 give a ratio of 64, so with unitWidth 128 a
	 * startTime of 32 adds 64 px.
	 */
	private void updateHits(int lane) {
		int totalWidth = 0;
		NoteLine noteline = lines.elementAt(0);
		Vector<Integer> indices = noteline.getActiveIndices();
		if (currentIndex < indices.size()) {
			float baseX = session.getView().getStartX();
			for (int k = 0; k < currentIndex; k++)
				baseX += noteline.getNote(indices.elementAt(k)).getTotalWidth();
			ScoreLine note = noteline.getNote(indices.elementAt(currentIndex));

			Vector<NoteEvent> tokens = note.getNotes();
			int unitWidth = note.getNoteSprite().getChannels();
			int ratio = (int)(64 / note.getBeatUnit() * note.getBeatWidth());

			if (tokens != null) {
				if (tokens.size() > 0) {
					visibleHits.clear();
					activeHits.clear();
					for (NoteEvent token : tokens) {
						KeyBlock block = (KeyBlock) token;

						int offsetPx = ((int) baseX - 640) + token.startTime * unitWidth / ratio
								+ 10;
						int token_width = token.pitch * unitWidth / ratio;

						if (offsetPx < 0 && offsetPx + token_width > 0) {
							// A semitone distance of 45 or more is treated as no lane, and the
							// result is stored on the block as its highlight.
							currentLane = semitoneDistance(block.channel);
							if (currentLane >= 45) {
								currentLane = -1;
							}
							block.highlightIndex = currentLane;
							visibleHits.addElement(block);
							activeHits.addElement(block);
						}
					}
				}
			}
		}
	}

	private void drawHits(int trackIndex) {
		// Shares the instance lock with collectHitsAt, so the lists are not cleared while they are
		// being drawn.
		synchronized (this) {
			if (backgroundImage != null) {
				canvas.drawIcon(backgroundImage, 0, trackIndex);

				canvas.setColor(10526880);

				// Seven dashed separators, one for each column from 1 up, 12 px right of the row-0
				// cell; each is 40 dashes of 5 px laid every 10 px.
				for (int lane = 1; lane < laneCoords[0].length; lane++) {
					for (int bar = 0; bar < 40; bar++) {
						canvas.drawRect(laneCoords[0][lane][0] + 12, trackIndex + (bar * 10),
								laneCoords[0][lane][0] + 12, trackIndex + (bar * 10) + 5);
					}
				}
				
				for (KeyBlock hit : visibleHits) {
					// Only active hits get the lane image, plus the overlay when paused; every
					// visible hit gets its note image at its grid cell.
					if (activeHits.contains(hit)) {
						canvas.drawIcon(laneImages[hit.row], 0 - 5, laneOffsets[hit.row] + trackIndex);
						if (paused)
							canvas.drawIcon(overlayImage, 585 + 50, laneOffsets[hit.row] + trackIndex - 46);

					}

					canvas.drawIcon(noteImages[hit.kind], laneCoords[hit.row][hit.column][0], laneCoords[hit.row][hit.column][1]
							+ trackIndex);
				}
			}
		}
	}

	@Override
	void onBeatChange(float round, int noteIndex) {
		collectHitsAt(round, noteIndex);
		super.onBeatChange(round, noteIndex);
	}

	/**
	 * A note is visible from two beats before its end time up to end + pitch, and active from end
	 * time up to end + pitch - 2. Example: end 10 and pitch 6 give visible 8 to 16 and active 10
	 * to 14. Events with a negative channel are skipped.
	 */
	protected void collectHitsAt(float beatPosition, int patternIndex) {
		synchronized (this) {
			ScoreLine note = lines.elementAt(0).getNote(patternIndex);
			Vector<NoteEvent> noteEvents = note.getNotes();
			visibleHits.clear();
			activeHits.clear();
			for (NoteEvent event : noteEvents) {
				KeyBlock block = (KeyBlock) event;
				int channel = event.channel;

				if (channel >= 0 && beatPosition >= event.getEndTime() - 2
						&& beatPosition < event.getEndTime() + event.pitch) {
					visibleHits.addElement(block);
				}
				if (channel >= 0 && beatPosition >= event.getEndTime()
						&& beatPosition < event.getEndTime() + event.pitch - 2) {
					activeHits.addElement(block);
				}
			}
		}
	}

	/**
	 * Absolute number of steps between the table frequency at this index and the static
	 * tuningReference.
	 */
	public int semitoneDistance(int channelImageIndex) {
		return Math.abs(FrequencyTable.findSteps(BaseChecker.frequencies[channelImageIndex], tuningReference));
	}

	@Override
	public void draw() {
		// Sets the tick divisor on every frame before the base draw. It then paints the lower half
		// dark grey and renders the first line at half height, which becomes the vertical base for
		// the hits.
		tickDivisor = 10;
		super.draw();
		canvas.setColor(0x404040);
		int yOffset = canvas.getViewHeight() >> 1;
		canvas.fillRect(0, yOffset, canvas.getViewWidth(), yOffset);
		NoteLine line = lines.elementAt(0);
		line.setTick((int) (trackX + 0));
		line.setTrackIndex(yOffset);
		line.renderUnderlay(canvas);
		if (!paused) {
			updateHits(yOffset);
		}
		drawHits(yOffset);
	}

	@Override
	public void stop() {
		visibleHits.clear();
		activeHits.clear();
		super.stop();
	}

	@Override
	public void update() {
		// While a check is pending, normal playback updates are skipped entirely.
		if (waitingForCheck && session.checker != null) {
			// only poll the checker every tenth frame
			if (++frameCounter >= 10) {
				frameCounter = 0;
				checkerUpdate();
			}
			return;
		}

		super.update();
	}

	@Override
	public void dispose() {
		// The two hit lists become null, so draw and collectHitsAt must not run on this instance
		// afterwards; the cleared images are static and gone for all instances.
		super.dispose();
		backgroundImage = null;
		overlayImage = null;
		noteImages = null;
		visibleHits = null;
		activeHits = null;
	}

}
