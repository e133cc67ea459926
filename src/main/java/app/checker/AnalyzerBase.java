package app.checker;

import engine.core.checker.UsbChecker;
import gogo.gogomusic.player.PlayManager;

/**
 * Base of the microphone checker: the scoring of UsbChecker, with pitches heard by the
 * microphone in the cache instead of keys. Frames are graded only while active.
 */
public abstract class AnalyzerBase extends UsbChecker {
	protected boolean active;

	public AnalyzerBase(PlayManager manager) {
		super(manager);
	}

	/** Starts a run with no notes heard yet. */
	protected void decayCache() {
		reset();
		active = true;
	}
}
