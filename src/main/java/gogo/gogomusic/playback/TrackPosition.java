package gogo.gogomusic.playback;

/**
 * Plain data holder: public fields only, no behaviour.
 */
public class TrackPosition {
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int hitCount;
	public int lane;
	public AudioStream sample;
}
