/*
 * Draws a section-end marker on the score: drawNotes() paints the sprite over a white patch with a
 * red label numbering the pass, and drawLine() paints it within a staff row with white clearing
 * and black bar lines. The numbering lives in static fields shared by every instance, so it
 * depends on the order markers are drawn.
 */
package gogo.gogomusic.playback;

public class SectionMarker extends ScoreLine {

	public static boolean showLabel = true;
	public static int sectionCount = 0;
	public static int lastX = Integer.MAX_VALUE;

	@Override
	public void drawNotes(Display target, int wrap) {
		int viewwidth = target.getViewWidth();
		int noteWidth = noteSprite.getWidth();
		int shift = yOffset + labelOffset;
		int staffHeight = target.getViewHeight();
		staffHeight >>= 1;

		// Draws only when the sprite overlaps the view; a sprite cut by the right edge has its
		// patch and icon clipped there.
		if (xOffset < viewwidth && xOffset + noteWidth > 0) {
			target.setColor(0xffffff);
			if (xOffset + noteWidth > viewwidth) {
				target.fillRect(xOffset, yOffset, viewwidth - xOffset,
						staffHeight);
				target.drawIconClipped(noteSprite.icon, xOffset, shift + 1,
						viewwidth - xOffset);
			} else {
				target.fillRect(xOffset, yOffset, noteWidth, staffHeight);
				target.drawIcon(noteSprite.icon, xOffset, shift + 1);
			}
		}

		// lastX starts at Integer.MAX_VALUE, so the first marker is 1; markers drawn at x 100, 300
		// and 500 read 1, 2 and 3, and a return to 100 restarts at 1. An equal x keeps the count.
		if (xOffset < lastX) {
			sectionCount = 1;
		} else if (xOffset > lastX) {
			sectionCount++;
		}
		lastX = xOffset;

		if (showLabel) {
			target.setColor(0xff0000);
			String text = "第" + sectionCount + "次结束";
			shift -= 50;
			target.drawTextAt(text, xOffset, shift);
		}
	}

	@Override
	public void drawLine(boolean flag, Display c, int i,
			TrackPosition view, int index, TrackPosition next,
			int k) {
		
		int staffHeight = c.getViewHeight();
		int offset = staffHeight >> 2;
		// Offset is a quarter of the view height and position uses it before the single-line
		// doubling: height 480 gives 120, and startX 2 puts the row at 480.
		int position = (view.startX * offset) << 1;
		int j = view.startY;
		int l = yOffset + view.endX;
		if (PlaybackController.lineCount == 1) {
			offset <<= 1;
		}
		if (isVisible(position, offset, staffHeight)) {
			c.setColor(0xffffff);
			if (j == PlaybackView.markerX)
				drawSprite(c, view.sample, position, offset);
			// With no next position the rest of the row is cleared, and on the last line, when
			// flag is false or k is 0, everything below it as well.
			if (next == null || next.startX == view.startX) {
				if (next == null) {
					c.fillRect(j + noteSprite.getWidth(), l + position + 1,
							c.getViewWidth() - (j + noteSprite.getWidth()), offset);
					if (PlaybackController.lineCount == i + 1
							&& (!flag || k == 0)) {
						c.fillRect(0, l + position + 1 + offset,
								c.getViewWidth(),
								staffHeight - (l + position + 1 + offset));
					}
				}
			} else {
				c.fillRect(j + noteSprite.getWidth(), l + position + 1,
						c.getViewWidth() - (j + noteSprite.getWidth()), offset);
			}
			c.fillRect(j, l + position, noteSprite.getWidth(), offset + 1);
			c.setColor(0x000000);
			if (PlaybackController.lineCount == 1) {
				c.drawIcon(noteSprite.icon, j, l + position + 1
						+ labelOffset + 10);
				c.fillRect(j + totalWidth, l + position + 1+ labelOffset + 10, 1, 57);
			} else {
				c.drawIcon(noteSprite.altIcon, j, l + position + 1 + labelOffset - 1);
				if (i == 0) {
					int height_12 = view.endY + 1 + l + position;
					c.fillRect(j, height_12, 1, offset - view.endY - 1);
					c.fillRect(j + totalWidth, height_12, 1, offset - view.endY - 1);
				} else {
					// l and position cancel out, so height is endY + 34; endY 10 gives 44.
					int height = view.endY+1+l+position+33-l-position;
					c.fillRect(j, l+position, 1, height);
					if (offset > 160) {
						if (offset > 180 && AppConfig.optionCount != 3) {
							c.fillRect(j + totalWidth, l + position, 1, height + 16);
						} else {
							c.fillRect(j + totalWidth, l + position, 1, height + 12);
						}
					} else {
						c.fillRect(j + totalWidth, l + position, 1, height + 4);
					}
				}
			}
			
		}
	}
}
