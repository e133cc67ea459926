package gogo.gogomusic.pitch;

import java.io.InputStream;
import java.util.Vector;

/**
 * Which numbered features this edition offers: the feature elements (id attribute) of the asset
 * config/uri.xml. 1: the main screen's standard layout, 2: the about button, 3: the Bluetooth
 * dialog when the device cannot be found. A feature not listed is off.
 */
public class FeatureSupport {
	private static Vector<Integer> features = new Vector<Integer>();

	public static void init(XmlReader reader) {
		features.clear();
		InputStream is = reader.openResource("config/uri.xml");
		if (is == null) {
			return;
		}
		reader.parseStream(is);
		for (int i = 0; i < reader.getElementCount(); ++i) {
			if (reader.getElementName(i).equals("feature")) {
				features.addElement(Integer.parseInt(reader.getAttribute(i, "id")));
			}
		}
	}

	public static boolean isSupported(int feature) {
		return features.contains(feature);
	}

	public static boolean isEnabled(int feature) {
		return isSupported(feature);
	}
}
