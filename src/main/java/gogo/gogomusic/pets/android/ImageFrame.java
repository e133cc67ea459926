/*
 * Android form of Box backed by a Bitmap: setImage decodes bytes into it, the size getters read it
 * lazily unless a size was set, and render scales an encoded image to a given size, returns it as
 * PNG and records the first dark run of its left column in top and bottom.
 */
package gogo.gogomusic.pets.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;

import gogo.gogomusic.common.SettingDevice;
import gogo.gogomusic.pitch.Box;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ImageFrame extends Box {
	private int width;
	private int height;

	@Override
	public int getHeight() {
		// Zero means unset: the height is taken from the bitmap on the first call and then kept,
		// so a later setImage does not change it.
		if (height == 0)
			height = image == null ? 0 : ((Bitmap) image).getHeight();
		return height;
	}

	@Override
	public int getPixel(int x, int y) {
		return ((Bitmap) image).getPixel(x, y);
	}

	@Override
	public void setWidth(int width) {
		this.width = width;
	}

	@Override
	public void setImage(byte[] image) {
		try {
			if (image == null) {
				this.image = null;
			} else {
				// decodeByteArray returns null for bytes it cannot decode, which leaves image null
				// just as the catch does.
				this.image = BitmapFactory.decodeByteArray(image, 0, image.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.image = null;
		}
	}

	@Override
	public byte[] render(byte[] buffer, int imageWidth, int imageHeight) {
		// A height of 0 defaults to a quarter of the device's shorter side.
		if (imageHeight == 0)
			imageHeight = SettingDevice.getShorterSide() >> 2;
		Bitmap originalBitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		Bitmap destinationBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		Rect originalRect = new Rect();
		Rect destinationRect = new Rect();

		Paint paint = new Paint();

		Canvas canvas = new Canvas(destinationBitmap);
		originalRect.set(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
		destinationRect.set(0, 0, imageWidth, imageHeight);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		canvas.drawBitmap(originalBitmap, originalRect, destinationRect, paint);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		destinationBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

		// find the first black run in the left column
		top = 0;
		bottom = 0;
		// Scans from row 1 down: top is the first row whose colour, ignoring alpha, is black, and
		// bottom is the first non-black row after it; both stay 0 without a black row, and bottom
		// stays 0 if the run reaches the last row. Black rows 5 to 9 give top 5, bottom 10.
		for (int i = 1; i < destinationBitmap.getHeight(); i++) {
			int c = destinationBitmap.getPixel(0, i);
			if (top == 0 && (c & 0x00FFFFFF) == 0)
				top = i;
			if (top > 0 && (c & 0x00FFFFFF) != 0) {
				bottom = i;
				break;
			}
		}

		byte[] bytes = byteArrayOutputStream.toByteArray();
		try {
			byteArrayOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes;
	}

	@Override
	public int getWidth() {
		if (width == 0)
			width = image == null ? 0 : ((Bitmap) image).getWidth();
		return width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Builds the bitmap's drawing caches ahead of the first draw.
	 */
	public void prepare() {
		if (image != null)
			((Bitmap) image).prepareToDraw();
	}

	/**
	 * Fixes the size from the bitmap now, before the frame is drawn or mirrored.
	 */
	public void finish() {
		getWidth();
		getHeight();
	}

	@Override
	public void release() {
		if (image == null)
			return;

		if (!((Bitmap) image).isRecycled()) {
			((Bitmap) image).recycle();
			image = null;
		}
	}
}
