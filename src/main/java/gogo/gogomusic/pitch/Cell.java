/*
 * Plain mutable record of positions, sizes, a range and a Box.
 */
package gogo.gogomusic.pitch;

public class Cell {
	public int line;
	public int x;
	public int y;
	public int headerHeight;
	public int beat;
	public int position;
	public Box box;
	public int start;
	public int end;
}
