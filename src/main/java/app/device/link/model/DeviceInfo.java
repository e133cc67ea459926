package app.device.link.model;

/** One device of a device list page: the id its goto link carries and the text shown. */
public class DeviceInfo {
	public String value;
	public String text;
}
