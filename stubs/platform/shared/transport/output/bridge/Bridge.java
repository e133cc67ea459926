// Plain stand-in for the bridge transport of the dormant bridge keyboard mode (FilePlayer): mode 0
// sends through the Bluetooth LE bridge (AndroidBridge); a sink set for mode 1 takes the bytes.
package platform.shared.transport.output.bridge;

public class Bridge {
	public interface Sink {
		void send(byte[] data);
	}

	public static int mode;
	public static Sink sink;
}
