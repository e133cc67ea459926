/*
 * Draws every track line stacked trackHeight apart, masks with white the area before the first
 * measure and after the last one, then paints the left margin, a play line whose colour follows
 * beatToggle, each track's label sprite and the countdown icon.
 */
package gogo.gogomusic.playback;

public class PlainPlayerTrack extends PlayerTrack {
	@Override
	public void draw() {
		if (lines == null)
			return;
		prepareDraw();
		NoteLine line = null;
		for (int i = 0; i < PlaySession.trackCount; i++) {
			line = lines.elementAt(i);
			line.setTick((int) trackX);
			line.setTrackIndex(trackY + i * trackHeight);
			line.renderSelection(canvas);
		}
		canvas.setColor(16777215);
		if (trackX > leftMargin) {
			canvas.fillRect(leftMargin, 0, (int) (trackX - leftMargin), canvas.getViewHeight());
		}
		// Uses the last track rendered by the loop, so at least one track is required. endX is
		// negative when the last measure ends inside the view, and the space after it is whited
		// out.
		ScoreLine lastNote = line.getLastNote();
		int endX = lastNote.getXOffset() + lastNote.getTotalWidth() - canvas.getViewWidth();
		if (endX < 0) {
			canvas.fillRect(endX + canvas.getViewWidth(), 0, -endX, canvas.getViewHeight());
		}
		canvas.fillRect(leftMargin, 0, canvas.getViewWidth() - leftMargin, 1);
		if (!paused) {
			drawOverlay();
			canvas.setColor(16777215);
		}
		canvas.fillRect(0, 0, leftMargin, canvas.getViewHeight());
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
			canvas.drawIcon(image, 0, trackHeight * i + labelOffsets.elementAt(i).intValue() - 33);
		}

		// Countdown values 0 to 4 index countdownImages directly.
		if (countdown >= 0 && countdown < 5) {
			if (showCountdown) {
				canvas.drawIcon(countdownImages[countdown], playLineX - 40, trackHeight - 20);
			}
		}
	}
}
