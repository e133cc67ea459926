/*
 * Wraps a native FFT and turns its spectrum into candidate frequencies. detectFrequencies runs
 * doFFT and takes one peak per positive run via findPeaks. It refines each peak by parabolic
 * interpolation and keeps those above threshold in static vectors. keepStrongestPeaks then cuts
 * the frequency list to the three largest magnitudes. All state is static and reused, so the
 * returned vector changes on the next call.
 */
package gogo.gogomusic.playback;

import java.util.Vector;

/**
 * Native bridge to the platform FFT library.
 */
public class SmartFFT {
	protected static Object nativeContext;
	private static int peakCount;
	private static float peakOffset, peakAmplitude;
	private static int[] peakIndices;
	private static Vector<Double> peakFrequencies;
	private static Vector<Float> peakMagnitudes;
	private static double[] fftParams;
	public static double threshold;
	
	static {
		if (AppConfig.osName == null) AppConfig.detectOs();
		if (AppConfig.osName.indexOf("Windows") < 0) {
			gogo.gogomusic.common.NativeLoader.loadNativeLibrary();
		} else {
			if (System.getProperty("os.name").toUpperCase().indexOf("MAC") < 0)
				System.loadLibrary("lib/SmartFFT");
		}
	}
	
	/**
	 * Result is 20·log10 clamped to [-120, 0], so 0.1 gives -20 and non-positive input gives -120.
	 */
	private static double toDecibels(double x) {
		return x > 0 ? clamp(Math.log10(x) * 20, -120, 0) : -120;
	}
	
	private static double clamp(double value, double min, double max) {
		return value >= min ? (value <= max ? value : max) : min;
	}
	
	/**
	 * Runs the FFT on the data; the analysis values are written into the params array.
	 */
	public native static float[] doFFT(byte[] data, double[] params);
	
	/**
	 * Scales the threshold by the strongest peak. With 0.9 and a peak of 0.8, that is
	 * 0.8·(0.9+0.1·0.2) = 0.736. Returns the lowest-index peak reaching this level, or 0 if none
	 * does.
	 */
	private static int findEdgeIndex(float[] spectrum, int length, float threshold) {
		int peakIndex = findPeaks(spectrum, length, peakIndices);
		threshold = (float)(spectrum[peakIndex] * (threshold + (1.0 - threshold) * (1.0 - spectrum[peakIndex])));
		for (int i = 0; i < peakCount; i++) {
			if (spectrum[peakIndices[i]] >= threshold)
				return peakIndices[i];
		}
		return 0;
	}
	
	/**
	 * Skips a leading positive stretch of up to a third of n, then non-positive values. In each
	 * positive run it keeps the highest local maximum and records it when the run ends. Returns
	 * the strongest recorded index, or 0 when none is found; each peak index lies in [1, n-2].
	 */
	private static int findPeaks(float[] spectrum, int n, int[] peakIndices) {
		int i = 0, sum = 0, strongest = 0;
		peakCount = 0;
		while (i < (n - 1) / 3 && spectrum[i] > 0) ++i; // Skip leading positive values
		while (i < n - 1 && spectrum[i] <= 0) ++i; // Skip non-positive values
		// Starting at 1 keeps spectrum[i - 1] in range.
		i = i == 0 ? 1 : i;
		while (i < n - 1) {
			if (spectrum[i] > spectrum[i - 1]) {
				if (spectrum[i] >= spectrum[i + 1]) {
					if (sum == 0 || spectrum[i] > spectrum[sum]) {
						sum = i;
					}
				}
			}
			if (++i < n - 1 && spectrum[i] <= 0) {
				if (sum > 0) {
					peakIndices[peakCount++] = sum;
					if (strongest == 0 || spectrum[sum] > spectrum[strongest]) {
						strongest = sum;
					}
					sum = 0;
				}
				while (i < n - 1 && spectrum[i] <= 0) ++i;
			}
		}
		if (sum > 0) {
			peakIndices[peakCount++] = sum;
			if (strongest == 0 || spectrum[sum] > spectrum[strongest]) {
				strongest = sum;
			}
		}
		return strongest;
	}
	
	public static Vector<Double> detectFrequencies(byte[] data, String param1, String param2) {
		peakFrequencies.clear();
		peakMagnitudes.clear();
		float[] spectrum = SmartFFT.doFFT(data, fftParams);
		// On a NaN result the native side is released and reinitialized, and the FFT runs once
		// more. A second NaN is not checked.
		if (String.valueOf(fftParams[0]).equals("NaN")) {
			System.err.println("find fft bug");
			release();
			init(param1.toCharArray(), param2.toCharArray(), SmartFFT.nativeContext);
			spectrum = SmartFFT.doFFT(data, fftParams);
		}
		double sampleRate = fftParams[0], sum = fftParams[1],
				noiseLevel = fftParams[2], maxFreq = fftParams[3];
		// The clamp keeps the peak search inside the spectrum.
		maxFreq = maxFreq > spectrum.length ? spectrum.length : maxFreq;
		double maxPeak = toDecibels(sampleRate / sum);
		int rms = maxPeak < noiseLevel ? -1 : (maxPeak == noiseLevel ? 0 : 1),
				firstStrongIndex = findEdgeIndex(spectrum, (int)maxFreq, 0.9F);
		int peakIndex;
		float absIndex;
		for (int i = 0; i < peakCount; i++) {
			peakIndex = peakIndices[i];
			// Passing peakIndex+1 makes offsets 1-based. The neighbor reads stay in range because
			// every peak lies in [1, n-2].
			interpolatePeak(spectrum[peakIndex - 1], spectrum[peakIndex], spectrum[peakIndex + 1], peakIndex + 1);
			absIndex = Math.abs(peakAmplitude);
			if (absIndex > threshold) {
				if (peakOffset < 266) {
					// For example, a peakOffset of 20 gives 400.0, and offsets of 266 or more are
					// dropped.
					peakFrequencies.addElement(8000.0 / (double)peakOffset);
					peakMagnitudes.addElement(absIndex);
				}
			}
		}
		return peakFrequencies;
	}
	
	/**
	 * Strict comparisons mean earlier entries win ties. For magnitudes 2, 5, 3, 1 the list becomes
	 * the frequencies of 5, 3 and 2, in that order. peakMagnitudes is not trimmed.
	 */
	public static void keepStrongestPeaks() {
		if (peakMagnitudes.size() == 0) return;
		int maxCount1 = -1, maxCount2 = -1, maxCount3 = -1;
		float max1 = 0, max2 = 0, max3 = 0;
		for (int i = 0; i < peakMagnitudes.size(); i++) {
			float mag = ((Float)peakMagnitudes.elementAt(i)).floatValue();
			if (mag > max1) {
				max3 = max2;
				max2 = max1;
				max1 = mag;
				maxCount3 = maxCount2;
				maxCount2 = maxCount1;
				maxCount1 = i;
			}
			else if (mag > max2) {
				max3 = max2;
				max2 = mag;
				maxCount3 = maxCount2;
				maxCount2 = i;
			}
			else if (mag > max3) {
				max3 = mag;
				maxCount3 = i;
			}
		}
		double freq1 = maxCount1 >= 0 ? ((Double)peakFrequencies.elementAt(maxCount1)).doubleValue() : 0;
		double freq2 = maxCount2 >= 0 ? ((Double)peakFrequencies.elementAt(maxCount2)).doubleValue() : 0;
		double freq3 = maxCount3 >= 0 ? ((Double)peakFrequencies.elementAt(maxCount3)).doubleValue() : 0;
		
		peakFrequencies.clear();
		if (maxCount1 >= 0) peakFrequencies.addElement(new Double(freq1));
		if (maxCount2 >= 0) peakFrequencies.addElement(new Double(freq2));
		if (maxCount3 >= 0) peakFrequencies.addElement(new Double(freq3));
	}
	
	/**
	 * Fits a parabola through three samples. For v0=1, v1=3, v2=2 at index 10, the offset is
	 * 10.1667 and the amplitude is 3.0417. When the curvature is zero, the center is kept.
	 */
	private static void interpolatePeak(float v0, float v1, float v2, float peakIndex) {
		float diff = v0 - v2, sum = v2 + v0 - 2 * v1;
		if (sum != 0) {
			peakOffset = peakIndex + diff / (2 * sum);
			peakAmplitude = v1 - diff * diff / (8 * sum);
		} else {
			peakOffset = peakIndex;
			peakAmplitude = v1;
		}
	}
	
	public native static void init(char[] param1, char[] param2, Object context);
	public native static void release();
	
	static {
		// This block runs after the loader block in textual order. threshold is read from
		// Sensitivity once, at class load.
		peakIndices = new int[1024];
		peakFrequencies = new Vector<Double>();
		peakMagnitudes = new Vector<Float>();
		fftParams = new double[10];
		threshold = Sensitivity.thresholds[Sensitivity.level];
	}
}
