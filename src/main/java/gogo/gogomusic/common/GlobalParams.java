package gogo.gogomusic.common;

/** The name the news dialog uses for AppGlobals' url parameters and root folder. */
public class GlobalParams extends AppGlobals {
	public static void clear() {
		clearUrls();
	}

	public static void put(String key, String value) {
		putUrl(key, value);
	}

	public static String getBasePath() {
		return getRootPath();
	}
}
