// Plain stand-in for the ad/lesson push of the dormant ad mode: no ad lesson is loaded (adId 0, no
// data), so the player keeps its own settings.
package lib.app.ring.ad;

public class Config {
	public static int adId;
	public static Object adData;
	public static boolean followMode;
	public static boolean scoreEnabled;
	public static boolean playDemo;
	public static int frameRate;
}
