/*
 * Callback with a single method receiving two int values, p and d.
 */
package gogo.gogomusic.playback;

public interface PositionListener {
	public void onPosition(int p,int d);
}
