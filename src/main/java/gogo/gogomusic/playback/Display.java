package gogo.gogomusic.playback;

/**
 * Drawing surface that score elements paint on. setColor takes 0xRRGGBB values, for example
 * 0xffffff.
 */
public interface Display {
	public void clear();

	public void drawAt(int y);

	public void drawPoint(int x, int y);

	public void fillRect(int x, int y, int w, int h);

	public void drawIcon(Object sprite, int x, int y);

	public void drawIconClipped(Object sprite, int x, int y, int w);

	public void drawText(String text);

	public void drawTextAt(String text, int x, int y);

	public void drawNamedItem(String label, Updatable item);

	public void flush();

	public void setSize(int size);

	public void drawRect(int x, int y, int w, int h);

	public void setLineWidth(int w);
	
	public boolean isReady();
	
	public void reset();
	
	public void setColor(int rgb);
	
	public int getTickerLinePos();
	
	public int getViewHeight();
	
	public int getViewWidth();
	
	public int getMIDIDelayTick();
}
