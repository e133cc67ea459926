package gogo.gogomusic.pitch;

import java.util.Vector;

/**
 * Base class for an image held by the score views and the game: image is the platform bitmap,
 * top and bottom the first dark run in its left column.
 */
public abstract class Box {
	public Object image;
	public Object buffer;
	public int top;
	public int bottom;
	
	/**
	 * Releases only boxes that hold an image, clears the image, then empties the vector.
	 */
	public static void releaseAll(Vector<Box> streams) {
		if (streams != null) {
			for (Box stream : streams) {
				if (stream.image != null) {
					stream.release();
					stream.image = null;
				}
			}
			streams.clear();
		}
	}
	
	/**
	 * Releases every non-null slot and nulls it; the array keeps its length.
	 */
	public static void releaseAll(Box[] streams) {
		if (streams != null) {
			for (int i = 0; i < streams.length; ++i) {
				if (streams[i] != null) {
					streams[i].release();
					streams[i] = null;
				}
			}
		}
	}
	
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract int getPixel(int x, int y);
	public abstract void setWidth(int width);
	public abstract void setImage(byte[] data);
	public abstract void release();
	/**
	 * Returns null unless overridden.
	 */
	public byte[] render(byte[] in, int width, int height) { return (byte[])null; }
}
