/*
 * Declares operations for loading XML from a stream or file, opening resources, and querying
 * elements by index and key.
 */
package gogo.gogomusic.pitch;

import java.io.File;
import java.io.InputStream;

public interface XmlReader {
	void parseStream(InputStream is);
	void parseFile(File xmlPath);
	String getFilePath();
	InputStream openResource(String path);
	int getElementCount();
	String getElementName(int index);
	String getAttribute(int index, String name);
	boolean hasElement(String key);
}
