// Plain stand-in for the device-link session of the classroom link mode, which this program never
// turns on: no link is open (linkCount 0, no handle), so the player reads its own files.
package device.link.core.session;

public class Config {
	public static int linkCount;
	public static Object linkHandle;
}
