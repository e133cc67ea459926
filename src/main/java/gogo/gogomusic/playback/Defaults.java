/*
 * Holds one mutable static default count, initially 10.
 */
package gogo.gogomusic.playback;

public class Defaults {
	public static int defaultCount = 10;
}
