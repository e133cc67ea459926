package app.update;

/**
 * Callbacks from ResourceUpdater, invoked on its background threads.
 */
public interface UpdateListener {
	public void onUpdateNeeded();
	public void onProgress(int index);
	public void onApkReady(String apk);
}
