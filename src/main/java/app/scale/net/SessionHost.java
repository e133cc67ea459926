/*
 * Declares session id storage, user and device identity, permission checks and event callbacks.
 */
package app.scale.net;

public interface SessionHost {

	public void setSessionId(String sessionId);
	public String getSessionId();
	public String getUserName();
	public boolean isAllowed(String operation);
	public String getDeviceId();
	public void onEvent(int eventType,Object data);
}
