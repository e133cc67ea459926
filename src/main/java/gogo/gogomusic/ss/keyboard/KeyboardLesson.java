/*
 * Draws the keyboard-lesson overlay for playback. updateKeysAt fills two lists with the KeyBlocks
 * of one score line in track 0 whose time window covers the current time, and onEvent supplies the
 * image array. onScoreChanged then draws four background images and, for each listed key, its row
 * highlight and its kind icon at a position from POS. Key changes clear the lists; after
 * releaseKeys the lists and images are null and the other methods can no longer run.
 */
package gogo.gogomusic.ss.keyboard;

import gogo.gogomusic.playback.Display;
import gogo.gogomusic.playback.KeyboardState;
import gogo.gogomusic.playback.PlaybackView;

import java.util.Enumeration;
import java.util.Vector;

public class KeyboardLesson extends KeyboardState
{
	/**
	 * Pixel offsets from offsetX and offsetY for each key icon, indexed by row (4) and then column
	 * (8), each an x, y pair; a KeyBlock's row must be below 4 and its column below 8.
	 */
	private static final int[][][] POS = { { { 238, 95 }, { 266, 96 }, { 306, 96 }, { 335, 97 }, { 367, 97 }, { 400, 97 }, { 431, 97 }, { 472, 97 } }, { { 238, 82 }, { 266, 83 }, { 306, 83 }, { 335, 83 }, { 367, 83 }, { 400, 83 }, { 431, 83 }, { 472, 83 } }, { { 238, 71 }, { 266, 70 }, { 307, 70 }, { 337, 70 }, { 370, 70 }, { 402, 70 }, { 433, 69 }, { 474, 68 } }, { { 238, 58 }, { 272, 56 }, { 311, 56 }, { 345, 56 }, { 377, 54 }, { 411, 54 }, { 445, 53 }, { 480, 53 } } };

	private Object[] images;
	private Vector<KeyBlock> keys = new Vector<KeyBlock>();
	/**
	 * The keys still inside their window two time units before it ends; these also get the row
	 * highlight image.
	 */
	private Vector<KeyBlock> effKeys = new Vector();

	@Override
	public void releaseKeys()
	{
		super.releaseKeys();
		this.images = null;
		this.keys = null;
		this.effKeys = null;
	}

	@Override
	protected void updateKeysAt(float paramFloat, int paramInt, PlaybackView paramPlaybackView)
	{
		// Every note of the chosen score line is cast to KeyBlock, so track 0 must hold only
		// KeyBlocks.
		Vector localVector = paramPlaybackView.tracks.elementAt(0).getNote(paramInt).getNotes();
		this.keys.clear();
		this.effKeys.clear();
		Enumeration localEnumeration1 = localVector.elements();
		while (true)
		{
			if (!localEnumeration1.hasMoreElements())
			{
				paramPlaybackView.refreshView();
				return;
			}
			KeyBlock localKeyBlock1 = (KeyBlock)localEnumeration1.nextElement();
			// A key is current from getEndTime up to getEndTime plus pitch, and effKeys stops 2
			// earlier: with end time 100 and pitch 10, keys holds it for times in [100, 110) and
			// effKeys for [100, 108). A negative channel excludes the key.
			if (((localKeyBlock1.channel >= 0) && (paramFloat >= localKeyBlock1.getEndTime())) && (paramFloat < localKeyBlock1.getEndTime() + localKeyBlock1.pitch))
				this.keys.addElement(localKeyBlock1);
			if (((localKeyBlock1.channel >= 0) && (paramFloat >= localKeyBlock1.getEndTime())) && (paramFloat < -2 + (localKeyBlock1.getEndTime() + localKeyBlock1.pitch)))
				this.effKeys.addElement(localKeyBlock1);
		}
	}

	@Override
	protected void onKeyChanged(int paramInt)
	{
		// Clearing both lists removes all key drawing until the next updateKeysAt.
		this.wasPressed = true;
		this.wasReleased = false;
		this.keys.clear();
		this.effKeys.clear();
	}

	@Override
	public void onScoreChanged(PlaybackView paramPlaybackView)
	{
		Display localDisplay = PlaybackView.display;
		// Background images 0 to 3 are laid side by side, 320 px apart.
		for (int i = 0; i < 4; i++)
			localDisplay.drawIcon(this.images[i], i * 320 + this.offsetX, this.offsetY);
		if (enabled)
		{
			Enumeration localEnumeration = this.keys.elements();
			KeyBlock localKeyBlock;
			int k;
			int m;
			int j;
			while (true)
			{
				if (!localEnumeration.hasMoreElements())
				{
					paramPlaybackView.refreshView();
					return;
				}
				localKeyBlock = (KeyBlock)localEnumeration.nextElement();
				// The row picks a highlight image, 4 for row 0, 5 for row 1, 6 for row 2 and 7 for
				// any other, with a fixed position for each.
				switch (localKeyBlock.row)
				{
				default:
					k = 55;
					m = 164;
					j = 7;
					break;
				case 0:
					m = 206;
					k = 102;
					j = 4;
					break;
				case 1:
					m = 125;
					k = 91;
					j = 5;
					break;
				case 2:
					m = 96;
					k = 75;
					j = 6;
				}
				if (this.effKeys.contains(localKeyBlock))
					localDisplay.drawIcon(this.images[j], m + this.offsetX, k + this.offsetY);
				// Kind icons start at index 8, so images must reach index 8 plus the largest kind.
				Object localObject = this.images[(localKeyBlock.kind + 8)];
				int n = this.offsetX;
				int[][][] arrayOfInt = POS;
				int[] arrayOfInt1 = arrayOfInt[localKeyBlock.row][localKeyBlock.column];
				int i1 = arrayOfInt1[0];
				int i2 = POS[localKeyBlock.row][localKeyBlock.column][1];
				localDisplay.drawIcon(localObject, n + i1, i2 + this.offsetY);
			}
		}
		else
		{
            // With lessons disabled, a red message saying the piece has no teaching mode is drawn
            // in place of keys.
            localDisplay.setColor(0xff0000);
            localDisplay.drawTextAt("此乐曲不包含教学模式，由乐手自由发挥", 10 + this.offsetX, offsetY + 10);
		}
			paramPlaybackView.refreshView();
	}

	@Override
	public void onEvent(Display paramDisplay, Object[] paramArrayOfObject)
	{
		// The array is kept by reference, and onScoreChanged needs it set before it runs.
		this.images = paramArrayOfObject;
	}
}
