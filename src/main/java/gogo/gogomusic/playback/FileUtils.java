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
		// The bytes are written to a temporary file, which then replaces any existing file. On an
		// IO error the exception is only logged and the existing file is kept.
		File tmp=new File(file.getPath()+".tmp");
		FileOutputStream fos=null;
		try {
			fos=new FileOutputStream(tmp);
			fos.write(bytes);
			fos.close();
			fos=null;
			if(file.exists()) {
				file.delete();
			}
			tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fos!=null) {
				try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
	}
	
	public static byte[] readBytes(File file) {
		// The length is cast to int. Returns null on an IO error, and readText then returns null.
		byte[] patternAry=new byte[(int) file.length()];
		DataInputStream dis=null;
		try {
			dis=new DataInputStream(new FileInputStream(file));
			dis.readFully(patternAry);
			dis.close();
			return patternAry;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(dis!=null) {
				try { dis.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		return null;
	}
	
	public static byte[] readAllBytes(InputStream stream) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		DataInputStream dis=new DataInputStream(stream);
		try {
			// Reads until the end of the stream is reached.
			byte[] patternAry=new byte[4096];
			int n;
			while ((n=dis.read(patternAry))!=-1) {
				baos.write(patternAry,0,n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}
	
	public static String readText(File file) {
		byte[] bytes=readBytes(file);
		return bytes==null?null:new String(bytes);
	}
	
	public static String readTextFrom(InputStream is) {
		return new String(FileUtils.readAllBytes(is));
	}
	
}
