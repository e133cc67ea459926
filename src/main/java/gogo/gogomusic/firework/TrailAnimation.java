package gogo.gogomusic.firework;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

/**
 * Frame animation drawn centred on a point. Each frame is decoded from its resource when drawn and
 * recycled right after, so only one frame bitmap is held at a time.
 */
public class TrailAnimation
{

	// ____________________________________________________ VAR

	private int frameIndex = 0;
	private int frameCount = 0;
	private int frameIds[];
	private Bitmap frames[] = null;
	private boolean looping = false;
	private boolean finished = false;
	private long lastFrameTime = 0;

	// holds the context to the view the animation is played in
	private Context context;

	// ____________________________________________________ CONSTRUCTOR

	public TrailAnimation(Context context, int[] resources, boolean looping)
	{
		this.context = context;
		this.frameCount = resources.length;
		frames = new Bitmap[frameCount];

		// The ids are copied, so later changes to the caller's array don't alter the sequence.
		frameIds = new int[frameCount];
		for (int i = 0; i < frameCount; i++)
		{
			frameIds[i] = resources[i];
		}

		this.looping = looping;
	}

	// ____________________________________________________ MAIN METHODS

	/**
	 * loads a single frame of the animation into memory.
	 */
	public Bitmap loadFrame(Context context, int resource)
	{
		Bitmap bitmap;
		Options options = new Options();
		// ARGB_8888 keeps an alpha channel for the trail frames.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;
		options.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resource);
		try
		{
			bitmap = BitmapFactory.decodeStream(is, null, options);
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
			}
		}
		return bitmap;
	}

	/**
	 * draws a single frame of the animation on a given canvas. To be called
	 * repeatedly from within the onDraw method of a view.
	 */
	public void draw(Canvas canvas, Paint paint, int x, int y)
	{
		if (finished)
			return;

		// load the current frame
		frames[frameIndex] = loadFrame(context, frameIds[frameIndex]);

		// draw the next image of the animation
		canvas.drawBitmap(frames[frameIndex],
				x - frames[frameIndex].getWidth() / 2,
				y - frames[frameIndex].getHeight() / 2, paint);

		// The frame just drawn is released at once; the next draw decodes it again.
		if (frames[frameIndex] != null)
		{
			if (!frames[frameIndex].isRecycled())
			{
				frames[frameIndex].recycle();
				frames[frameIndex] = null;
			}
		}
		// Adds an animated trail behind the rocket
		long speed = 80; // smaller is faster, try values like 20 or 60 to
		// see the difference on screen
		long time = System.currentTimeMillis();
		// Advances only after more than 80 ms since the last advance, however often draw is
		// called. At about 16 ms per draw, each frame shows for about 5 draws.
		if (time - lastFrameTime > speed)
		{
			frameIndex++;
			lastFrameTime = time;
			// Past the last frame, a non-looping animation stops drawing for good, and a looping
			// one restarts at 0.
			if (frameIndex >= frameCount)
			{
				finished = true;
				if (looping)
				{
					finished = false;
					frameIndex = 0;
				}
			}
		}
	}

	public boolean isFinished()
	{
		return finished;
	}

}
