/*
 * Holds a byte buffer and an offset and length that mark a slice of it.
 */
package gogo.gogomusic.pitch;

public class AudioChunk {
	public byte[] data;
	public int offset;
	public int length;
}
