/*
 * Abstract callback that receives an integer event code and an untyped argument object.
 */
package gogo.gogomusic.playback;

public abstract class EventHandler{
	

	public abstract void handle(int event, Object args);
}
