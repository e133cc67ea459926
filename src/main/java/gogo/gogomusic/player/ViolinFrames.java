/*
 * Decodes the thirteen violin drawable resources, in numeric order, into slots 0 to 12 of an array
 * supplied by the caller.
 */
package gogo.gogomusic.player;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrevex.ring.R;

public class ViolinFrames {
	/**
	 * The array needs at least 13 slots, otherwise an ArrayIndexOutOfBoundsException stops the
	 * fill partway. A slot receives null if its resource fails to decode.
	 */
	public static void loadFrames(Bitmap[] frames, Resources rm) {
		frames[0] = BitmapFactory.decodeResource(rm, R.drawable.violin1);
		frames[1] = BitmapFactory.decodeResource(rm, R.drawable.violin2);
		frames[2] = BitmapFactory.decodeResource(rm, R.drawable.violin3);
		frames[3] = BitmapFactory.decodeResource(rm, R.drawable.violin4);
		frames[4] = BitmapFactory.decodeResource(rm, R.drawable.violin5);
		frames[5] = BitmapFactory.decodeResource(rm, R.drawable.violin6);
		frames[6] = BitmapFactory.decodeResource(rm, R.drawable.violin7);
		frames[7] = BitmapFactory.decodeResource(rm, R.drawable.violin8);
		frames[8] = BitmapFactory.decodeResource(rm, R.drawable.violin9);
		frames[9] = BitmapFactory.decodeResource(rm, R.drawable.violin10);
		frames[10] = BitmapFactory.decodeResource(rm, R.drawable.violin11);
		frames[11] = BitmapFactory.decodeResource(rm, R.drawable.violin12);
		frames[12] = BitmapFactory.decodeResource(rm, R.drawable.violin13);
	}
}
