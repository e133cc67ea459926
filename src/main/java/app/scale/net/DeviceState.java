package app.scale.net;

/**
 * What the device last told over its command channel (ProtocolChannel): the answer's mode, a
 * name (mode 1) and a value (mode 5). Mode 2 carries a time to wait for.
 */
public class DeviceState {
	public static int mode;
	public static String name;
	public static int value;

	/** Milliseconds from now until the device time given, in the phone's clock. */
	public static int toDelay(long when) {
		return (int) (when - System.currentTimeMillis());
	}
}
