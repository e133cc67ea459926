/*
 * Implements the decoder hook by returning the given stream unchanged, with no wrapping.
 */
package app.scale.net;

import gogo.gogomusic.playback.StreamDecoder;

import java.io.DataInputStream;

public class PassThroughFilter implements StreamDecoder{

	@Override
	public DataInputStream passThrough(DataInputStream input) {
		return input;
	}

}
