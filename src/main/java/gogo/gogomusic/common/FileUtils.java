/*
 * Reads and writes whole files in one step, as raw bytes or as text, printing I/O errors and
 * returning null from reads rather than throwing.
 */
package gogo.gogomusic.common;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/** * 文件读取的核心类 */
public class FileUtils {
	public static void writeText(File file, String text) {
 // Encodes with the platform default charset, matching readTextDefault.
 writeBytes(file, text.getBytes());
	}

	public static String readTextDefault(File file) {
 return new String(readBytes(file));
	}

	public static byte[] readBytes(File file) {
		// The buffer is sized from the file length at the time of the call, and readFully fails if
		// the file is then shorter.
		byte[] rt = new byte[(int) file.length()];
		DataInputStream in = null;
		try {
			in = new DataInputStream(new FileInputStream(file));
			in.readFully(rt);
			in.close();
			return rt;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(in);
		}
		return null;
	}

	public static void writeBytes(File file, byte[] data) {
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Closing a stream that was already closed above is harmless, so both paths call this in
	 * finally.
	 */
	public static void closeQuietly(java.io.Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			// ignored
		}
	}

	public static String readText(File f, String encoding) {
 byte[] bs = readBytes(f);
 if (bs == null) {
        return null;
 }
 try {
        return new String(bs,encoding);
} catch (UnsupportedEncodingException e) {
        e.printStackTrace();
}
 return null;
	}
}
