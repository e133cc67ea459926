package app.device.link;

/**
 * Asks the device at a host for its ring information on behalf of a screen. The first commit
 * holds no form of that exchange, so a request is only kept as the pending one.
 */
public class ScoreClient {
	private static ScoreClient instance;

	private String host;
	private ScoreCallback callback;

	public static synchronized ScoreClient getInstance() {
		if (instance == null) instance = new ScoreClient();
		return instance;
	}

	public synchronized void request(String host, ScoreCallback callback) {
		this.host = host;
		this.callback = callback;
	}
}
