/*
 * Converts key codes to MIDI messages once code 129 has enabled it: codes 144 to 240 give status
 * 144 for the key minus 128 (150 gives 22), codes 16 to 112 give status 128 for the code itself,
 * both with second data byte 60.
 */
package gogo.gogomusic.playback;

import app.midi.driver.MidiMessage;

public class KeyboardFilter {

	private static boolean enabled;

	public static MidiMessage filterKey(int key) {

		MidiMessage out = null;
		// Every code from 129 to 143 returns null; only 129 changes state.
		if(key>128&&key<144) {
			if(key-128==1)
				enabled = true;
			return null;
		}

		if(enabled)
		{
			if(key>=144&&key<=240) {
				out = new MidiMessage();
				out.setStatus(144);
				key-=128;
				
			}

			else
				if(key<=112&&key>=16) {
					out = new MidiMessage();
					out.setStatus(128);
				}else {
					return null;
				}
			out.setData1(key);
			out.setData2(60);
		}

		return out;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void disable() {
		enabled = false;
	}
}
