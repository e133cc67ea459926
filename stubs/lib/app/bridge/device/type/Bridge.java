// Plain stand-in for the kind of bridge device attached: 0, none (1 would be the bridge keyboard
// that FilePlayer drives).
package lib.app.bridge.device.type;

public class Bridge {
	public static int deviceType;
}
