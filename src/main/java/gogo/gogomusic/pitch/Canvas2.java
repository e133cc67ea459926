package gogo.gogomusic.pitch;

/**
 * Drawing surface that score elements paint on, and the view's link back to the player screen.
 * setColor takes 0xRRGGBB values, for example 0xffffff.
 */
public interface Canvas2 {
	public void drawFrame();

	public void notifyTick(int tick);

	public void sendEvent(int code, int value);

	public void fillRect(int x, int y, int w, int h);

	public void drawBitmap(Object sprite, int x, int y);

	public void drawBitmapRegion(Object sprite, int x, int y, int w);

	public void showStatus(String text);

	public void drawText(String text, int x, int y);

	public void showConfirmDialog(String text, ConfirmAction action);

	public void onFinish();

	public void onStateChanged(int state);

	public void drawThickLine(int x0, int y0, int x1, int y1);

	public void seekTo(int command);

	public boolean isPlaying();

	public void onFrame();

	public void setColor(int rgb);
	
	public int getTickerLinePos();
	
	public int getViewHeight();
	
	public int getViewWidth();
	
	public int getMIDIDelayTick();
}
