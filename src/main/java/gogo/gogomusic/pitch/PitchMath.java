package gogo.gogomusic.pitch;

/**
 * Pitch arithmetic for scoring by microphone.
 */
public class PitchMath {
	/**
	 * How far a heard frequency lies from the expected one, in cents: 100 cents are a semitone,
	 * positive when the heard note is sharp. 440 Hz against 415.3 Hz gives about +100.
	 */
	public static double deviation(double expected, double heard) {
		return 1200.0 * Math.log(heard / expected) / Math.log(2.0);
	}
}
