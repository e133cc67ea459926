package app.data;

/**
 * Plain holder of a device's name, flag and host.
 */
public class DeviceInfo {

    public String deviceName;
    public String host;
    public int flag;
}
