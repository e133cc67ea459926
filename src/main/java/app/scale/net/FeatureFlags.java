package app.scale.net;

/**
 * Switches shared by the shell and the player: networkEnabled lets the score search reach the
 * server, nativeLoaded tells that the native library is loaded, enabled is the shared mode.
 */
public class FeatureFlags {
	public static boolean networkEnabled = true;
	public static boolean nativeLoaded;
	public static boolean enabled;
}
