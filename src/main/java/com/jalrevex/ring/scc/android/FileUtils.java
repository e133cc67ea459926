/*
 * Saves and loads byte arrays as files under the application root path from AppGlobals, and
 * encodes a Bitmap as lossless PNG bytes, optionally recycling the bitmap once encoded.
 */
package com.jalrevex.ring.scc.android;

import android.graphics.Bitmap;

import gogo.gogomusic.common.AppGlobals;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class FileUtils {
	
	public static void saveFile(String fileName, byte[] bytes) {

		File rootDir = new File(AppGlobals.getRootPath());

		File file = new File(rootDir, fileName);

		gogo.gogomusic.common.FileUtils.writeBytes(file, bytes);

	}

	public static byte[] bitmapToPngBytes(Bitmap bitmap, boolean bRecycle) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

		// Recycling happens only after compress has written the pixels, so callers passing true
		// must not draw the bitmap afterwards.
		if (bRecycle) {
			bitmap.recycle();
		}

		byte[] bytes = byteArrayOutputStream.toByteArray();

		try {

			byteArrayOutputStream.close();

		} catch (Exception e) {

			e.printStackTrace();

		}

		return bytes;

	}
	
	public static byte[] readFile(String fileName){
		
		File rootDir = new File(AppGlobals.getRootPath());

		File file = new File(rootDir, fileName);
		
		if(file.exists()){
			
			return gogo.gogomusic.common.FileUtils.readBytes(file);
			
		}
		
		// A missing file gives null rather than an empty array, so callers must check.
		return null;
		
	}
	
}
