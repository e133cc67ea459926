/*
 * A note event drawn as a keyboard block. readFrom unpacks its kind, row and column from the
 * packed state value, and apply draws it as a framed bar in its row's colours, with a 16-step
 * vertical gradient and an icon for its kind. A pending highlight swaps the palettes for one draw.
 */
package gogo.gogomusic.ss.keyboard;

import gogo.gogomusic.playback.Display;
import gogo.gogomusic.playback.HitTrack;
import gogo.gogomusic.playback.NoteEvent;

import java.io.DataInputStream;

public class KeyBlock extends NoteEvent
{
	/**
	 * Three palettes indexed by row, so apply needs row within 0 to 3; normal draws grade from
	 * normalColors toward dimColors, highlighted ones from dimColors toward brightColors.
	 */
	public static int[] brightColors = { 14733520, 13689040, 13689072, 15786192 };
	public static int[] normalColors = { 12591136, 2146336, 2130160, 14729248 };
	public static int[] dimColors = { 12615808, 8437888, 8438000, 14729344 };
	public int row;
	public int column;
	/**
	 * A value of 0 or above highlights the next draw; apply resets it to -1.
	 */
	public int highlightIndex = -1;

	@Override
	public void apply(Display display, int x, int y, int trackWidthPx)
	{
		int i = (y + 2);
		int j = normalColors[this.row] & 0xFF0000;
		int k = normalColors[this.row] & 0xFF00;
		int m = normalColors[this.row] & 0xFF;
		int n = dimColors[this.row] & 0xFF0000;
		int i1 = dimColors[this.row] & 0xFF00;
		int i2 = dimColors[this.row] & 0xFF;
		if (this.highlightIndex >= 0)
		{
			j = dimColors[this.row] & 0xFF0000;
			k = dimColors[this.row] & 0xFF00;
			m = dimColors[this.row] & 0xFF;
			n = brightColors[this.row] & 0xFF0000;
			i1 = brightColors[this.row] & 0xFF00;
			i2 = brightColors[this.row] & 0xFF;
		}
		// Each channel difference is cut into 16 steps; the three steps are OR-combined into one
		// value and added once per strip, so strip i6 gets the base colour plus that value times
		// i6.
		int i3 = (n - j) / 16;
		int i4 = (i1 - k) / 16;
		int i5 = (i2 - m) / 16;
		display.setColor(0);
		// Rows are 40 px apart below y + 2; a black frame is drawn between offsets 4 and 37, then
		// grey corner pixels over it.
		display.fillRect(x - 1, 4 + (i + this.row * 40), trackWidthPx - 5, 1);
		display.fillRect(x - 1, (37 + (i + this.row * 40)), trackWidthPx - 5, 1);
		display.fillRect(x - 1, 4 + (i + this.row * 40), 1, 33);
		display.fillRect(x + trackWidthPx - 5, 4 + (i + this.row * 40), 1, 33);
		display.setColor(4210752);
		display.fillRect(x - 1, 4 + (i + this.row * 40), 2, 1);
		display.fillRect(x + trackWidthPx - 6, 4 + (i + this.row * 40), 2, 1);
		display.fillRect(x - 1, (37 + (i + this.row * 40)), 2, 1);
		display.fillRect(x + trackWidthPx - 6, (37 + (i + this.row * 40)), 2, 1);
		int i6 = 0;
		while (i6 < 16)
		{
			if (this.highlightIndex >= 0)
				display.setColor(dimColors[this.row] + (i3 | i4 | i5) * i6);
			else
				display.setColor(normalColors[this.row] + (i3 | i4 | i5) * i6);
			// Strips are 2 px high and stacked upward from offset 35, so the 16 strips cover
			// offsets 5 to 36.
			display.fillRect(x, (35 + (i + this.row * 40)) - i6 * 2, trackWidthPx - 5, 2);
			i6++;
		}
		// Cleared before the icon is drawn, so a highlight lasts one frame unless it is set again.
		this.highlightIndex = -1;
		display.drawIcon(HitTrack.hitImages[this.kind], x + 5, (9 + (i + this.row * 40)));
		display.setColor(2105376);
		display.fillRect(x, 5 + (i + this.row * 40), 1, 1);
		display.fillRect(x + trackWidthPx - 6, 5 + (i + this.row * 40), 1, 1);
		display.fillRect(x, (36 + (i + this.row * 40)), 1, 1);
		display.fillRect(x + trackWidthPx - 6, (36 + (y + 2) + this.row * 40), 1, 1);
	}

	@Override
	public void readFrom(DataInputStream paramDataInputStream, int paramInt)
	{
		super.readFrom(paramDataInputStream, paramInt);
		// state 依次打包了 kind(3 位)、row(3 位)、column(6 位)
		this.kind = (0x7 & this.state);
		this.state >>= 3;
		this.row = (0x7 & this.state);
		this.state >>= 3;
		this.column = (63 & this.state);
		this.state = 0;
	}
}
