// Plain stand-in for the remote link's event hub (dormant: AppConfig.deviceEventsEnabled is never
// set). It keeps the screens registered with it.
package device.link.core.remote.net;

import java.util.Vector;

public class DeviceEvents {
	private static DeviceEvents instance;
	private final Vector<Object> listeners = new Vector<Object>();

	public static synchronized DeviceEvents getInstance() {
		if (instance == null) {
			instance = new DeviceEvents();
		}
		return instance;
	}

	public void register(Object listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
}
