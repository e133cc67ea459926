package gogo.gogomusic.playback;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
	public static void writeText(File file,String content) {
		// getBytes uses the platform default charset, as does new String in the read methods.
		writeBytes(file,content.getBytes());
	}
	
	public static void writeBytes(File file,byte[] bytes) {
		// Any existing file is deleted first. On an IO error the exception is only logged, so a
		// failed write can leave no file.
		if(file.exists()) {
			file.delete();
		}
		try {
			FileOutputStream fos=new FileOutputStream(file);
			fos.write(bytes);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static byte[] readBytes(File file) {
		// The length is cast to int. Returns null on an IO error, which readText then passes to
		// new String.
		byte[] patternAry=new byte[(int) file.length()];
		try {
			DataInputStream dis=new DataInputStream(new FileInputStream(file));
			dis.readFully(patternAry);
			dis.close();
			return patternAry;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static byte[] readAllBytes(InputStream stream) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataInputStream dis=new DataInputStream(stream);
		try {
			// Reads only while available() reports bytes. A stream that has not delivered data yet
			// yields an empty or partial array.
			while (dis.available()>0) {
				byte[] patternAry=new byte[ dis.available() ];
				dis.readFully(patternAry);
				baos.write(patternAry);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}
	
	public static String readText(File file) {
		return new String(readBytes(file));
	}
	
	public static String readTextFrom(InputStream is) {
		return new String(FileUtils.readAllBytes(is));
	}
	
}
