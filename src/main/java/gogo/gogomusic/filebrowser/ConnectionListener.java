package gogo.gogomusic.filebrowser;

/**
 * Told when the scoring accessory is ready after its keyboard connected.
 */
public interface ConnectionListener {
	public void onDeviceReady();
}
