package app.device.link;

import java.io.DataInputStream;

/**
 * State shared by the web shell (AppMainActivity) and the player it opens: enabled while the
 * player is opened from the shell, and the score stream the shell loads for it.
 */
public class SharedState {
	public static boolean ready;
	public static boolean enabled;
	public static DataInputStream stream;
	public static DataInputStream ds;
	public static int size;
	public static byte[] bytes;
}
