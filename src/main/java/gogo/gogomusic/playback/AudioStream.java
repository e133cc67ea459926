package gogo.gogomusic.playback;

import java.util.Vector;

/**
 * Base class for audio streams.
 */
public abstract class AudioStream {
	public Object owner;
	public Object buffer;
	public int bufferOffset;
	public int bufferLength;
	
	/**
	 * Closes only streams that have an owner, clears the owner, then empties the vector.
	 */
	public static void releaseAll(Vector<AudioStream> streams) {
		if (streams != null) {
			for (AudioStream stream : streams) {
				if (stream.owner != null) {
					stream.close();
					stream.owner = null;
				}
			}
			streams.clear();
		}
	}
	
	/**
	 * Closes every non-null slot and nulls it; the array keeps its length.
	 */
	public static void releaseAll(AudioStream[] streams) {
		if (streams != null) {
			for (int i = 0; i < streams.length; ++i) {
				if (streams[i] != null) {
					streams[i].close();
					streams[i] = null;
				}
			}
		}
	}
	
	public abstract int getChannels();
	public abstract int getCapacity();
	public abstract int compute(int sampleRate, int maxLevel);
	public abstract void setMode(int mode);
	public abstract void write(byte[] data);
	public abstract void close();
	/**
	 * Returns null unless overridden.
	 */
	public byte[] convert(byte[] in, int left, int right) { return (byte[])null; }
}
