package engine.core.checker;

import gogo.gogomusic.player.PlayManager;

/**
 * Checker with no input source of its own (app.midi.checker.NoneChecker's job): it only grades and
 * scores the bars.
 */
public class AppChecker extends UsbChecker {
	public AppChecker(PlayManager manager) {
		super(manager);
	}

	@Override
	public void onBegin() {
	}

	@Override
	public void onEnd() {
	}
}
