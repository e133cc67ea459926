/*
 * Draws a section-end marker, either as a free-standing bar in drawNotes or inside a laid-out row
 * in drawRow. drawNotes also keeps a pass counter in two static fields shared by every LoopMarker,
 * so its label depends on the order in which markers are drawn.
 */
package gogo.gogomusic.pitch;

public class LoopMarker extends PageCache
{
	/**
	 * Starts at Integer.MAX_VALUE so the first marker drawn is always further left and sets
	 * sectionCount to 1.
	 */
	public static int lastMarkerPos = Integer.MAX_VALUE;
	public static int sectionCount = 0;
	
	public static boolean showMarkers = true;


	@Override
	public void drawNotes(final Canvas2 canvas2, final int index) {
		final int viewWidth = canvas2.getViewWidth();
		final int barWidth = this.imageA.getWidth();
		final int baseY = this.posY + this.size;
		final int halfHeight = canvas2.getViewHeight() >> 1;
		// Only a bar overlapping 0..viewWidth is painted, but the pass counting below runs even
		// for an off-screen marker.
		if (this.posX < viewWidth && this.posX + barWidth > 0) {
			canvas2.setColor(16777215);
			// Clips at the right edge: with viewWidth 800, posX 780 and barWidth 40, only 20
			// pixels are drawn.
			if (this.posX + barWidth > viewWidth) {
				canvas2.fillRect(this.posX, this.posY, viewWidth - this.posX, halfHeight);
				canvas2.drawBitmapRegion(this.imageA.image, this.posX, baseY + 1, viewWidth - this.posX);
			}
			else {
				canvas2.fillRect(this.posX, this.posY, barWidth, halfHeight);
				canvas2.drawBitmap(this.imageA.image, this.posX, baseY + 1);
			}
		}
		// a marker further right than the previous one counts the next pass; one further left starts over
		if (this.posX < lastMarkerPos) {
			LoopMarker.sectionCount = 1;
		}
		else if (this.posX > lastMarkerPos) {
			++LoopMarker.sectionCount;
		}
		// A marker at the same position as the previous one leaves the count unchanged.
		lastMarkerPos = this.posX;
		if (showMarkers) {
			canvas2.setColor(16711680);
			canvas2.drawText("第" + LoopMarker.sectionCount + "次" + "结束", this.posX, baseY - 50);
		}
	}

	@Override
	public void drawRow(final boolean wrapped, final Canvas2 canvas2, final int line, final Cell cell, final int index, final Cell next, final int nextIndex) {
		final int viewHeight = canvas2.getViewHeight();
		int rowHeight = viewHeight >> 2;
		final int rowTop = rowHeight * cell.line << 1;
		final int cellX = cell.x;
		final int left = cellX;
		final int offsetY = cell.y + this.posY;
		if (PlaybackEngine.activeTracks == 1) {
			rowHeight <<= 1;
		}
		if (isVisible(rowTop, rowHeight, viewHeight)) {
			canvas2.setColor(16777215);
			if (cellX == BaseScoreView.baseWidth) {
				this.drawIcon(canvas2, cell.box, rowTop, rowHeight);
			}
			// A cell that ends its line is filled out to the view edge; the last cell also blanks
			// the space below when this is the last track line.
			if (next != null && next.line != cell.line) {
				final int fillX = cellX + this.imageA.getWidth();
				canvas2.fillRect(fillX, rowTop + offsetY + 1, canvas2.getViewWidth() - fillX, rowHeight);
			}
			else if (next == null) {
				final int fillX = cellX + this.imageA.getWidth();
				final int fillY = rowTop + offsetY + 1;
				final int bottom = fillY + rowHeight;
				canvas2.fillRect(fillX, fillY, canvas2.getViewWidth() - fillX, rowHeight);
				if (PlaybackEngine.activeTracks == line + 1 && (!wrapped || nextIndex == 0)) {
					canvas2.fillRect(0, bottom, canvas2.getViewWidth(), viewHeight - bottom);
				}
			}
			final int barLeft = left;
			final int top = rowTop + offsetY;
			canvas2.fillRect(barLeft, top, this.imageA.getWidth(), rowHeight + 1);
			canvas2.setColor(0);
			// With one track, only the bitmap and one 57-pixel line at totalLength are drawn
			// before returning.
			if (PlaybackEngine.activeTracks == 1) {
				canvas2.drawBitmap(this.imageA.image, left, top + 1 + this.size + 10);
				final int lineX = left + this.totalLength;
				final int lineY = top + 1 + this.size + 10;
				canvas2.fillRect(lineX, lineY, 1, 57);
				return;
			}
			canvas2.drawBitmap(((ImageBox) this.imageA).overlay, left, top + 1 + this.size - 1);
			if (line == 0) {
				final int topMargin = cell.headerHeight;
				final int lineY = top + topMargin + 1;
				canvas2.fillRect(left, lineY, 1, rowHeight - topMargin - 1);
				canvas2.fillRect(left + this.totalLength, lineY, 1, rowHeight - cell.headerHeight - 1);
			}
			else {
				// The offset and row terms cancel, leaving cell.headerHeight + 34.
				final int lineHeight = cell.headerHeight + 1 + offsetY + rowTop + 33 - offsetY - rowTop;
				final int lineX = left;
				final int lineY = top;
				canvas2.fillRect(lineX, lineY, 1, lineHeight);
				// The right line grows with row height: 16 pixels more above 180 unless
				// AppConfig.counter is 3, 12 more above 160, otherwise 4 more.
				if (rowHeight > 160) {
					if (rowHeight > 180 && AppConfig.counter != 3) {
						canvas2.fillRect(left + this.totalLength, lineY, 1, lineHeight + 16);
					}
					else {
						canvas2.fillRect(left + this.totalLength, lineY, 1, lineHeight + 12);
					}
				}
				else {
					canvas2.fillRect(left + this.totalLength, lineY, 1, lineHeight + 4);
				}
			}
		}
	}
}
