/*
 * Callback pair notified when a connection opens or closes.
 */
package app.midi.driver;

public interface StateListener {
	public void onOpen();

	public void onClose();
}
