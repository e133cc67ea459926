package engine.core.checker;

import app.audio.hook.HookRegistry;
import app.audio.hook.SoundHook;
import gogo.gogomusic.player.PlayManager;

/**
 * Checker for the device link (app.midi.checker.BleChecker's job): scoring only, and in hook mode
 * 1 it installs the sound hook.
 */
public class DeviceChecker extends AppChecker {
	public DeviceChecker(PlayManager manager) {
		super(manager);
		if (HookRegistry.mode == 1) {
			HookRegistry.hook = new SoundHook() {
			};
		}
	}
}
