// Plain stand-in for the shared-mode score source: a score that arrives over the link is not
// encrypted, so the stream is read as it is.
package device.link.core.remote.net;

import gogo.gogomusic.pitch.StreamSource;

import java.io.DataInputStream;

public class LocalStreamSource implements StreamSource {
	public DataInputStream wrap(DataInputStream stream) {
		return stream;
	}
}
