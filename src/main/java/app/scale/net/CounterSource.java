/*
 * Declares read access to an offset, a limit and a count.
 */
package app.scale.net;

public interface CounterSource {
	public int getOffset();
	public int getLimit();
	public int getCount();

}
