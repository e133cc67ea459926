package gogo.gogomusic.ss.online.ranking;

/** The online ranking session: holds the key RingSync.initSecurity gives it. */
public class Session {
	private static String key;

	public static void setKey(String value) {
		key = value;
	}
}
