package gogo.gogomusic.firework;

import android.content.Context;

/**
 * ClassName:FireworkFactory
 *
 */

public class FireworkFactory
{

	public FireworkFactory()
	{

	}

	/**
	 * Factory method for creating a firework with specified type
	 * 
	 * @param context
	 * @param type
	 * @return
	 */
	public Firework create(Context context, int type, int x, int y)
	{
		// Math.random() * 255 gives 0..254, so a channel never reaches 255.
		int red = (int) (Math.random() * 255);// 0~255
		int green = (int) (Math.random() * 255);// 0~255
		int blue = (int) (Math.random() * 255);// 0~255
		// Alpha 255 makes the colour fully opaque, packed as ARGB.
		int color = (255 << 24) | (red << 16) | (green << 8) | blue;// 构造一个颜色

		return new BurstFirework(context, color, x, y, type);


	}
}
