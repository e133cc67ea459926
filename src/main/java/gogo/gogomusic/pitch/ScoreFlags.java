package gogo.gogomusic.pitch;

/**
 * Options a score file carries in its flag block.
 */
public class ScoreFlags {
	public static boolean extraOption;
}
