package gogo.gogomusic.pitch;

import java.io.DataInputStream;

/**
 * Turns the stream of a score body into the plain stream SongReader reads; an encrypted score
 * gets a decrypting source.
 */
public interface StreamSource {
	public DataInputStream wrap(DataInputStream in);
}
