/*
 * Callback contract that gives a listener's name and signals when its device is ready.
 */
package app.scale.net;

public interface DeviceListener
{
	String getName();
	void onReady();
}
