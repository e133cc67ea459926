package app.usb;

/**
 * Told by UsbMidiDevice when the keyboard it asked permission for is connected, or is not.
 */
public interface DeviceListener {
	public void onConnected();

	public void onConnectFailed();
}
