package gogo.gogomusic.common;

/** The name the pitch code uses for NativeLoader. */
public class NativeLibLoader extends NativeLoader {
	public static void load() {
		loadNativeLibrary();
	}
}
