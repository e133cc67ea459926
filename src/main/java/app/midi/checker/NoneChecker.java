/*
 * Counting checker without capture: start2 sets running directly, and doCheck resets the counters,
 * stores the line as totalFrames, checks the measures and publishes a percentage.
 */
package app.midi.checker;

import gogo.gogomusic.player.PlaybackContext;
import gogo.gogomusic.playback.PlaybackController;

public class NoneChecker extends SmartChecker {
    public NoneChecker(PlaybackContext context) {
        super(context);
    }

    @Override
    public void start2() {
        running = true;
    }

    @Override
    public void doCheck(PlaybackController mediaPlayer, int currentLine) {
        System.out.println("none doCheck");
        resetCounters();
        this.totalFrames = currentLine;
        checkMeasures(mediaPlayer);
        reportProgress(mediaPlayer);
    }

    private void reportProgress(PlaybackController mediaPlayer) {
        // With no results this short-circuits to 0; otherwise, e.g., perfect 1, half 0 and miss 1
        // give 100*1/2 = 50.
        if (this.perfectCount == 0 && this.halfCount == 0
                && this.missCount == 0) {
            setProgress(0);
        } else
            setProgress(100 * (this.perfectCount + 2 * this.halfCount)
                    / (this.perfectCount + 2 * this.halfCount + this.missCount));
    }

    @Override
    public void stop() {
        running = false;
    }
}
