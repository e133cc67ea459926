package gogo.gogomusic.common;

import gogo.gogomusic.pitch.StreamSource;

import java.io.DataInputStream;

/** The source of the bundled demo score, which is read as it is stored, with no key stream. */
public class DemoStreamSource implements StreamSource {
	public DataInputStream wrap(DataInputStream in) {
		return in;
	}
}
