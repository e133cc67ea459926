package gogo.gogomusic.common;

/** The name the main menu uses for DeviceInfo. */
public class PropertyReader extends DeviceInfo {
	public static String getDeviceModel() {
		return getModel();
	}
}
