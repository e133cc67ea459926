package gogo.gogomusic.pitch;

/**
 * Sensitivity steps for the pitch curve: a peak of the curve counts as a heard note when its
 * height passes the threshold of the chosen step (0 most sensitive). An ampl file in the history
 * folder overrides the choice.
 */
public class SpectrumPresets {
	public static final double[] levels = { 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8 };
	public static final double[] thresholds = levels;
	public static int index = 3;
}
