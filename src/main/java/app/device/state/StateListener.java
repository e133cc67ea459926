package app.device.state;

/** A screen that follows the device state while RingSync.syncRingState runs. */
public interface StateListener {
	public void onIdle();

	public void onHidden();
}
