package app.device.link;

/** A screen told by RingSync when the device is found; it names the user the device serves. */
public interface BluetoothCallback {
	public String getUserName();

	public void onConnected();
}
