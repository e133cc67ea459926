package app.info;

/**
 * Plain holder of a track's title, path and size.
 */
public class TrackInfo {

    public String title;
    public String path;
    public int size;
}
