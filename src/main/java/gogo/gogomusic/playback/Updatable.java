/*
 * Declares one no-argument update callback for implementing classes.
 */
package gogo.gogomusic.playback;

public interface Updatable {
    public void update();
}
