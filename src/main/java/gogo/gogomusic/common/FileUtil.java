package gogo.gogomusic.common;

import java.io.File;

/** The name the screens use for FileUtils; readText(File) reads with the default charset. */
public class FileUtil extends FileUtils {
	public static String readText(File file) {
		return readTextDefault(file);
	}
}
