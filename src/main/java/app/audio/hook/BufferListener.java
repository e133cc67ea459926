/*
 * Callback with a single method that receives a byte buffer.
 */
package app.audio.hook;

public interface BufferListener {

	public void onBuffer(byte[] buffer);
}
