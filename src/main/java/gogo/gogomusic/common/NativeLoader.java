/*
 * Loads the SmartFFT native library unless FeatureFlags.nativeLoaded already reports it loaded.
 */
package gogo.gogomusic.common;

import app.scale.net.FeatureFlags;

/** * 负责加载SmartFFT库。 */
public class NativeLoader {
	public static void loadNativeLibrary() {
		if (!FeatureFlags.nativeLoaded) {
			System.loadLibrary("SmartFFT");
		}
	}
}
