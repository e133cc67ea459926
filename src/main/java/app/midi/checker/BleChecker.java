/*
 * Checker that does no audio capture: starting only marks it running, and each doCheck recounts
 * results from the measures up to the given line and publishes a percentage. When
 * HookRegistry.mode is 1, construction also installs an empty SoundHook in the shared registry.
 */
package app.midi.checker;

import app.audio.hook.HookRegistry;
import app.audio.hook.SoundHook;
import gogo.gogomusic.player.PlaybackContext;
import gogo.gogomusic.playback.PlaybackController;

public class BleChecker extends SmartChecker {
    public BleChecker(PlaybackContext context) {
        super(context);
        if (HookRegistry.mode == 1) {
            HookRegistry.hook = new SoundHook() {
            };
        }
    }

    @Override
    public void start2() {
        System.out.println("ble checker");
        setRunning();
    }

    @Override
    public void doCheck(PlaybackController mediaPlayer, int currentLine) {
        System.out.println("ble doCheck");
        resetCounters();
        this.totalFrames = currentLine;
        checkMeasures(mediaPlayer);
        reportProgress(mediaPlayer);
    }

    private void reportProgress(PlaybackController mediaPlayer) {
        // Half results weigh twice a perfect one; e.g. perfect 2, half 1 and miss 2 give 100*4/6 =
        // 66 after integer division. With no results at all, 0 is published instead of dividing by
        // zero.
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
