package app.device.link;

/**
 * A screen that asks RingSync.requestRingInfo for what the device picks: a score file, by its
 * path under the root folder, or a value.
 */
public interface ScoreCallback {
	public void onFileSelected(String path);

	public void onValueSelected(int id);
}
