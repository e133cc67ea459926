/*
 * Scrolls a score past a fixed play line: trackX is the score's horizontal position, and each
 * update moves it left by tickScale. update drives playback. It loads the current measure into the
 * engine and counts ticks into beats and beats into measures. At each measure end it advances
 * currentIndex and snaps trackX to playLineX minus noteSpan. Before the music starts, trackX sits
 * right of the play line, and the beats spent there count down the countdown. While a check is
 * pending, update polls the checker instead. Line segments are packed into single ints by
 * encodeSegment and decodeX.
 */
package gogo.gogomusic.playback;

import java.util.Vector;

public class PlayerTrack extends PlaybackView {

	/**
	 * Flipped on every beat and subdivision; it selects the play line colour.
	 */
	protected boolean beatToggle;

	/**
	 * Pixels moved per tick: 1 during the lead-in, otherwise the measure width divided by the
	 * ticks in that measure.
	 */
	private float tickScale;

	/**
	 * Cumulative width of the measures up to and including the current one.
	 */
	private int noteSpan;

	public PlayerTrack() {
		primaryTracker = new NoteTracker();
		secondaryTracker = new NoteTracker();
		primaryTracker.update();
		secondaryTracker.update();
	}

	/**
	 * Same sequence as the countdown and checker handling above: the countdown is ended once, and
	 * a successful poll rewinds and restarts with a fresh layout.
	 */
	private void tickUpdate() {
		if (countdown > 0) {
			countdown = -1;
			session.notifyChecker();
			trackX = playLineX;
			resetLines();
			resetTrackers();
			layoutTrack();
			refreshView();
		}
		if (session.checker.poll(session)) {
			rewind();
			restart();
			resetLines();
			resetTrackers();
			layoutTrack();
			refreshView();
		}
	}

	/**
	 * Walks back from the measure before the current one and sums widths until they exceed the gap
	 * from the margin to the play line; that measure becomes firstVisible, which is left unchanged
	 * if the gap is never exceeded.
	 */
	private void computeVisibleEnd() {
		int width = 0;
		NoteLine line = lines.elementAt(0);
		for (int i = currentIndex - 1; i >= 0; i--) {
			ScoreLine scoreline = line.getNote(line.getActiveIndices().elementAt(i).intValue());
			width += scoreline.getTotalWidth();
			if (width > playLineX - leftMargin) {
				firstVisible = i;
				break;
			}
		}
	}

	/**
	 * Sums the sprite channel counts, used as widths, of the measures before currentIndex.
	 */
	private int measureWidth(NoteLine line) {
		int size = 0;
		Vector<Integer> indices = line.getActiveIndices();
		for (int i = 0; i < currentIndex; i++) {
			ScoreLine scoreline = line.getNote(indices.elementAt(i).intValue());
			size += scoreline.getNoteSprite().getChannels();
		}
		return size;
	}

	/**
	 * For each track whose note at newSlot has image bytes, replaces that track's label sprite and
	 * offset in place.
	 */
	private void swapSlot(int newSlot) {
		for (int k = 0; k < PlaySession.trackCount; k++) {
			NoteLine line = lines.elementAt(k);
			if (line.getNote(newSlot).getImageBytes() != null) {
				labelSprites.removeElementAt(k);
				labelSprites.insertElementAt(line.getNote(newSlot).getBarSprite(), k);
				labelOffsets.removeElementAt(k);
				labelOffsets.insertElementAt(Integer.valueOf(line.getNote(newSlot).getLabelOffset()), k);
			}
		}
	}

	// low 21 bits hold the magnitude, bit 21 the sign
	private int decodeX(int encoded) {
		int mag = encoded & 0x1FFFFF;
		if ((encoded & 0x200000) > 0) {
			mag = -mag;
		}
		int dx = (int) (mag + this.trackX);
		return dx;
	}

	@Override
	public void resetTrack() {
		int width = 0;
		NoteLine line = lines.elementAt(0);
		Vector<Integer> indices = line.getActiveIndices();
		seekTo(currentIndex);
		beatCount = 1;
		super.resetTrack();
		int totalWidth = 0;
		for (int i = 0; i <= currentIndex; i++) {
			totalWidth += line.getNote(indices.elementAt(i).intValue()).getTotalWidth();
		}
		noteSpan = totalWidth;
		for (int i = currentIndex - 1; i >= 0; i--) {
			ScoreLine scoreline = line.getNote(indices.elementAt(i).intValue());
			width += scoreline.getTotalWidth();
			if (width > playLineX - leftMargin) {
				firstVisible = i;
				break;
			}
		}
		primaryTracker.stop();
		secondaryTracker.stop();
	}

	@Override
	public void startPlayback() {
		NoteLine firstLine = lines.elementAt(0);
		ScoreLine firstNote = firstLine.getNote(firstLine.getActiveIndices().elementAt(0).intValue());
		float timeSignatureRatio = firstNote.getBeatDuration() * 4L / firstNote.getBeatUnit() / tickDivisor;
		System.out.println("beatTick : " + timeSignatureRatio);
		tickScale = 1.0F;
		noteSpan = 0;
		trackX = timeSignatureRatio * tickScale * 7.0F + playLineX;
		super.startPlayback();
		countdown = 6;
		if (replay != null) {
			replay.onReplay();
		}
		primaryTracker.stop();
		secondaryTracker.stop();
	}

	/**
	 * When the session is not active, shifts trackX so the chosen nearest note sits 10 px left of
	 * the play line. With two lines, mode 2 always takes the second line's note, and mode 0 takes
	 * it when its span is shorter. The second line is also used when the first has none. Example:
	 * unitWidth 256, ratio 64 and startTime 16 give a 64 px offset.
	 */
	protected void layoutTrack() {
		if (session.isActive()) {
			return;
		}
		NoteLine line = lines.elementAt(0);
		ScoreLine currentNote = line.getCurrentNote();
		int unitWidth = currentNote.getNoteSprite().getChannels();
		int baseRatio = 64 / currentNote.getBeatUnit() * currentNote.getBeatWidth();
		NoteEvent noteEvent = currentNote.findNearestNote();
		if (lines.size() > 1) {
			line = lines.elementAt(1);
			NoteEvent noteEvent2 = line.getCurrentNote().findNearestNote();
			if (noteEvent != null) {
				if (session.checker.mode == 2) {
					noteEvent = noteEvent2;
				} else if (noteEvent2 != null) {
					if (noteEvent.span > noteEvent2.span && session.checker.mode == 0) {
						noteEvent = noteEvent2;
					}
				}
			} else {
				noteEvent = noteEvent2;
			}
		}
		// With no nearest note, no offset is added.
		int unitWidth2 = noteEvent == null ? 0 : unitWidth * noteEvent.startTime / baseRatio;

		trackX = playLineX - measureWidth(line) - unitWidth2 - 10;

		computeVisibleEnd();
	}

	@Override
	protected void drawSegment(int seg, int next, int upperBound, int lowerBound) {
		int startX = decodeX(seg);
		int startY = seg >>> 22;

		int endX = decodeX(next);
		int endY = next >>> 22;

		if (startX < leftMargin && endX < leftMargin) {
			return;
		}
		if (startX > upperBound && endX > upperBound) {
			return;
		}
		canvas.drawRect(startX, startY, endX, endY);
	}

	// packs x (sign in bit 21) and y (from bit 22) into one int
	@Override
	public int encodeSegment(int x, int y) {
		if (x < 0) {
			x = -x | 0x200000;
		}
		if (y < 0) {
			y = 0;
		}
		int encoded = x | y << 22;
		return encoded;
	}

	@Override
	public void adjustSpeed() {
		super.adjustSpeed();
		scrollStep = speedLevel * 2;
		if (scrollStep >= 20) {
			scrollStep -= 2;
		}
	}

	@Override
	public void handleDrag(int dragDeltaX, int dragDeltaY) {
		super.handleDrag(dragDeltaX, dragDeltaY);
		if (isDragging()) {
			dragX = (int) (dragDeltaX - trackX);
			dragY = dragDeltaY;
			applyDrag(0, 0);
		}
	}

	@Override
	public void seekTo(int position) {
		int width = 0;
		NoteLine line = lines.elementAt(0);
		Vector<Integer> indices = line.getActiveIndices();
		if (position >= indices.size()) {
			position = indices.size() - 1;
		}
		if (position >= 0) {
			currentIndex = position;
			trackX = playLineX;
			for (int i = 0; i < position; i++) {
				ScoreLine scoreline = line.getNote(indices.elementAt(i).intValue());
				int total = scoreline.getTotalWidth();
				this.trackX -= total;
			}
			firstVisible = position;
			for (int i = position - 1; i >= 0; i--) {
				ScoreLine scoreline = line.getNote(indices.elementAt(i).intValue());
				width += scoreline.getTotalWidth();
				if (width > 0) {
					firstVisible = i;
					break;
				}
			}
			if (!paused) {
				canvas.clear();
			}
		}
	}

	@Override
	public void scrollBy(int dx, int dy) {
		int oldIndex;
		trackX += dx;
		if (trackX > playLineX) {
			trackX = playLineX;
		}
		NoteLine line = lines.elementAt(0);
		Vector<Integer> activeIndices = line.getActiveIndices();
		oldIndex = currentIndex;

		if (trackX > playLineX) {
			currentIndex = 0;
			firstVisible = 0;

		} else {
			int targetX = (int) trackX - playLineX;
			int targetXVis = (int) trackX - leftMargin;
			int accumWidth = 0;
			int firstVisibleIndex = -1;

			for (int idx = 0; idx < activeIndices.size(); idx++) {
				if (idx == activeIndices.size() - 1) {
					if (-targetX > accumWidth) {
						trackX = -(accumWidth - playLineX);
						targetX = (int) trackX - playLineX;
					}
				}
				accumWidth += line.getNote(activeIndices.elementAt(idx).intValue()).getNoteSprite().getChannels();

				if (accumWidth > -targetXVis) {
					if (firstVisibleIndex < 0) {
						firstVisibleIndex = idx;
						firstVisible = idx;
					}
				}
				if (accumWidth > -targetX) {
					currentIndex = idx;
					if (AppConfig.isOem) {
						int noteIndex = activeIndices.elementAt(currentIndex).intValue();
						ScoreLine snapped = line.getNote(noteIndex);
						int nudge = snapped.getTotalWidth() - (accumWidth + targetX);
						primaryTracker.checkNotes(snapped, nudge);
						if (PlaySession.trackCount > 1) {
							ScoreLine snappedOpp = lines.elementAt(1).getNote(noteIndex);
							secondaryTracker.checkNotes(snappedOpp, nudge);
						}
					}
					break;
				}
			}
		}
		canvas.clear();
		if (currentIndex != oldIndex) {
			// Measure-change callbacks fire only when the index really changed.
			onMeasureChanged(currentIndex);
		}
	}

	@Override
	public void draw() {
		if (lines == null) {
			return;
		}
		prepareDraw();
		if (PlaySession.trackCount == 1) {
			canvas.setColor(16777215);
			canvas.fillRect(leftMargin, 0, canvas.getViewWidth() - leftMargin, canvas.getViewHeight());
		}
		NoteLine leftTrack = lines.elementAt(0);
		if (PlaySession.trackCount == 1) {
			leftTrack.setTick((int) trackX);
			leftTrack.setTrackIndex(trackY + 30);
			leftTrack.renderSelection(canvas);
			canvas.setColor(16777215);
		} else {
			leftTrack.setTick((int) trackX);
			leftTrack.setTrackIndex(trackY);
			leftTrack.renderSelection(canvas);
			NoteLine rightTrack = lines.elementAt(1);
			rightTrack.setTick((int) trackX);
			rightTrack.setTrackIndex(trackY + trackHeight);
			rightTrack.renderSelection(canvas);
			canvas.setColor(16777215);
			if (trackX > leftMargin) {
				canvas.fillRect(leftMargin, 0, (int) (trackX - leftMargin), canvas.getViewHeight());
			}
			ScoreLine lastNote = rightTrack.getLastNote();
			int endX = lastNote.getXOffset() + lastNote.getTotalWidth() - canvas.getViewWidth();
			if (endX < 0) {
				canvas.fillRect(endX + canvas.getViewWidth(), 0, -endX, canvas.getViewHeight());
			}
			canvas.fillRect(leftMargin, 0, canvas.getViewWidth() - leftMargin, 1);
		}
		canvas.fillRect(0, 0, leftMargin, canvas.getViewHeight());
		if (AppConfig.useFallback) {
			canvas.fillRect(leftMargin, 374, canvas.getViewWidth() - leftMargin, canvas.getViewHeight() - 374);
		}

		canvas.setColor(12632256);
		canvas.fillRect(leftMargin, 0, 2, canvas.getViewHeight());
		if (beatToggle) {
			canvas.setColor(16555419);
		} else {
			canvas.setColor(9757183);
		}
		canvas.fillRect(playLineX, 0, 3, canvas.getViewHeight());
		for (int i = 0; i < labelSprites.size(); i++) {
			Object image = labelSprites.elementAt(i).image;
			if (image == null)
				continue;
			if (AppConfig.isOem && canvas.getViewWidth() > 800) {
				if (i == 0) {
					canvas.drawIcon(image, 0, trackHeight * i + labelOffsets.elementAt(i).intValue() - (PlaySession.trackCount == 1 ? -7 : 23) - 10);
				} else {
					canvas.drawIcon(image, 0, trackHeight * i + labelOffsets.elementAt(i).intValue() - (PlaySession.trackCount == 1 ? -7 : 23) - 30);
				}
			} else {
				canvas.drawIcon(image, 0, trackHeight * i + labelOffsets.elementAt(i).intValue() - (PlaySession.trackCount == 1 ? -7 : 23));
			}
		}

		if (countdown >= 0 && countdown < 5) {
			if (showCountdown) {
				canvas.drawIcon(countdownImages[countdown], playLineX - 40, trackHeight - 80);
			}
		}

		if (!paused) {
			drawOverlay();
			canvas.setColor(16777215);
		}
	}

	@Override
	public void stop() {
		Vector<Integer> activeIndices = lines.elementAt(0).getActiveIndices();
		for (int i = 0; i < PlaySession.trackCount; i++) {
			NoteLine line = lines.elementAt(i);
			if (currentIndex < activeIndices.size())
				line.getNote(activeIndices.elementAt(currentIndex).intValue()).release();
		}
		primaryTracker.update();
		secondaryTracker.update();
		super.stop();
		if (pendingTask != null) {
			pendingTask.onReset();
			pendingTask = null;
		}
	}

	@Override
	public void update() {
		if (waitingForCheck && session.checker != null) {
			tickUpdate();
			return;
		}
		// Returns while the replay has not advanced; leaving state 1 ends the countdown and resets
		// the canvas size.
		if (replay != null) {
			int prevState = replay.getState();
			if (!replay.advanceState(session)) {
				return;
			}
			if (prevState == 1) {
				canvas.setSize(5);
				canvas.setSize(0);
				countdown = -1;
			}
		}
		NoteLine line = lines.elementAt(0);
		Vector<Integer> activeIndices = line.getActiveIndices();
		if (activeIndices != null) {
			if (currentIndex < activeIndices.size()) {
				int index = activeIndices.elementAt(currentIndex).intValue();
				ScoreLine scoreline = line.getNote(index);
				session.getEngine().load(scoreline);
				long baseDuration = scoreline.getMeasureDuration();
				beatTicks = baseDuration / tickDivisor;
				if (beatListener != null) {
					beatUnitTicks = (scoreline.getBeatDuration() / 16.0F) / tickDivisor;
				}
				// Example: a measure 192 px wide with 48 beat ticks and beat width 4 moves 1 px
				// per tick, so the measure crosses the play line in exactly its ticks.
				if (trackX < playLineX) {
					float measureTicks = (int) beatTicks * scoreline.getBeatWidth();
					int beatSpan = scoreline.getNoteSprite().getChannels();
					tickScale = beatSpan / measureTicks;
				} else {
					tickScale = 1.0F;
				}
				int span = noteSpan;
				// A zero span, as after startPlayback, is seeded with the current measure's width.
				if (span == 0) {
					noteSpan = span + scoreline.getNoteSprite().getChannels();
				}
				// The lead-in ends when trackX lands exactly on the play line, which it does
				// because the lead-in subtracts 1 per tick from a whole-tick offset.
				if (trackX == playLineX) {
					tickCount = 0;
					beatCount = 1;
					subBeat = 0;
					countdown = -1;
					beatToggle = !beatToggle;

					canvas.reset();
					session.seekToPosition(line.hasSelection());
					onMeasureChanged(0);
				}
				if (beatListener != null) {
					float position = beatPosition;
					if (position >= 0.0F) {
						onBeatChange(position / beatUnitTicks, index);
					}
				}
				session.advanceChecker(beatPosition, scoreline);
				// At a beat boundary, the unconsumed part of the base duration is taken from the
				// accumulator, with 2 more while the engine holds a current item.
				if (tickCount >= beatTicks) {
					subBeat = 0;
					if (session.getEngine().getCurrent() != null) {
						session.accumulated -= baseDuration - tickCount * tickDivisor + 2;
					} else {
						session.accumulated -= baseDuration - tickCount * tickDivisor;
					}
					// At measure end, trackX snaps so the next measure starts on the play line;
					// noteSpan then grows by that measure's width and its labels are swapped in.
					// Once past the last measure, the checker is reloaded instead.
					if (beatCount >= scoreline.getBeatWidth()) {
						beatCount = 0;
						int i;
						currentIndex++;
						i = currentIndex - 1;
						int width = 0;
						while (i >= 0) {
							ScoreLine note = line.getNote(activeIndices.elementAt(i).intValue());
							width += note.getTotalWidth();
							if (width > playLineX - leftMargin) {
								firstVisible = i;
								break;
							}
							i--;
						}
						trackX = playLineX - noteSpan;

						if (currentIndex < activeIndices.size()) {
							int value = activeIndices.elementAt(currentIndex).intValue();
							ScoreLine scoreLine2 = line.getNote(value);
							noteSpan += scoreLine2.getNoteSprite().getChannels();
							swapSlot(value);
							onMeasureChanged(currentIndex);
							if (beatListener != null) {
								onMeasureSwitch(10000.0F, index, value);
							}
						} else {
							session.reloadChecker();
						}
					}
					tickCount = 0;
					beatToggle = !beatToggle;
					// Lead-in beats count the countdown down from 6 to -1 over seven beats, and
					// the checker is notified at 5.
					if (trackX < playLineX) {
						beatCount++;
					} else {
						countdown--;
						if (countdown == 5) {
							session.notifyChecker();
						}
						canvas.setSize(countdown);
					}
					canvas.reset();
				} else if (session.orderMode > 1 && tickCount >= (beatTicks / session.orderMode) * (subBeat + 1)) {
					subBeat++;
					beatToggle = !beatToggle;
					canvas.reset();
				}
				tickCount++;
				// The beat position only advances once it has become non-negative.
				if (beatPosition >= 0.0F) {
					beatPosition += 1.0F;
				}
				trackX -= tickScale;
				canvas.clear();
				session.flushTrack();
			}
		}
	}
}
