package gogo.gogomusic.pitch;

/**
 * Prepares and starts what the threaded engine plays along with, before its audio loop runs.
 */
public interface Loader {
	public void prepare();

	public void begin();
}
