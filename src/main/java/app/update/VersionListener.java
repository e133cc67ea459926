package app.update;

/**
 * Receives the full APK URL built by VersionChecker.
 */
public interface VersionListener {
	public void onVersionFound(String apk);
}
