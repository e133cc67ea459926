package gogo.gogomusic.common;

import gogo.gogomusic.pitch.XmlReader;

/** The name the main menu uses for NativeLibExtractor: unpacks the bundled lib archive. */
public class ResourceLoader extends NativeLibExtractor {
	public static void load(XmlReader reader) {
		extractLibZip(reader);
	}
}
