package gogo.gogomusic.pitch;

/**
 * The player's queue of actions that the score views post, each a code with one value.
 */
public interface DelayedActions {
	public void post(int code, int value);
}
