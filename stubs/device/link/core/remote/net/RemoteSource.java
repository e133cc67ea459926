// Plain stand-in for the remote (shared/remote mode) accompaniment source, which this program never
// turns on. It keeps its listener and host and sends nothing.
package device.link.core.remote.net;

import lib.app.ring.school.state.SourceConfig;

public class RemoteSource extends SourceConfig {
	private final Object listener;
	private final String host;

	public RemoteSource(Object listener, String host) {
		this.listener = listener;
		this.host = host;
	}
}
