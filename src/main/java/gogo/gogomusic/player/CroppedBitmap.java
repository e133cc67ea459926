/*
 * Wraps a decoded Bitmap, held in the inherited owner field, so it can be read through the
 * AudioStream interface: write decodes image bytes into owner, getChannels and getCapacity report
 * its width and height, compute returns one pixel, and close recycles it. Separately, convert
 * rescales an encoded image to a fixed size and returns it as PNG bytes. It also records the
 * source height, and stores the rows of the first non-white band in column 0 in the inherited
 * bufferOffset and bufferLength.
 */
package gogo.gogomusic.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.playback.AudioStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CroppedBitmap extends AudioStream {
	/**
	 * Cached width: setMode overwrites it directly, and getChannels fills it from the bitmap only
	 * while it is 0.
	 */
	private int width;
	private int height;
	private int sourceHeight;

	@Override
	public int getCapacity() {
		// The height is looked up once and cached, with 0 meaning not yet known. A missing bitmap
		// yields 0, so the lookup repeats on every call until a bitmap is present.
		if (height == 0) {
			height = owner == null ? 0 : ((Bitmap) owner).getHeight();
		}
		
		return height;
	}
	
	@Override
	public int compute(int x, int y) {
		// Returns the packed ARGB color at (x, y). A bitmap must have been decoded by write first.
		return ((Bitmap) owner).getPixel(x, y);
	}

	@Override
	public void setMode(int mode) {
		width = mode;
	}

	@Override
	public void write(byte[] src) {
		try {
			if (src == null) {
				owner = null;
			} else {
				// decodeByteArray returns null for data it cannot decode, so owner ends up null
				// for bad input as well as for a null array.
				owner = BitmapFactory.decodeByteArray(src, 0, src.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			owner = null;
		}
	}
	
	@Override
	public byte[] convert(byte[] src, int maxWidth, int maxHeight) {
		if (maxHeight == 0) {
			// A height of 0 defaults to a quarter of the device's short side, e.g. 1080 >> 2 =
			// 270.
			maxHeight = SettingDevice.getShortSide() >> 2;
		}
		
		Bitmap bitmap = BitmapFactory.decodeByteArray(src, 0, src.length);
		if (bitmap == null) {
			return null;
		}
		// The target is exactly maxWidth x maxHeight, so the source is stretched to fill it
		// without keeping its aspect ratio.
		final Bitmap target = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
		sourceHeight = bitmap.getHeight();
		final Rect src_rect = new Rect();
		final Rect dst_rect = new Rect();
		final Paint scale_paint = new Paint();
		Canvas surface = new Canvas(target);
		
		src_rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		dst_rect.set(0, 0, maxWidth, maxHeight);
		// Adds the anti-alias and bitmap-filter flags to every draw on this canvas, so the scaled
		// image is smoothed.
		surface.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		surface.drawBitmap(bitmap, src_rect, dst_rect, scale_paint);

		ByteArrayOutputStream targetBuffer = new ByteArrayOutputStream(); 
		// PNG is lossless, so the quality value 100 has no effect on the output.
		target.compress(Bitmap.CompressFormat.PNG, 100, targetBuffer);

		// 预计算谱面高度
		bufferOffset = bufferLength = 0;
		
		// The loop starts at row 1, so a bufferOffset of 0 can mean "not found". A row opens the
		// band only if rows i+5 and i+10 are also non-white, which skips short specks. The first
		// white row after it ends the scan, so bufferLength is a row index, not a count. Example:
		// rows 20 to 59 dark and row 60 white give bufferOffset 20 and bufferLength 60.
		for (int i = 1; i < target.getHeight(); ++i) {
			int color = target.getPixel(0, i);
			
			if (bufferOffset == 0 && color != Color.WHITE) {
				if (i + 10 < target.getHeight() && target.getPixel(0, i + 5) != Color.WHITE && target.getPixel(0, i + 10) != Color.WHITE) {
					bufferOffset = i;
				}
			}
			
			if (bufferOffset > 0 && color == Color.WHITE) {
				bufferLength = i;
				break;
			}
		}

		byte[] bytes = targetBuffer.toByteArray();

		try {
			targetBuffer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bytes;
	}
	
	@Override
	public int getChannels() {
		if (width == 0) {
			width = owner == null ? 0 : ((Bitmap) owner).getWidth();
		}
		
		return width;
	}

	public void setHeight(int aHeight) {
		height = aHeight;
	}
	
	@Override
	public void close() {
		// Recycling frees the pixel memory. The cached width and height are kept.
		if (owner != null && !((Bitmap) owner).isRecycled()) {
			((Bitmap) owner).recycle();
			owner = null;
		}
	}

	public int getSourceHeight() {
		return sourceHeight;
	}
}
