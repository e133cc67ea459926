package gogo.gogomusic.playback;

/**
 * Nothing here keeps offset and length within data.
 */
public class AudioBuffer {
	public byte[] data;
	public int offset;
	public int length;
}
