package gogo.gogomusic.pitch;

/**
 * Run when the user accepts a question that Canvas2.showConfirmDialog asks.
 */
public interface ConfirmAction {
	public void confirm();
}
