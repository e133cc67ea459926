/*
 * A StreamDecoder that logs one tag line and returns the given stream unchanged, so data is read
 * as stored.
 */
package gogo.gogomusic.common;

import gogo.gogomusic.playback.StreamDecoder;

import java.io.DataInputStream;

public class PassThroughFilter implements StreamDecoder {

	@Override
	public DataInputStream filter(DataInputStream dis) {
		Logger.log("Encrypt", "demo");
		return dis;
	}

}
